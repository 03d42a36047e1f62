/*
 * Runs the mobile peer model runtime inside an Android service, to be subclassed by apps that
 * supply the peer setup. Both onBind and onStartCommand hand the intent to
 * parseIntentAndStartRuntime. That method saves any new username and password to the default
 * shared preferences, then starts a worker thread that runs the synchronized startRuntime.
 * startRuntime reads the credentials back and builds the peers through the abstract hooks on first
 * initialization. It then starts the peer and reports the outcome with a local broadcast. A
 * receiver registered in onCreate reacts to connectivity changes and token-update broadcasts, and
 * the serviceIsRunning flag is shared by all of these paths.
 */
package at.ac.tuwien.mpmandroidlibrary.mpm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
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
import at.ac.tuwien.mobilepeermodel.persistence.PersistenceManager;
import at.ac.tuwien.mpmandroidlibrary.helper.HelperMethods;
import at.ac.tuwien.mpmandroidlibrary.mpm.service.TokenAckReceivedService;
import at.ac.tuwien.mpmandroidlibrary.mpm.service.TokenToUpdateService;
import at.ac.tuwien.mpmandroidlibrary.persistence.AndroidPersistenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.Serializable;

public abstract class AbstractMPMRuntimeService extends Service {
    private static final String TAG = AbstractMPMRuntimeService.class.getCanonicalName();

    protected RuntimePeer runtimePeer;
    private BroadcastReceiver receiver;
    private SharedPreferences prefs;
    /**
     * Set to false only in onCreate and to true only at the end of a successful startRuntime, so a
     * failed start leaves it false and a later bind or start command tries again.
     */
    private boolean serviceIsRunning;
    private Thread runtimeThread;

    /**
     * Lets bound clients reach this service instance directly and call injectData on it.
     */
    public class RuntimeServiceBinder extends Binder {
        public AbstractMPMRuntimeService getService() {
            return AbstractMPMRuntimeService.this;
        }
    }

    private IBinder binder;

    //TODO: Was passiert, wenn der Dienst an mehrere Komponenten gebunden ist, und einer seine Bindung verliert?
    @Override
    public IBinder onBind(Intent intent) {
        // Binding alone is enough to start the runtime, just as a start command is.
        parseIntentAndStartRuntime(intent);

        return binder;
    }

