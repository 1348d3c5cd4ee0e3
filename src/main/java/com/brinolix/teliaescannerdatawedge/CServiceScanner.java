/*
 * Abstract bound Android service that relays scanner commands from client apps and sends scan
 * results back to them. Clients send request codes in Message.what through the Messenger that
 * onBind returns. CHandlerMessageEntrant turns each code into a call to an abstract hook (start,
 * stop, toggle, enable or disable plugin, listen, stop listening), and a subclass implements these
 * hooks for a concrete scanner. The subclass reports each read by calling onScan, which sends the
 * code and symbology to every registered client Messenger. onStartCommand moves the service to the
 * foreground with a notification, and the trace helpers route diagnostics to Toast and/or Log by
 * bit flags.
 */
package com.brinolix.teliaescannerdatawedge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

//---------------------------------------------------------------------
/**
 * Service de commande du scanner
 */
public abstract class CServiceScanner extends Service
    {
    //---------------------------------------------------------------------------------
    // Modes de trace
    static final int IMODE_TRACE__SI_DEBUG = 0x00000000;  // Si debug
    /**
     * The trace modes are bit flags. Bit 0 asks for a toast and bit 1 for a log line, so 3 asks
     * for both. The NON__ set uses the same bits, passed in the third trace argument, to suppress
     * an output.
     */
    static final int IMODE_TRACE__TOAST = 0x00000001;
    static final int IMODE_TRACE__LOG = 0x00000002;
    static final int IMODE_TRACE__TOAST_ET_LOG = 0x00000003;
    static final int IMODE_TRACE_NON__RIEN = 0x00000000;  // Si non debug
    static final int IMODE_TRACE_NON__TOAST = 0x00000001;
    static final int IMODE_TRACE_NON__LOG = 0x00000002;
    static final int IMODE_TRACE_NON__TOAST_ET_LOG = 0x00000003;
    /**
     * The notification channel created in createNotificationChannel and the notification built in
     * startMyOwnForeground share this id. On API 26+ the notification attaches to the channel only
     * if both use the same value.
     */
    final String CHANNEL_ID = "BrinolixLaserDatawedge - Service ID";
    /**
     * Receives every client request. Its binder is the one onBind hands out, so all client
     * messages end up in CHandlerMessageEntrant.
     */
    final Messenger oMessengerServeur;
    /**
     * Holds the reply Messengers of registered clients. Entries are added and removed by the
     * register and unregister requests and pruned by onScan when a send fails. A client that
     * registers twice is stored twice and gets each result twice.
     */
    ArrayList<Messenger> tabOMessengerClients = new ArrayList<>();
    BroadcastReceiver oBroadcastReceiver = null;
    /**
     * Tells whether oBroadcastReceiver is registered right now. onScan and the subclass's listen
     * and stop-listen hooks check it before they register or unregister.
     */
    volatile boolean bBroadcastReceiverEnregistre = false;
    Handler oHandlerEmulationModeContinu = null;
    /**
     * The what code of the reply Message sent to clients for each scan. It differs from every
     * request code below.
     */
    static final int IREPONSE_ON_SCAN = 10;
    Runnable oRunnableEmulationModeContinu = null;
    // Scanner
    volatile boolean bScanEnCours = false;
    boolean bInitFait = false;
    /**
     * A FIFO of request codes to replay later. reprendreDemandeEnAttente drains only the entries
     * that are present when it starts.
     */
    final Queue<Integer> oFileActionsEnAttente = new LinkedList<>();
    /**
     * When true, the next scan result shuts the scanner down (stop, disable plugin, stop
     * listening) before it is delivered. The single-shot activate request sets it and the plain
     * activate request clears it.
     */
    boolean bActivationUnique = false;
    /**
     * When true, every trace goes to the log whatever the mode flags say. Only the NON__LOG bit
     * can still suppress it.
     */
    boolean bDebug = false;
    // Demandes des clients
    static final int IDEMANDE_DEMARRER_SCAN = 0;
    static final int IDEMANDE_ARRETER_SCAN = 1;
    static final int IDEMANDE_ALTERNER_SCAN = 2;
    static final int IDEMANDE_ACTIVER_PLUGIN_SCAN = 3;
    static final int IDEMANDE_DESACTIVER_PLUGIN_SCAN = 4;
    static final int IDEMANDE_ECOUTER_SCAN = 5;
    static final int IDEMANDE_DESECOUTER_SCAN = 6;
    static final int IDEMANDE_REPRENDRE_APRES_SCAN = 7;
    static final int IDEMANDE_ENREGISTRER_CLIENT = 8;
    static final int IDEMANDE_DESENREGISTRER_CLIENT = 9;
    static final int IDEMANDE_ACTIVER_PLUGIN_SCAN_UNIQUE = 11;
    //---------------------------------------------------------------------
    // Constructeur
    public CServiceScanner()
        {
        // Messagerie
        oMessengerServeur = new Messenger(new CHandlerMessageEntrant());
        }

    //---------------------------------------------------------------------
    @Override
    public void onCreate()
        {
        // The Android lifecycle calls onCreate before onBind, so subclass resources are ready
        // before any request can arrive.
        initialiserRessources();
        trace("Service distant démarré");
        }

    //---------------------------------------------------------------------
    @Override
    public void onDestroy()
        {
        // Subclass cleanup runs first. In CServiceScannerDatawedge it cancels pending scan
        // restarts and unregisters the receiver.
        libererRessources();
        trace("Service distant arrêté");
        }

    //---------------------------------------------------------------------
    @Override
    public IBinder onBind(Intent intent)
        {
        // Every binding gets the same binder, so all clients share one handler and one client
        // list.
        return oMessengerServeur.getBinder();
        }

    //---------------------------------------------------------------------
    @Override
    public void onRebind(Intent intent)
        {
        super.onRebind(intent);
        }

    //---------------------------------------------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
        {
        // Foreground state is entered only through start commands. A service that is only bound
        // never shows the notification.
        startMyOwnForeground();
        return Service.START_STICKY;  // On force le redemarrage en cas de kill
        }

    //---------------------------------------------------------------------
    // Passage en service de premier plan avec notification
    private void startMyOwnForeground()
        {
        createNotificationChannel();
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_notification_foreground)
                .setContentTitle("Brinolix Laser Datawedge")
                .setContentText("Service activé")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(Notification.CATEGORY_SERVICE)
        .build();
        // Notification id 1 is fixed, so repeated start commands replace the same notification
        // instead of adding new ones.
        startForeground(1, notification);
        }

    //-----------------------------------------------------------------------------------------------------------------------
    private void createNotificationChannel()
        {
        // Notification channels exist only from API 26. Below that, NotificationCompat ignores the
        // channel id given to the builder.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
            {
            CharSequence channelName = "Brinolix Laser Datawedge";
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            chan.setDescription("Service pour l'utilisation du laser");
            NotificationManager service = getSystemService(NotificationManager.class);
            if(service != null)
                service.createNotificationChannel(chan);
            }
        }

    //-----------------------------------------------------------------------------------------------------------------------
    // Event réception d'un scan
    void onScan(String sCodeBarre, String sSymbologie)
        {
        // In single-shot mode the scanner is turned off before the result goes out, so no further
        // reads arrive until a client activates again. The receiver is unregistered only if it is
        // registered.
        if(bActivationUnique)
            {
            // Mode unique
            arreterScan();
            desactiverPluginScan();
            if(bBroadcastReceiverEnregistre == true)
                desecouterScan();
            }
        // sCodeBarre must not be null, since startsWith is called on it. A code starting with
        // "---" passes through unchanged. Any other code loses its CR, LF and tab characters, so
        // "123" followed by CR LF becomes "123".
        if(!sCodeBarre.startsWith("---"))
            sCodeBarre = sCodeBarre.replace("\r", "").replace("\n", "").replace("\t", "");
        // Réponse tous clients
        Bundle oBundle = new Bundle();
        // sSymbologie can be null when the subclass has no mapping for the label type, and it is
        // then put into the Bundle as null.
        oBundle.putString("sCodeBarre", sCodeBarre);
        oBundle.putString("sSymbologie", sSymbologie);
        // The list is walked from the end so that removing a dead client at index i does not shift
        // the indexes still to be visited.
        for(int i = tabOMessengerClients.size() - 1; i >= 0; i--)
            {
            try
                {
                Messenger oMessengerClient = tabOMessengerClients.get(i);
                // Each send needs its own Message, so one is obtained per client. All of them
                // carry the same Bundle.
                Message oMessage = Message.obtain(null, IREPONSE_ON_SCAN);
                oMessage.setData(oBundle);
                oMessengerClient.send(oMessage);
                }
            catch(RemoteException e)
                {
                // le client ne répond plus, on le supprime...
                tabOMessengerClients.remove(i);
                }
            }
        }

    public abstract void demarrerScan();

    public abstract void arreterScan();

    public abstract void alternerScan();

    public abstract void activerPluginScan();

    public abstract void desactiverPluginScan();

    public abstract void ecouterScan();

    public abstract void desecouterScan();

    /**
     * Does nothing here. CServiceScannerDatawedge overrides it to restart periodic scanning after
     * a result was handled.
     */
    public void reprendreApresScan()
        {
        }

    //-----------------------------------------------------------------------------------------------------------------------
    public void initialiserRessources()
        {
        // A surcharger
        trace("initialiserRessources()");
        }

    //-----------------------------------------------------------------------------------------------------------------------
    public void libererRessources()
        {
        // A surcharger
        trace("libererRessources()");
        }

    //-----------------------------------------------------------------------------------------------------------------------
    void reprendreDemandeEnAttente()
        {
        // Replays queued codes in arrival order. The count is read once before the loop, so a code
        // queued again during the replay waits for the next call. Codes with no case, such as the
        // register and unregister codes, are removed and ignored.
        trace("reprendreDemandeEnAttente()");
        int iNb = oFileActionsEnAttente.size();
        for(int j = 0; j < iNb; j++)
            {
            int iAction = oFileActionsEnAttente.remove();
            trace("reprendreDemandeEnAttente()" + iAction);
            switch(iAction)
                {
                case IDEMANDE_DEMARRER_SCAN:
                    demarrerScan();
                    break;
                case IDEMANDE_ARRETER_SCAN:
                    arreterScan();
                    break;
                case IDEMANDE_ALTERNER_SCAN:
                    alternerScan();
                    break;
                // Here the single-shot code only activates the plugin. Unlike the live handler, it
                // leaves bActivationUnique as it is.
                case IDEMANDE_ACTIVER_PLUGIN_SCAN_UNIQUE:
                case IDEMANDE_ACTIVER_PLUGIN_SCAN:
                    activerPluginScan();
                    break;
                case IDEMANDE_DESACTIVER_PLUGIN_SCAN:
                    desactiverPluginScan();
                    break;
                case IDEMANDE_ECOUTER_SCAN:
                    ecouterScan();
                    break;
                case IDEMANDE_DESECOUTER_SCAN:
                    desecouterScan();
                    break;
                case IDEMANDE_REPRENDRE_APRES_SCAN:
                    reprendreApresScan();
                    break;
                }
            }
        trace("reprendreDemandeEnAttente() fin");
        }

    //----------------------------------------------------------------------------------------------------------------------------------------------------
    // Classe interne
    //----------------------------------------------------------------------------------------------------------------------------------------------------
    class CHandlerMessageEntrant extends Handler
        {
        //-----------------------------------------------------------------------------------------------------------------------
        @Override
        public void handleMessage(Message oMessage)
            {
            // A Handler built with no argument uses the looper of the thread that creates it,
            // which is the thread constructing the service. Requests are therefore handled one at
            // a time, in order, on that thread.
            String sAction = "";
            switch(oMessage.what)
                {
                // Demandes des clients
                case IDEMANDE_DEMARRER_SCAN:
                    sAction = "Démarrer scan";
                    demarrerScan();
                    break;
                case IDEMANDE_ARRETER_SCAN:
                    sAction = "Arrêter scan";
                    arreterScan();
                    break;
                case IDEMANDE_ALTERNER_SCAN:
                    sAction = "Alterner scan";
                    alternerScan();
                    break;
                case IDEMANDE_ACTIVER_PLUGIN_SCAN:
                    sAction = "Activer plugin scan";
                    // A plain activation clears single-shot mode, so results keep arriving until a
                    // client stops them.
                    bActivationUnique = false;
                    activerPluginScan();
                    break;
                case IDEMANDE_ACTIVER_PLUGIN_SCAN_UNIQUE:
                    sAction = "Activer plugin scan unique";
                    bActivationUnique = true;
                    activerPluginScan();
                    break;
                case IDEMANDE_DESACTIVER_PLUGIN_SCAN:
                    sAction = "Désactiver plugin scan";
                    desactiverPluginScan();
                    break;
                case IDEMANDE_ECOUTER_SCAN:
                    sAction = "Ecouter scan";
                    ecouterScan();
                    break;
                case IDEMANDE_DESECOUTER_SCAN:
                    sAction = "Désécouter scan";
                    desecouterScan();
                    break;
                case IDEMANDE_REPRENDRE_APRES_SCAN:
                    sAction = "Reprendre après scan";
                    reprendreApresScan();
                    break;
                case IDEMANDE_ENREGISTRER_CLIENT:
                    sAction = "Enregistrer client";
                    // onScan sends IREPONSE_ON_SCAN replies to this replyTo Messenger. Removal
                    // below relies on Messenger.equals, which matches Messengers that wrap the
                    // same binder.
                    tabOMessengerClients.add(oMessage.replyTo);
                    break;
                case IDEMANDE_DESENREGISTRER_CLIENT:
                    sAction = "Désenregistrer client";
                    tabOMessengerClients.remove(oMessage.replyTo);
                    break;
                default:
                    // Unknown codes go to the base Handler, and the trace below still runs with an
                    // empty action name.
                    super.handleMessage(oMessage);
                    break;
                }
            trace("Demande : " + sAction);
            }
        }

    //---------------------------------------------------------------------------------
    public void trace(String sTrace)
        {
        // Mode 0 shows nothing unless bDebug is true, in which case the trace is logged.
        trace(sTrace, IMODE_TRACE__SI_DEBUG);
        }

    public void trace(String sTrace, int iModeTrace)
        {
        trace(sTrace, iModeTrace, IMODE_TRACE_NON__RIEN);
        }

    public void trace(String sTrace, int iModeTrace, int iModeNonTrace)
        {
        // A toast is shown when bit 0 is set in iModeTrace and clear in iModeNonTrace. For
        // example, modes 3 and 2 give a toast but no log line.
        if((iModeTrace & IMODE_TRACE__TOAST) > 0 && (iModeNonTrace & IMODE_TRACE_NON__TOAST) == 0)
            Toast.makeText(this, sTrace, Toast.LENGTH_SHORT).show();
        // A line is logged if bDebug is true or bit 1 of iModeTrace is set, unless bit 1 of
        // iModeNonTrace is set. It is written at error level under the tag CServiceScanner.
        if((bDebug == true) || (iModeTrace & IMODE_TRACE__LOG) > 0)
            if((iModeNonTrace & IMODE_TRACE_NON__LOG) == 0)
                Log.e("CServiceScanner", sTrace);
        }
    }
