/*
 * Hosts the mobile-peer-model runtime peer inside an Android service and keeps it running, since
 * onStartCommand returns START_STICKY. onCreate stores the concrete subclass name, registers a
 * receiver for connectivity and token broadcasts, and starts the peer on a background thread.
 * Subclasses supply the type registry and their own peers, and the library then adds a
 * token-update peer. A stored FCM token is injected as a "tokenupdate" entry until
 * TokenAckReceivedService clears the pending flag on acknowledgment.
 */
package at.ac.tuwien.mpmandroidlibrary.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.Toast;

import at.ac.tuwien.mobilepeermodel.communication.AuthenticationException;
import at.ac.tuwien.mobilepeermodel.communication.CommunicationException;
import at.ac.tuwien.mobilepeermodel.entry.EntryCount;
import at.ac.tuwien.mobilepeermodel.peer.IPeer;
import at.ac.tuwien.mobilepeermodel.peer.PeerURI;
import at.ac.tuwien.mobilepeermodel.peer.RuntimePeer;
import at.ac.tuwien.mobilepeermodel.peer.wiring.LinkOperation;
import at.ac.tuwien.mobilepeermodel.peer.wiring.Wiring;
import at.ac.tuwien.mobilepeermodel.peer.wiring.action.Action;
import at.ac.tuwien.mobilepeermodel.peer.wiring.action.IAction;
import at.ac.tuwien.mobilepeermodel.peer.wiring.guard.Guard;
import at.ac.tuwien.mobilepeermodel.peer.wiring.guard.IGuard;
import at.ac.tuwien.mobilepeermodel.peer.wiring.service.IService;
import at.ac.tuwien.mpmandroidlibrary.constants.Constants;
import at.ac.tuwien.mpmandroidlibrary.helper.HelperMethods;
import at.ac.tuwien.mpmandroidlibrary.service.mpm.TokenAckReceivedService;
import at.ac.tuwien.mpmandroidlibrary.service.mpm.TokenToUpdateService;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.Serializable;

public abstract class AbstractMPMRuntimeService extends Service {
    private static final String TAG = AbstractMPMRuntimeService.class.getCanonicalName();

    /**
     * Instanz des RuntimePeers.
     */
    protected RuntimePeer runtimePeer;

    /**
     * Broadcastreceiver, welcher z.B.
     * - bei vorhandener Netzwerkverbindung den Runtime-Peer benachrichtigt
     * - ein Update eines bereits gesendeten FCM-Tokens durchführt.
     */
    private BroadcastReceiver receiver;

    /**
     * Thread, in dem beim Erstellen des Services die Runtime gestartet wird.
     */
    private Thread runtimeThread;


    /**
     * Default shared preferences, set in onCreate before the runtime thread reads them in
     * startRuntime.
     */
    private SharedPreferences prefs;

    @Override
    public void onCreate() {
        // init
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // getClass() gives the concrete subclass, so MPMFirebaseMessagingService can later start
        // it through Class.forName.
        prefs.edit().putString(Constants.CONCRETE_MPMSERVICE_IMPLEMENTATION, getClass().getName()).apply();
        receiver = new RuntimeReceiver();

        ////////////// Broadcastreceiver ////////////////
        IntentFilter filter = new IntentFilter();
        // bei Netzwerkverbindung
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // bei Updaten des FCM-Tokens
        filter.addAction(Constants.PREF_FCMTOKEN_UPDATED);
        // The receiver is registered before the runtime thread starts, so broadcasts can arrive
        // while runtimePeer is still null, and both handlers check for that.
        registerReceiver(receiver,  filter);
        /////////////////////////////////////////////////


        runtimeThread = new Thread() {
            @Override
            public void run() {
                startRuntime();
            }
        };
        // The peer is started off the main thread because starting it can involve communication
        // and authentication.
        runtimeThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is ignored, and the runtime is started once per onCreate, also when the
        // system recreates the sticky service.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Toast.makeText(this, "on destroy runtime service!",  Toast.LENGTH_SHORT).show();
        // Unregisters the receiver from onCreate, and stops the peer only if startRuntime has
        // assigned it.
        unregisterReceiver(receiver);
        if (runtimePeer != null) {
            runtimePeer.stop();
        }
    }

    public void injectData(String entryType, final Serializable data, PeerURI dest, long tts, int ttl)  {
        // This passes straight through and requires that startRuntime has already assigned
        // runtimePeer.
        runtimePeer.injectData(entryType, data, dest, tts, ttl);
    }

    private void updateFcmToken(String token) {
        // The token goes as a "tokenupdate" entry to TOKENUPDATEPEER on the peer's own host, where
        // the guard from initializeTokenUpdatePeer takes it.
        runtimePeer.injectData("tokenupdate", token,
                                new PeerURI(runtimePeer.getHostName(), "TOKENUPDATEPEER"),
                                -1, -1);
    }

