/*
 * Robolectric tests that play both sides of the scanner service: a client talking to it through
 * Messengers, and DataWedge sending scan broadcasts. Before each test, lierService builds the
 * service from its manifest declaration and binds it. Requests go through demander and scans
 * through scanner, and both drain the main looper so that replies and outgoing broadcasts are in
 * place before any assertion. commandes reads the commands the service sends to DataWedge from the
 * application's recorded broadcasts, and attendre advances the looper clock to check timed
 * behaviour.
 */
package com.brinolix.teliaescannerdatawedge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//---------------------------------------------------------------------
/**
 * Le test joue l'application cliente (Messenger) et le logiciel DataWedge (broadcasts)
 */
@RunWith(RobolectricTestRunner.class)
public class CServiceScannerDatawedgeTest
    {
    /**
     * Prefix shared by DataWedge extras and actions. commandes uses it both to find the parameter
     * extra and to strip the action prefix.
     */
    static final String SEXTRA_DATAWEDGE = "com.motorolasolutions.emdk.datawedge.";
    final Application oApplication = RuntimeEnvironment.getApplication();
    /**
     * Explicit intent naming the service class. The same intent serves the manifest lookup,
     * building the service, onBind and onStartCommand.
     */
    final Intent oIntent = new Intent().setClassName(oApplication, CServiceScannerDatawedge.class.getName());
    ServiceController<? extends Service> oControleur;
    Messenger oMessengerServeur;
    /**
     * Replies received by the default client, in arrival order. JUnit creates a new test instance
     * per test, so each test starts with an empty list.
     */
    final List<Message> tabOReponses = new ArrayList<>();
    final Messenger oMessengerClient = client(tabOReponses);

    //---------------------------------------------------------------------
    // Service créé depuis sa déclaration du manifeste, puis lié comme par un client
    @Before
    public void lierService() throws Exception
        {
        // Reading the manifest entry makes every test fail if the service is not declared or not
        // exported.
        ServiceInfo oInfo = oApplication.getPackageManager().getServiceInfo(oIntent.getComponent(), 0);
        assertTrue(oInfo.exported);
        // create() runs only onCreate, so onStartCommand never runs here; demarrageAuPremierPlan
        // calls it itself.
        oControleur = Robolectric.buildService(Class.forName(oInfo.name).asSubclass(Service.class), oIntent).create();
        // Requests are sent on this Messenger, wrapping the binder returned by onBind, as a bound
        // client would.
        oMessengerServeur = new Messenger(oControleur.get().onBind(oIntent));
        }

    static Messenger client(List<Message> tabOMessages)
        {
        return new Messenger(new Handler(Looper.getMainLooper())
            {
            @Override
            public void handleMessage(Message oMessage)
                {
                // The looper recycles a message once handleMessage returns, so a copy is stored
                // instead of the original.
                tabOMessages.add(Message.obtain(oMessage));
                }
            });
        }

    /**
     * Setting replyTo tells the service which client sent the request. Idling the main looper
     * afterwards lets the request and any replies run before the call returns.
     */
    void demander(int iDemande, Messenger oClient) throws Exception
        {
        Message oMessage = Message.obtain(null, iDemande);
        oMessage.replyTo = oClient;
        oMessengerServeur.send(oMessage);
        shadowOf(Looper.getMainLooper()).idle();
        }

    /**
     * Sends each code from the default client, draining the looper between sends, so the service
     * sees them in the given order. A call with an int and a Messenger picks the other overload.
     */
    void demander(int... tabIDemandes) throws Exception
        {
        for(int iDemande : tabIDemandes)
            demander(iDemande, oMessengerClient);
        }

    void scanner(String sCodeBarre, String sTypeEtiquette)
        {
        // Mimics DataWedge's output intent. It is broadcast to the whole application, so it
        // reaches whatever receiver the service registered for this action.
        oApplication.sendBroadcast(new Intent("com.brinolix.scanner.ACTION_SCAN")
                .putExtra(SEXTRA_DATAWEDGE + "data_string", sCodeBarre)
                .putExtra(SEXTRA_DATAWEDGE + "label_type", sTypeEtiquette));
        shadowOf(Looper.getMainLooper()).idle();
        }

    void attendre(int iSecondes)
        {
        // Moves the looper clock forward and runs every delayed message that falls due, which is
        // how repeated or deferred commands become visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(iSecondes));
        }

    // Commandes envoyées à DataWedge depuis le dernier appel, sous la forme "ACTION:PARAMETRE"
    List<String> commandes()
        {
        // Only broadcasts carrying the parameter extra count, so the scan broadcasts sent by
        // scanner are skipped. For example, the action ending in api.ACTION_SOFTSCANTRIGGER with
        // parameter START_SCANNING becomes "SOFTSCANTRIGGER:START_SCANNING".
        List<String> tabSCommandes = new ArrayList<>();
        for(Intent oCommande : shadowOf(oApplication).getBroadcastIntents())
            if(oCommande.hasExtra(SEXTRA_DATAWEDGE + "api.EXTRA_PARAMETER"))
                tabSCommandes.add(oCommande.getAction().replace(SEXTRA_DATAWEDGE + "api.ACTION_", "") + ":"
                        + oCommande.getStringExtra(SEXTRA_DATAWEDGE + "api.EXTRA_PARAMETER"));
        // Clearing the recorded broadcasts here is what limits the next call to newer commands.
        shadowOf(oApplication).clearBroadcastIntents();
        return tabSCommandes;
        }

    //---------------------------------------------------------------------
    // Tâches du service
    //---------------------------------------------------------------------
    @Test
    public void demarrageAuPremierPlan()
        {
        // Le canal de notification existe depuis Android 8 (API 26)
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O);
        Service oService = oControleur.get();
        // Called directly with startId 1. The service must answer START_STICKY and go to the
        // foreground with notification id 1.
        assertEquals(Service.START_STICKY, oService.onStartCommand(oIntent, 0, 1));
        Notification oNotification = shadowOf(oService).getLastForegroundNotification();
        assertEquals(1, shadowOf(oService).getLastForegroundNotificationId());
        // The notification's channel must already exist in the NotificationManager, so the service
        // has to create it before going to the foreground.
        assertNotNull(oApplication.getSystemService(NotificationManager.class).getNotificationChannel(oNotification.getChannelId()));
        assertEquals("com.brinolix.teliaescannerdatawedge:mipmap/ic_notification_foreground",
                oApplication.getResources().getResourceName(oNotification.getSmallIcon().getResId()));
        }

    @Test
    public void seulsLesClientsEnregistresRecoiventLesScans() throws Exception
        {
        // A second client registers and then unregisters, while the default client registers and
        // listens. Only the default client may receive the scan.
        List<Message> tabOReponsesAutre = new ArrayList<>();
        Messenger oMessengerAutre = client(tabOReponsesAutre);
        demander(CServiceScanner.IDEMANDE_ENREGISTRER_CLIENT, oMessengerAutre);
        demander(CServiceScanner.IDEMANDE_DESENREGISTRER_CLIENT, oMessengerAutre);
        demander(CServiceScanner.IDEMANDE_ENREGISTRER_CLIENT, CServiceScanner.IDEMANDE_ECOUTER_SCAN);
        scanner("123", "LABEL-TYPE-CODE128");
        assertEquals(1, tabOReponses.size());
        assertEquals(0, tabOReponsesAutre.size());
        }

    @Test
    public void gachetteLogicielle() throws Exception
        {
        // Starting sends START_SCANNING at once, and the two seconds bring a second
        // START_SCANNING, so the soft trigger is repeated while a scan is requested.
        demander(CServiceScanner.IDEMANDE_DEMARRER_SCAN);
        attendre(2);
        assertEquals(Arrays.asList("SOFTSCANTRIGGER:START_SCANNING", "SOFTSCANTRIGGER:START_SCANNING"), commandes());
        demander(CServiceScanner.IDEMANDE_ARRETER_SCAN);
        // Four idle seconds after the stop give a single STOP_SCANNING and no further START, so
        // stopping also ends the repetition.
        attendre(4);
        assertEquals(Arrays.asList("SOFTSCANTRIGGER:STOP_SCANNING"), commandes());
        // Two toggles give start then stop.
        demander(CServiceScanner.IDEMANDE_ALTERNER_SCAN, CServiceScanner.IDEMANDE_ALTERNER_SCAN);
        assertEquals(Arrays.asList("SOFTSCANTRIGGER:START_SCANNING", "SOFTSCANTRIGGER:STOP_SCANNING"), commandes());
        // Resuming after a scan stops the trigger immediately and starts it again one second
        // later.
        demander(CServiceScanner.IDEMANDE_REPRENDRE_APRES_SCAN);
        assertEquals(Arrays.asList("SOFTSCANTRIGGER:STOP_SCANNING"), commandes());
        attendre(1);
        assertEquals(Arrays.asList("SOFTSCANTRIGGER:START_SCANNING"), commandes());
        }

    @Test
    public void pluginScanner() throws Exception
        {
        // Each plugin request maps to one SCANNERINPUTPLUGIN command, in request order.
        demander(CServiceScanner.IDEMANDE_ACTIVER_PLUGIN_SCAN, CServiceScanner.IDEMANDE_DESACTIVER_PLUGIN_SCAN);
        assertEquals(Arrays.asList("SCANNERINPUTPLUGIN:ENABLE_PLUGIN", "SCANNERINPUTPLUGIN:DISABLE_PLUGIN"), commandes());
        }

    @Test
    public void resultatsDeScan() throws Exception
        {
        // The reply carries IREPONSE_ON_SCAN with the code under "sCodeBarre" and the symbology
        // under "sSymbologie"; LABEL-TYPE-EAN13 becomes EAN_13. After the client stops listening,
        // the second scan brings no reply, even though the client is still registered.
        demander(CServiceScanner.IDEMANDE_ENREGISTRER_CLIENT, CServiceScanner.IDEMANDE_ECOUTER_SCAN);
        scanner("4006381333931", "LABEL-TYPE-EAN13");
        demander(CServiceScanner.IDEMANDE_DESECOUTER_SCAN);
        scanner("4006381333931", "LABEL-TYPE-EAN13");
        assertEquals(1, tabOReponses.size());
        assertEquals(CServiceScanner.IREPONSE_ON_SCAN, tabOReponses.get(0).what);
        assertEquals("4006381333931", tabOReponses.get(0).getData().getString("sCodeBarre"));
        assertEquals("EAN_13", tabOReponses.get(0).getData().getString("sSymbologie"));
        }

    @Test
    public void scanUnique() throws Exception
        {
        demander(CServiceScanner.IDEMANDE_ENREGISTRER_CLIENT, CServiceScanner.IDEMANDE_ECOUTER_SCAN);
        // Enabling single-scan mode sends only ENABLE_PLUGIN. The first scan then sends
        // STOP_SCANNING followed by DISABLE_PLUGIN, and the second scan is not delivered.
        demander(CServiceScanner.IDEMANDE_ACTIVER_PLUGIN_SCAN_UNIQUE);
        assertEquals(Arrays.asList("SCANNERINPUTPLUGIN:ENABLE_PLUGIN"), commandes());
        scanner("A1", "LABEL-TYPE-CODE39");
        assertEquals(Arrays.asList("SOFTSCANTRIGGER:STOP_SCANNING", "SCANNERINPUTPLUGIN:DISABLE_PLUGIN"), commandes());
        scanner("A2", "LABEL-TYPE-CODE39");
        assertEquals(1, tabOReponses.size());
        }

    @Test
    public void arretDuServiceFinitLEcoute() throws Exception
        {
        demander(CServiceScanner.IDEMANDE_ENREGISTRER_CLIENT, CServiceScanner.IDEMANDE_ECOUTER_SCAN, CServiceScanner.IDEMANDE_DEMARRER_SCAN);
        // Destroys the service while a client listens and a scan is started.
        oControleur.destroy();
        // Discards the commands sent up to and including the destroy, so the next check sees only
        // timed commands.
        commandes();
        // Four seconds with no command means no repeated start survives the destroy, and the later
        // scan reaches no client.
        attendre(4);
        assertEquals(0, commandes().size());
        scanner("123", "LABEL-TYPE-CODE128");
        assertEquals(0, tabOReponses.size());
        }

    //---------------------------------------------------------------------
    // Règles
    //---------------------------------------------------------------------
    @Test
    public void typesEtiquetteConvertisEnSymbologies() throws Exception
        {
        demander(CServiceScanner.IDEMANDE_ENREGISTRER_CLIENT, CServiceScanner.IDEMANDE_ECOUTER_SCAN);
        // UPCE0 becomes UPC_E and I2OF5 becomes ITF, while an unmapped type yields no
        // "sSymbologie" value.
        scanner("1", "LABEL-TYPE-UPCE0");
        scanner("2", "LABEL-TYPE-I2OF5");
        scanner("3", "LABEL-TYPE-INCONNU");
        assertEquals("UPC_E", tabOReponses.get(0).getData().getString("sSymbologie"));
        assertEquals("ITF", tabOReponses.get(1).getData().getString("sSymbologie"));
        assertNull(tabOReponses.get(2).getData().getString("sSymbologie"));
        }

    @Test
    public void finsDeLigneRetireesSaufApresTroisTirets() throws Exception
        {
        demander(CServiceScanner.IDEMANDE_ENREGISTRER_CLIENT, CServiceScanner.IDEMANDE_ECOUTER_SCAN);
        // CR, LF and tab are removed, so "12\r\n3\t4" arrives as "1234". A value beginning with
        // three dashes is passed on unchanged, line ending included.
        scanner("12\r\n3\t4", "LABEL-TYPE-CODE128");
        scanner("---5\r\n", "LABEL-TYPE-CODE128");
        assertEquals("1234", tabOReponses.get(0).getData().getString("sCodeBarre"));
        assertEquals("---5\r\n", tabOReponses.get(1).getData().getString("sCodeBarre"));
        }

    @Test
    public void secondeEcouteSansEffet() throws Exception
        {
        // A second listen request must not double delivery: one scan gives one reply.
        demander(CServiceScanner.IDEMANDE_ENREGISTRER_CLIENT, CServiceScanner.IDEMANDE_ECOUTER_SCAN, CServiceScanner.IDEMANDE_ECOUTER_SCAN);
        scanner("123", "LABEL-TYPE-CODE128");
        assertEquals(1, tabOReponses.size());
        }

    @Test
    public void demandeInconnueIgnoree() throws Exception
        {
        // 42 matches no request tested here, and it must produce neither a DataWedge command nor a
        // reply.
        demander(CServiceScanner.IDEMANDE_ENREGISTRER_CLIENT, 42);
        assertEquals(0, commandes().size());
        assertEquals(0, tabOReponses.size());
        }

    @Test
    public void clientInjoignableRetire() throws Exception
        {
        // A one-element array lets the anonymous binder update the count from inside its method.
        int[] tabIAppels = {0};
        // Every transaction on this binder throws DeadObjectException, as for a client whose
        // process has died.
        Messenger oMessengerMort = new Messenger(new Binder()
            {
            @Override
            protected boolean onTransact(int iCode, Parcel oDonnees, Parcel oReponse, int iFlags) throws DeadObjectException
                {
                tabIAppels[0]++;
                throw new DeadObjectException();
                }
            });
        // The unreachable client registers before the live one. It is called on the first scan,
        // fails and is dropped, so the second scan does not try it again (one call in all). The
        // live client still gets both replies.
        demander(CServiceScanner.IDEMANDE_ENREGISTRER_CLIENT, oMessengerMort);
        demander(CServiceScanner.IDEMANDE_ENREGISTRER_CLIENT, CServiceScanner.IDEMANDE_ECOUTER_SCAN);
        scanner("1", "LABEL-TYPE-CODE128");
        scanner("2", "LABEL-TYPE-CODE128");
        assertEquals(1, tabIAppels[0]);
        assertEquals(2, tabOReponses.size());
        }
    }
