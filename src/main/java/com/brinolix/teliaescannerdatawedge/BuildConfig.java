package com.brinolix.teliaescannerdatawedge;

/**
 * Automatically generated file. Do not modify!
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.brinolix.teliaescannerdatawedge";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.17";
  // Field from default config.
  public static final int VERSION_CODE = 17;
}