    private void onNetworkAvailable() {
        if (runtimePeer != null) {
            // The peer callback runs on its own thread so that the receiver's onReceive returns
            // without waiting on it.
            new Thread() {
                @Override
                public void run() {
                    runtimePeer.onNetworkConnectedOrSessionStateChanged(null);
                }
            }.start();
        }
    }


    /**
     * Initialisiert bzw. startet den Runtime-Peer.
     */
    private void startRuntime() {
        // Uses "demo_user" and "YOUR_PASSWORD" when no current user or password is stored.
        String username = prefs.getString(Constants.PREF_CURRENT_USER, "demo_user");
        // Credentials come from preferences, and the stored password is used with the user as
        // found.
        runtimePeer = RuntimePeer.getInstance(username, prefs.getString(Constants.PREF_CURRENT_PASSWORD, "YOUR_PASSWORD"));
        if (!runtimePeer.isInitialized()) {
            // Setup order is the subclass types first, then the subclass peers, then the library's
            // token peer, and it runs only when the instance is not yet initialized.
            initializeTypeRegistry();
            initializePeers();
            initializeTokenUpdatePeer();
        }

        try {
            // A failed start is only reported by toast, and execution still goes on to the token
            // check below.
            runtimePeer.start();
            HelperMethods.showOnUIThread(this, "Successfully started runtime peer!");
        } catch (CommunicationException | AuthenticationException e) {
            e.printStackTrace();
            HelperMethods.showOnUIThread(this, "Error occured when starting runtimepeer: "  + e.getMessage());
        }


        // Upate des FCM-Tokens, falls vorhanden
        if (prefs.getBoolean(Constants.PREF_FCMTOKEN_UPDATED, false)) {
            updateFcmToken(FirebaseInstanceId.getInstance().getToken());
        }
    }

    /**
     * Peer welcher für das Senden des FCM-Tokens zuständig ist.
     */
    private void initializeTokenUpdatePeer() {
        // One peer carries two wirings, one that forwards new tokens and one that handles their
        // acknowledgments.
        IPeer notifPeer = runtimePeer.createPeer("TOKENUPDATEPEER");

        IGuard tokenToUpdateGuard = new Guard();
        // The wiring fires only when exactly one "tokenupdate" entry is present, and takes it.
        tokenToUpdateGuard.addLink(LinkOperation.TAKE, EntryCount.exactly(1), "tokenupdate");
        IAction tokenToUpdateAction = new Action();
        // The external link carries the single "tokenupdate" entry that TokenToUpdateService
        // writes with the notifier as its destination.
        tokenToUpdateAction.addExternalLink(EntryCount.exactly(1), "tokenupdate");
        IService tokenToUpdateService = new TokenToUpdateService(this);
        Wiring tokenToUpdatePeerWiring = new Wiring(tokenToUpdateGuard, tokenToUpdateService, tokenToUpdateAction);
        notifPeer.addWiring(tokenToUpdatePeerWiring);

        IGuard tokenAckGuard = new Guard();
        tokenAckGuard.addLink(LinkOperation.TAKE, EntryCount.exactly(1), "tokenupdate_ack");
        IService tokenAckService = new TokenAckReceivedService(this);
        // The acknowledgment wiring has no action, because its service only clears the preference
        // flag.
        Wiring tokenToUpdateAckPeerWiring = new Wiring(tokenAckGuard, tokenAckService, null);
        notifPeer.addWiring(tokenToUpdateAckPeerWiring);
    }

    /**
     * Broadcastreceiver welcher auf Netzwerkverbindung sowie Update des FCM-Tokens hört
     * und die richtige Methode hierzu aufruft.
     */
    private class RuntimeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
                // Only a CONNECTED active network triggers the peer, while a disconnect is just
                // logged, and only when EXTRA_NO_CONNECTIVITY is set.
                if (activeNetworkInfo != null && activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    System.err.println("network connect!");
                    System.err.println("network connect!");
                    System.err.println("network connect!");
                    onNetworkAvailable();
                } else
                if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE))
                {
                    System.err.println("network NOT connect!");
                    System.err.println("network NOT connect!");
                    System.err.println("network NOT connect!");
                }
            }
            // While runtimePeer is null the broadcast is dropped, and startRuntime later resends
            // the token through the preference flag.
            if (intent.getAction().equals(Constants.PREF_FCMTOKEN_UPDATED) && runtimePeer != null) {
                updateFcmToken(FirebaseInstanceId.getInstance().getToken());
            }
        }
    }

    /**
     * Both are called on the runtime thread before the peer starts, and only for an uninitialized
     * peer.
     */
    protected abstract void initializeTypeRegistry();
    protected abstract void initializePeers();
}