    /**
     * Stores the running subclass name so getConcreteImplementationClass can find it later from
     * any Context, without an instance of the service.
     */
    private void setConcreteImplementation(String className) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.edit().putString(MPMConstants.CONCRETE_MPMSERVICE_IMPLEMENTATION, className).apply();
    }

    /**
     * Returns null, after logging, when the stored name cannot be loaded as a class, so callers
     * must check the result for null.
     */
    public static Class getConcreteImplementationClass(Context context) {
        String clazz = PreferenceManager.getDefaultSharedPreferences(context).getString(MPMConstants.CONCRETE_MPMSERVICE_IMPLEMENTATION, "");
        try {
            return Class.forName(clazz);
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "Warning: The " + MPMConstants.CONCRETE_MPMSERVICE_IMPLEMENTATION + " class was not found in the Preferences. They might have been deleted by the user or a tool!");
        }
        return null;
    }

    private class RuntimeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a change to a connected active network triggers onNetworkAvailable; losing the
            // network is ignored here.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    Log.i(TAG, "INFO: Network is available!");
                    onNetworkAvailable();
                }
            }
            // The same key is also read as a boolean preference in startRuntime, which covers
            // token updates that arrive before runtimePeer has been assigned.
            if (intent.getAction().equals(MPMConstants.PREF_FCMTOKEN_UPDATED) && runtimePeer != null) {
                updateFcmToken(FirebaseInstanceId.getInstance().getToken());
            }
        }
    }

    @Override
    public void onCreate() {
        serviceIsRunning = false;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);


        binder = new RuntimeServiceBinder();

        receiver = new RuntimeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(MPMConstants.PREF_FCMTOKEN_UPDATED);
        // Registered on the service context for the whole service lifetime and unregistered in
        // onDestroy.
        registerReceiver(receiver, intentFilter);

        setConcreteImplementation(this.getClass().getName());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        HelperMethods.showOnUIThread(this, "onstartcommand service");
        parseIntentAndStartRuntime(intent);
        // After a restart by the system the intent may be null, so the extras are skipped and
        // startRuntime falls back to the credentials already stored in preferences.
        return START_STICKY;
    }

    private void parseIntentAndStartRuntime(Intent intent) {
        if (intent != null) {
            String username = intent.getStringExtra(MPMConstants.MPMSERVICE_USERNAME_EXTRA);
            String password = intent.getStringExtra(MPMConstants.MPMSERVICE_PASSWORD_EXTRA);

            // For example, a running service given only a username reports RUNTIME_EXCEPTION. A
            // stopped service given both values stores them. A stopped service given just one of
            // them keeps the stored pair. In every case a start thread is still launched below.
            if (serviceIsRunning && (username != null || password != null)) {
                Intent resultIntent = new Intent(MPMConstants.MPMSERVICE_ONSTART_RESULT_ACTION);
                resultIntent.putExtra(MPMConstants.MPMSERVICE_ONSTART_RESULT_EXTRA, MPMStartResult.RUNTIME_EXCEPTION);
                resultIntent.putExtra(MPMConstants.MPMSERVICE_ONSTART_MESSAGE_EXTRA,
                        "You cannot specify a new username or password, if the service is actually running - stop the service first!!");
                LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
            } else if (!serviceIsRunning && username != null && password != null) {
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putString(MPMConstants.MPMSERVICE_CURRENT_USERNAME, username)
                        .putString(MPMConstants.MPMSERVICE_CURRENT_PASSWORD, password).apply();

                // The peer instance is reset so that startRuntime reads the newly stored
                // credentials into the peer.
                RuntimePeer.resetInstance();
            }
        }

        // A new thread is created on every bind or start command. Because startRuntime is
        // synchronized, these threads run one at a time, and once a start has succeeded the later
        // ones return at the serviceIsRunning check.
        runtimeThread = new Thread() {
            @Override
            public void run() {
                startRuntime();
            }
        };

        runtimeThread.start();
    }

    @Override
    public void onDestroy() {
        Toast.makeText(this, "on destroy runtime service!", Toast.LENGTH_SHORT).show();
        unregisterReceiver(receiver);

        if (runtimePeer != null) {
            runtimePeer.stop();
        }
    }

    /**
     * Must not run on the main thread, because it starts the peer and may send token updates
     * before it returns.
     */
    private synchronized void startRuntime() {
        if (serviceIsRunning) {
            return;
        }

        String hostName = prefs.getString(MPMConstants.MPMSERVICE_CURRENT_USERNAME, null);
        final String password = prefs.getString(MPMConstants.MPMSERVICE_CURRENT_PASSWORD, null);

        // Without stored credentials the caller is told through the result broadcast and the
        // service stops itself.
        if (hostName == null || password == null) {
            Intent intent = new Intent(MPMConstants.MPMSERVICE_ONSTART_RESULT_ACTION);
            intent.putExtra(MPMConstants.MPMSERVICE_ONSTART_RESULT_EXTRA, MPMStartResult.RUNTIME_EXCEPTION);
            intent.putExtra(MPMConstants.MPMSERVICE_ONSTART_MESSAGE_EXTRA, "No hostname or no password specified!");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            stopSelf();
            return;
        }


        runtimePeer = RuntimePeer.getInstance();
        runtimePeer.setHostName(hostName);
        runtimePeer.setPassword(password);

        // The persistence manager has to be installed before the peer starts and before
        // initialEntriesInserted is queried.
        PersistenceManager.setInstance(new AndroidPersistenceManager(this));
        // The hooks run only for a peer that is not yet initialized, in a fixed order: type
        // registry first, then the application peers, the exception peer and finally the built-in
        // token-update peer.
        if (!runtimePeer.isInitialized()) {
            initializeTypeRegistry();
            initializePeers();
            initializeExceptionPeer(runtimePeer);
            initializeTokenUpdatePeer();
        }

        MPMStartResult result = MPMStartResult.SUCCESS;
        String errorMessage = "";
        try {
            runtimePeer.start();

            // insert initial entries only once
            if (!PersistenceManager.getInstance().initialEntriesInserted()) {
                insertInitialEntries();
                PersistenceManager.getInstance().setInitialEntriesInserted(true);
            }

            HelperMethods.showOnUIThread(this, "Successfully started runtime peer!");
        } catch (CommunicationException e) {
            Log.e(TAG, "Error: The service could not be started: " + e.getMessage());
            result = MPMStartResult.COMMUNICATION_EXCEPTION;
            errorMessage = e.getMessage();
            HelperMethods.showOnUIThread(this, "Error occured when starting runtimepeer: " + e.getMessage());
        } catch (AuthenticationException e) {
            Log.e(TAG, "Error: The service could not be started: " + e.getMessage());
            result = MPMStartResult.AUTHENTICATION_EXCEPTION;
            errorMessage = e.getMessage();
            HelperMethods.showOnUIThread(this, "Error occured when starting runtimepeer: " + e.getMessage());
        }

        // Sent for every outcome; on success the message extra is the empty errorMessage.
        Intent intent = new Intent(MPMConstants.MPMSERVICE_ONSTART_RESULT_ACTION);
        intent.putExtra(MPMConstants.MPMSERVICE_ONSTART_RESULT_EXTRA, result);
        intent.putExtra(MPMConstants.MPMSERVICE_ONSTART_MESSAGE_EXTRA, errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        if (result != MPMStartResult.SUCCESS) {
            stopSelf();
            return;
        }

        // Delivers a token update that was flagged in preferences while no runtime was available
        // to receive it.
        if (prefs.getBoolean(MPMConstants.PREF_FCMTOKEN_UPDATED, false)) {
            updateFcmToken(FirebaseInstanceId.getInstance().getToken());
        }

        serviceIsRunning = true;
    }


    /**
     * Api method, this is needed for binding activities.
     */
    public void injectData(String entryType, Serializable data, PeerURI dest) {
        runtimePeer.injectData(entryType, data, dest);
    }

    /**
     * Passes tts and ttl straight through to the runtime peer.
     */
    public void injectData(String entryType, Serializable data, PeerURI dest, long tts, int ttl) {
        runtimePeer.injectData(entryType, data, dest, tts, ttl);
    }

    private void updateFcmToken(final String token) {
        // Addresses the TOKENUPDATEPEER on this device's own host, which the first wiring in
        // initializeTokenUpdatePeer consumes.
        runtimePeer.injectData("tokenupdate", token, new PeerURI(runtimePeer.getHostName(), "TOKENUPDATEPEER"), -1L, -1);
    }

    private void onNetworkAvailable() {
        if (runtimePeer != null) {
            // Runs on its own thread because the broadcast receiver callback runs on the main
            // thread.
            new Thread() {
                @Override
                public void run() {
                    runtimePeer.onNetworkConnectedOrSessionStateChanged(null);
                }
            }.start();
        }
    }

    /**
     * Adds two wirings. The first takes exactly one "tokenupdate" entry, passes it to
     * TokenToUpdateService, and sends one "tokenupdate" entry through an external link. The second
     * takes one "tokenupdate_ack" entry and handles it with TokenAckReceivedService, with no
     * action.
     */
    private void initializeTokenUpdatePeer() {
        IPeer notifPeer = runtimePeer.createPeer("TOKENUPDATEPEER");
        IGuard guardTokenUpdate = new Guard();
        guardTokenUpdate.addLink(LinkOperation.TAKE, EntryCount.exactly(1), "tokenupdate");
        IAction actionTokenUpdate = new Action();
        actionTokenUpdate.addExternalLink(EntryCount.exactly(1), "tokenupdate");
        IService serviceTokenUpdate = new TokenToUpdateService(this);
        notifPeer.addWiring(new Wiring(guardTokenUpdate, serviceTokenUpdate, actionTokenUpdate));

        IGuard guardTokenUpdateAck = new Guard();
        guardTokenUpdateAck.addLink(LinkOperation.TAKE, EntryCount.exactly(1), "tokenupdate_ack");
        IService serviceTokenUpdateAck = new TokenAckReceivedService(this);
        notifPeer.addWiring(new Wiring(guardTokenUpdateAck, serviceTokenUpdateAck, null));
    }


    /**
     * Called first during initialization, before any peer is created.
     */
    protected abstract void initializeTypeRegistry();

    protected abstract void initializePeers();

    protected abstract void initializeExceptionPeer(RuntimePeer runtimePeer);

    /**
     * Called once, after the first successful runtimePeer.start, while the persisted flag is still
     * unset.
     */
    protected abstract void insertInitialEntries();
}
