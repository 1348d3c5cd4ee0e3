/*
 * Concrete scanner service that drives the device scanner through broadcast intents. Commands go
 * out as broadcasts whose parameter is START_SCANNING or STOP_SCANNING for the trigger, or
 * ENABLE_PLUGIN or DISABLE_PLUGIN for scanner input. Reads come back as a broadcast that the
 * registered receiver passes to onScan, with the label type mapped to a symbology name. A
 * continuous trigger is emulated by a runnable on the main looper that sends the start command
 * again every 2 s while bScanEnCours stays true.
 */
package com.brinolix.teliaescannerdatawedge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class CServiceScannerDatawedge extends CServiceScanner
    {
    /**
     * A label type missing from this table maps to null, and onScan passes that null to clients as
     * the symbology.
     */
    private final HashMap<String, String> oHashMapConversion = new HashMap<>();

    public CServiceScannerDatawedge()
        {
        super();
        // Conversion des types d'étiquette DataWedge en symbologies
        oHashMapConversion.put("LABEL-TYPE-CODE128", "CODE_128");
        oHashMapConversion.put("LABEL-TYPE-CODE39", "CODE_39");
        oHashMapConversion.put("LABEL-TYPE-I2OF5", "ITF");
        oHashMapConversion.put("LABEL-TYPE-UPCA", "UPC_A");
        oHashMapConversion.put("LABEL-TYPE-UPCE0", "UPC_E");
        oHashMapConversion.put("LABEL-TYPE-EAN8", "EAN_8");
        oHashMapConversion.put("LABEL-TYPE-EAN13", "EAN_13");
        oHashMapConversion.put("LABEL-TYPE-EAN128", "EAN_128");
        oHashMapConversion.put("LABEL-TYPE-QRCODE", "QR_CODE");
        oHashMapConversion.put("LABEL-TYPE-DATAMATRIX", "DATA_MATRIX");
        oHashMapConversion.put("LABEL-TYPE-AZTEC", "AZTEC");

        oBroadcastReceiver = new BroadcastReceiver()
            {
            @Override
            public void onReceive(Context context, Intent intent)
                {
                // The code and label type are read from the broadcast extras. This receiver only
                // gets broadcasts with the action registered in ecouterScan.
                Bundle bundle = intent.getExtras();  // Les données sont transmises ici
                String sCodeLu = bundle.getString("com.motorolasolutions.emdk.datawedge.data_string");
                String sLabelType = bundle.getString("com.motorolasolutions.emdk.datawedge.label_type");
                String sSymbole = oHashMapConversion.get(sLabelType);
                onScan(sCodeLu, sSymbole);
                }
            };

        // Emulation du scan avec gâchette continue : Envoi de commande de scan périodiquement
        oHandlerEmulationModeContinu = new Handler(Looper.getMainLooper());
        oRunnableEmulationModeContinu = new Runnable()
            {
            @Override
            public void run()
                {
                // Once arreterScan clears the flag, the next run returns without reposting, which
                // ends the loop.
                if(!bScanEnCours)
                    // Le scan n'est plus relancé une fois arrêté
                    return;
                // The next run is queued before the start command is sent. A cycle started at 0 s
                // therefore sends starts again at 2 s, 4 s and so on.
                oHandlerEmulationModeContinu.postDelayed(this, 2000);  // Relance dans 2 s
                lancerScan();
                }
            };
        }

    private void commanderScan(String sAction)
        {
        // Commande scan : START_SCANNING, STOP_SCANNING
        Intent intent = new Intent();
        intent.setAction("com.motorolasolutions.emdk.datawedge.api.ACTION_SOFTSCANTRIGGER");
        intent.putExtra("com.motorolasolutions.emdk.datawedge.api.EXTRA_PARAMETER", sAction);
        sendBroadcast(intent); // Envoie la commande
        }

    @Override
    public void demarrerScan()
        {
        // The first start command goes out at once, and the runnable repeats it from 2 s onward.
        lancerScan();
        oHandlerEmulationModeContinu.removeCallbacks(oRunnableEmulationModeContinu);  // Une seule relance en attente
        oHandlerEmulationModeContinu.postDelayed(oRunnableEmulationModeContinu, 2000);  // Lance le déclenchement continu
        }

    private void lancerScan()
        {
        commanderScan("START_SCANNING");
        bScanEnCours = true;
        }

    @Override
    public void arreterScan()
        {
        bScanEnCours = false;
        oHandlerEmulationModeContinu.removeCallbacks(oRunnableEmulationModeContinu);  // Arrête le déclenchement périodique
        commanderScan("STOP_SCANNING");
        }

    @Override
    public void alternerScan()
        {
        // Toggles on the local flag, not on the scanner's actual state.
        if(bScanEnCours)
            arreterScan();
        else
            demarrerScan();
        }

    private void commanderPluginScan(String sAction)
        {
        // Commande plugin Scan : ENABLE_PLUGIN, DISABLE_PLUGIN
        Intent intent = new Intent();
        intent.setAction("com.motorolasolutions.emdk.datawedge.api.ACTION_SCANNERINPUTPLUGIN");
        intent.putExtra("com.motorolasolutions.emdk.datawedge.api.EXTRA_PARAMETER", sAction);
        sendBroadcast(intent); // Envoie la commande
        }

    @Override
    public void activerPluginScan()
        {
        commanderPluginScan("ENABLE_PLUGIN");
        }

    @Override
    public void desactiverPluginScan()
        {
        commanderPluginScan("DISABLE_PLUGIN");
        }

    @Override
    public void ecouterScan()
        {
        // Repeated listen requests register the receiver only once.
        if(bBroadcastReceiverEnregistre)
            return;
        registerReceiver(oBroadcastReceiver, new IntentFilter("com.brinolix.scanner.ACTION_SCAN"));
        bBroadcastReceiverEnregistre = true;
        }

    @Override
    public void desecouterScan()
        {
        // unregisterReceiver throws for a receiver that is not registered, hence this guard.
        if(!bBroadcastReceiverEnregistre)
            return;
        unregisterReceiver(oBroadcastReceiver);
        bBroadcastReceiverEnregistre = false;
        }

    @Override
    public void reprendreApresScan()
        {
        // S'assurer que le scan est bien arrêté avant de relancer le déclenchement périodique
        arreterScan();  // bScanEnCours passe à false
        // The flag is set back after the stop so the runnable continues when it runs. It restarts
        // scanning 1 s later and then every 2 s.
        bScanEnCours = true;
        oHandlerEmulationModeContinu.postDelayed(oRunnableEmulationModeContinu, 1000);  // Relance dans 1 s
        }

    @Override
    public void libererRessources()
        {
        // The base class only traces here. The steps below cancel pending restarts and unregister
        // the receiver, which is skipped if it was never registered.
        super.libererRessources();
        oHandlerEmulationModeContinu.removeCallbacks(oRunnableEmulationModeContinu);  // Arrête le déclenchement périodique
        desecouterScan();
        }
    }
