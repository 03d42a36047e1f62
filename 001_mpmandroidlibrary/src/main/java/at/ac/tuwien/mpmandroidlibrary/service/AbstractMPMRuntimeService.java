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
import at.ac.tuwien.mpmandroidlibrary.helper.HelperMethods;
import at.ac.tuwien.mpmandroidlibrary.service.mpm.TokenAckReceivedService;
import at.ac.tuwien.mpmandroidlibrary.service.mpm.TokenToUpdateService;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.Serializable;

/**
 * The AbstractMPMRuntimeService is an abstract implementation of the MPM runtime service.
 */

public abstract class AbstractMPMRuntimeService extends Service {
    /** The tag that is used for tagging the log entries of this service. */
    private static final String TAG = AbstractMPMRuntimeService.class.getCanonicalName();

    /** The <code>RuntimePeer</code>. */
    protected RuntimePeer runtimePeer;

    /** The <code>SharedPreferences</code>. */
    private SharedPreferences prefs;

    /** The runtime thread, used for setting up the runtime, so not to hang
     *  the UI thread.*/
    private Thread runtimeThread;

    /** A <code>BroadcastReceiver</code> used for subscribing to actions
     *  that can relate to the MPM runtime service. */
    private BroadcastReceiver receiver;

    /**
     * A private inner subclass of <code>BroadcastReceiver</code> that can
     * handle callbacks from various services in the Android OS to which
     * this app has requested to be informed.
     */
    private class RuntimeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both registered actions reach this receiver, so each branch checks the action
            // string.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connMgr = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                
                // Only a fully connected active network triggers synchronization. States such as
                // connecting, with no EXTRA_NO_CONNECTIVITY flag, fall through both branches and
                // do nothing.
                if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    System.err.println("network connect!");
                    System.err.println("network connect!");
                    System.err.println("network connect!");
                    onNetworkAvailable();
                    // TODO: inform gui? => toast
                } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                    System.err.println("network NOT connect!");
                    System.err.println("network NOT connect!");
                    System.err.println("network NOT connect!");
                    // TODO: inform gui => toast
                }
            }
            // The same string is both a broadcast action and a boolean preference key in
            // startRuntime. A token change while the service runs arrives here, and one flagged
            // earlier is picked up after the peer starts.
            if (intent.getAction().equals("PREF_FCMTOKEN_UPDATED") && runtimePeer != null) {
                // The token is read from Firebase, not from the intent, so this broadcast needs no
                // extras.
                updateFcmToken(FirebaseInstanceId.getInstance().getToken());
            }
        }
    }

    /**
     * Called when this MPM service is unbound from its
     * Android host Activity or service. To be implemented by subclasses.
     */
    @Override
    public abstract boolean onUnbind(Intent intent);

    /**
     * Called when the service is created. Initializes the SharedPreferences,
     * <code>BroadcastReceiver</code> and the <code>RuntimePeer</code>,
     * according to the preferences of the user. Finally, executes the
     * <code>RuntimePeer</code>'s start method.
     */
    @Override
    public void onCreate() {
        Toast.makeText(this, "oncreate runtime service", Toast.LENGTH_SHORT).show();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        receiver = new RuntimeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("PREF_FCMTOKEN_UPDATED");
        // The receiver is registered before the runtime thread starts, so callbacks may see
        // runtimePeer as null. It must be unregistered in onDestroy.
        registerReceiver(receiver, filter);

        // Setting up and starting the peer can block on communication, so it runs off the main
        // thread that calls onCreate.
        runtimeThread = new Thread() {
            @Override
            public void run() {
                startRuntime();
            }
        };
        runtimeThread.start();

    }

    /**
     * Called when the service receives an intent to start. This Android service
     * starts the MPM runtime. That is, the Android service can be used to create
     * an additional entry point for the <code>RuntimePeer</code>.
     *
     * @param intent The Intent supplied to {@link Context#startService},
     * as given.  This may be null if the service is being restarted after
     * its process has gone away, and it had previously returned anything
     * except {@link #START_STICKY_COMPATIBILITY}.
     * @param flags Additional data about this start request.  Currently either
     * 0, {@link #START_FLAG_REDELIVERY}, or {@link #START_FLAG_RETRY}.
     * @param startId A unique integer representing this specific request to
     * start.  Use with {@link #stopSelfResult(int)}.
     *
     * @return The return value indicates what semantics the system should
     * use for the service's current started state.  It may be one of the
     * constants associated with the {@link #START_CONTINUATION_MASK} bits.
     *
     * @see #stopSelfResult(int)
     */
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // With START_STICKY the system recreates the service after its process is killed and may
        // pass a null intent. This method ignores the intent.
        return Service.START_STICKY;
    }

    /**
     * Called when the service is destroyed. Unregisters the
     * <code>BroadcastReceiver</code> that is used for receiving
     * various Android callbacks.
     */
    @Override
    public void onDestroy() {
        Toast.makeText(this, "on destroy runtime service!", Toast.LENGTH_SHORT).show();
        unregisterReceiver(receiver);
        if (runtimePeer != null) {
            runtimePeer.stop();
        }
    }

    /**
     * Injects a link using the <code>RuntimePeer</code>'s <code>injectData</code>
     * method.
     *
     * @param entryType See {@link RuntimePeer#injectData(String, Serializable, PeerURI, long, int)}.
     * @param data See {@link RuntimePeer#injectData(String, Serializable, PeerURI, long, int)}.
     * @param injectionPeer See {@link RuntimePeer#injectData(String, Serializable, PeerURI, long, int)}.
     * @param timeToSurvive See {@link RuntimePeer#injectData(String, Serializable, PeerURI, long, int)}.
     * @param timeToLive See {@link RuntimePeer#injectData(String, Serializable, PeerURI, long, int)}.
     */
    public void injectData(String entryType, Serializable data, PeerURI injectionPeer, long timeToSurvive, int timeToLive) {
        this.runtimePeer.injectData(entryType, data, injectionPeer, timeToSurvive, timeToLive);
    }

    /**
     * If the FCM token (obtained from the Firebase service)
     * is updated, this method invokes the MPM runtime functionality to let all
     * peers know where they can be reached.
     *
     * @param newToken The new Firebase registration ID token.
     */
    private void updateFcmToken(String newToken) {
        // The entry is addressed to TOKENUPDATEPEER on this host, whose first wiring takes exactly
        // one "tokenupdate" entry.
        this.runtimePeer.injectData("tokenupdate", newToken, new PeerURI(this.runtimePeer.getHostName(), "TOKENUPDATEPEER"), -1, -1);
    }

    /**
     * Is executed when a network becomes available. This method calls the
     * runtime peer's <code>onNetworkConnectedOrSessionStateChanged</code>
     * method to initiate synchronization with other peers.
     */
    private void onNetworkAvailable() {
        // runtimePeer is assigned on the runtime thread, so a connectivity broadcast can arrive
        // before it exists. In that case no synchronization is triggered.
        if (this.runtimePeer != null) {
            // Synchronization runs on its own thread so that onReceive, which runs on the main
            // thread, returns promptly.
            Thread notificationThread = new Thread() {

                @Override
                public void run() {
                    runtimePeer.onNetworkConnectedOrSessionStateChanged(null);
                }

            };
            notificationThread.start();
        }

    }

    /**
     * Starts the runtime peer.
     */
    private void startRuntime() {
        String currentUsername = prefs.getString("PREF_CURRENT_USER", "testuser");
        String encryptionPassword = prefs.getString("PREF_ENCRYPTION_PASSWORD", "<ENCRYPTION_PASSWORD>");
        this.runtimePeer = RuntimePeer.getInstance(currentUsername, encryptionPassword);
        // Setup runs only for a peer that is not yet initialized. The type registry comes before
        // the peers and wirings that use those entry types.
        if(!runtimePeer.isInitialized()) {
            initializeTypeRegistry();
            initializePeers();
            initializeTokenUpdatePeer();
        }

        try {
            // A start failure is only logged and shown as a toast, and the service keeps running.
            this.runtimePeer.start();
            HelperMethods.showOnUIThread(this, "Successfully started runtime peer!");
        } catch (CommunicationException | AuthenticationException e) {
            e.printStackTrace();
            HelperMethods.showOnUIThread(this, "Error occured when starting runtimepeer: " + e.getMessage());
        }
        // This check runs after start so the token is injected into a running peer. It runs even
        // when start failed, and the flag is not cleared here.
        if(prefs.getBoolean("PREF_FCMTOKEN_UPDATED", false)) {
            updateFcmToken(FirebaseInstanceId.getInstance().getToken());
        }
    }

    /**
     * Initializes the internal token update peer.
     */
    private void initializeTokenUpdatePeer() {
        IPeer notifPeer = this.runtimePeer.createPeer("TOKENUPDATEPEER");

        IGuard tokenToUpdateGuard = new Guard();
        tokenToUpdateGuard.addLink(LinkOperation.TAKE, EntryCount.exactly(1), "tokenupdate");
        IAction tokenToUpdateAction = new Action();
        // The service's output leaves this peer as exactly one external "tokenupdate" entry.
        tokenToUpdateAction.addExternalLink(EntryCount.exactly(1), "tokenupdate");
        IService tokenToUpdateService = new TokenToUpdateService(this);
        notifPeer.addWiring(new Wiring(tokenToUpdateGuard, tokenToUpdateService, tokenToUpdateAction));

        IGuard tokenAckGuard = new Guard();
        tokenAckGuard.addLink(LinkOperation.TAKE, EntryCount.exactly(1), "tokenupdate_ack");
        IService tokenAckService = new TokenAckReceivedService(this);
        // The ack wiring has no action, so the taken "tokenupdate_ack" entry is handled only by
        // the service.
        notifPeer.addWiring(new Wiring(tokenAckGuard, tokenAckService, null));
    }

    /**
     * A user-implemented method that should initialize the TypeRegistry
     * of a peer with all entry types that can be used by peers in that
     * ecosystem.
     */
    protected abstract void initializeTypeRegistry();

    /**
     * An user-implemented method that should initialize the wirings of the
     * peer of which it is the runtime process.
     */
    protected abstract void initializePeers();


}
