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

import at.ac.tuwien.mobilepeermodel.GeneralProperties;
import at.ac.tuwien.mobilepeermodel.communication.AuthenticationException;
import at.ac.tuwien.mobilepeermodel.communication.CommunicationException;
import at.ac.tuwien.mobilepeermodel.entry.EntryCount;
import at.ac.tuwien.mobilepeermodel.peer.IPeer;
import at.ac.tuwien.mobilepeermodel.peer.IRuntimePeer;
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
import at.ac.tuwien.mpmandroidlibrary.mpm.service.TokenAckReceivedService;
import at.ac.tuwien.mpmandroidlibrary.mpm.service.TokenToUpdateService;
import at.ac.tuwien.mpmandroidlibrary.persistence.AndroidPersistenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.Serializable;

/**
 * This is the superclass of the Service which is started by the client.
 * This service takes care about the beginning of the peer lifecycle and also about the handling of
 * client requests, e.g. injecting data into the runtime peer.
 */
public abstract class MPMRuntimeService extends Service {
    private final static String TAG = MPMRuntimeService.class.getCanonicalName();

    protected IRuntimePeer runtimePeer;
    private SharedPreferences prefs;
    private IBinder binder;
    private Thread runtimeThread;
    private static boolean peersAdded = false;
    private static boolean serviceIsRunning = false;
    private static Thread stopThread;
    private BroadcastReceiver receiver;

    /**
     * The binder of the runtime service. After the binder is returned, the Service can be controlled
     * with the methods in this class.
     */
    public class RuntimeServiceBinder extends Binder {
        public MPMRuntimeService getService() {
            return MPMRuntimeService.this;
        }
    }

    /**
     * Bind to the runtime - this method returns immediately after starting the RuntimeService if it
     * isn't already running. This means the RuntimeService does not have to be bound, to run.
     *
     * @param intent the intent used to bind - mandatory data (see constants)
     *               are the username and the password to set - if the service is not already started
     * @return the binder of this service
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind called in MPMRuntimeService!");
        parseIntentAndStartRuntime(intent);
        return binder;
    }

    /**
     * Stores the name of the class of the concrete service implementation in the preferences.
     * This can be used to get the class object again, without having the explicit name of the class (which the
     * user extends from MPMRuntimeService).
     *
     * @param className the binary name of the class which will be set as implementation for the concrete MPMRuntimeService
     */
    private void setConcreteImplementation(String className) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(MPMConstants.CONCRETE_MPMSERVICE_IMPLEMENTATION, className).apply();
    }

    /**
     * Returns the class object of the class, which extends MPMRuntimeService,
     * i.e. the class which contains the callback used to send data.
     * If the user removed the name information of the class, null is returned (and a message is logged).
     *
     * @param context application Context which is used to access the SharedPreferences
     * @return the class object of the concrete implementation of the MPMRuntimeService or null, if this cannot be returned.
     */
    public static Class getConcreteImplementationClass(Context context) {
        String clazz = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(MPMConstants.CONCRETE_MPMSERVICE_IMPLEMENTATION, "");
        try {
            return Class.forName(clazz);
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "Warning: The CONCRETE_MPMSERVICE_IMPLEMENTATION class was not found in " +
                    "the Preferences. They might have been deleted by the user or a tool!");
            return null;
        }
    }

    /**
     * Internal {@link BroadcastReceiver} which is used to listen for internet connectivity
     * changes and FCM token updates.
     */
    private class RuntimeReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connMgr = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    // Now wifi or mobile connection is available!
                    Log.i(TAG, "INFO: Network is available!");

                    onNetworkAvailable();
                }
            }

            if(intent.getAction().equals(MPMConstants.PREF_FCMTOKEN_UPDATED)){
                //if the FCM Token was updated, we trigger the token update process
                updateFcmToken(FirebaseInstanceId.getInstance().getToken());
            }
        }
    }

    /**
     * Methods that registers a new BroadcastReceiver to listen for
     * connectivity change and fcm token update.
     */
    @Override
    public void onCreate() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        binder = new RuntimeServiceBinder();
        receiver = new RuntimeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(MPMConstants.PREF_FCMTOKEN_UPDATED);
        registerReceiver(receiver, filter);

        //Set and initialize the AndroidPersistenceManager java object
        if (GeneralProperties.getPersistenceManagerClassName().isEmpty()) {
            PersistenceManager.setInstance(new AndroidPersistenceManager(this));
        }

        //set the concrete implementation class name in the preferences
        setConcreteImplementation(this.getClass().getName());
    }

    /**
     * This method is called when the service is started with Context.startService().
     *
     * @param intent the intent used to start - mandatory data are the username and the password to set
     *               - if the service is not already started
     * @return return Service.START_STICKY if the service runs in background and therefore should
     * be restarted after system kills it and Service.START_NOT_STICKY else.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand called in MPMRuntimeService!");
        parseIntentAndStartRuntime(intent);

        // a sticky restart delivers a null intent
        boolean startSticky = intent == null
                || intent.getBooleanExtra(MPMConstants.MPMSERVICE_START_STICKY_EXTRA, true);
        if (startSticky) {
            return START_STICKY;
        } else {
            return START_NOT_STICKY;
        }
    }

    private void parseIntentAndStartRuntime(Intent intent) {
        // check if the mandatory data was passed to the intent - only if the service is not running
        // (the user cannot specify any new account data if it is running - it has to be stopped first!
        if (intent != null) {
            String username = intent.getStringExtra(MPMConstants.MPMSERVICE_USERNAME_EXTRA);
            String password = intent.getStringExtra(MPMConstants.MPMSERVICE_PASSWORD_EXTRA);

            //if the user has specified some data to the intent but the service is already running
            if (serviceIsRunning && (username != null || password != null)) {
                //if user tries to change username or password, but that doesn't work because of
                //the service is already running
                Intent localIntent = new Intent(MPMConstants.MPMSERVICE_ONSTART_RESULT_ACTION)
                        .putExtra(MPMConstants.MPMSERVICE_ONSTART_RESULT_EXTRA, MPMStartResult.RUNTIME_EXCEPTION)
                        .putExtra(MPMConstants.MPMSERVICE_ONSTART_MESSAGE_EXTRA, "You cannot specify a " +
                                "new username or password, if the service is actually running - stop the service first!!");
                LocalBroadcastManager.getInstance(this)
                        .sendBroadcast(localIntent);
            } else if (!serviceIsRunning && username != null && password != null) {
                //if all mandatory data to start was passed and the service was not started before
                prefs.edit().putString(MPMConstants.MPMSERVICE_CURRENT_USERNAME, username)
                        .putString(MPMConstants.MPMSERVICE_CURRENT_PASSWORD, password).apply();

                if (GeneralProperties.getSendNotifications() && GeneralProperties.getUseFCMNotifications()
                        && FirebaseInstanceId.getInstance().getToken() != null) {
                    //Only if notifications should be sent and a token exists, a token update
                    //has to be performed.
                    prefs.edit().putBoolean(MPMConstants.PREF_FCMTOKEN_UPDATED, true).apply();
                }

                //a new username and a new password is supplied -
                //therefore it is possible to destroy the old RuntimePeer object
                RuntimePeer.resetInstance();
                peersAdded = false;
            }
        }

        //Runtime Peer has to be here for use in this class!
        runtimePeer = RuntimePeer.getInstance();

        if (serviceIsRunning) {
            Log.i(TAG, "The RuntimeService is already running - do not start it again!");
        } else {
            //The service is not running and has to be started -> start it in own thread
            runtimeThread = new Thread() {
                public void run() {
                    startRuntime();
                }
            };
            runtimeThread.start();
        }
    }

    /**
     * This method stops the runtime peer. It is called when the Service is stopped.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "on destroy runtime service!");
        unregisterReceiver(receiver);

        // cleared here, so that a start right after this is not skipped; that start waits for the stop
        serviceIsRunning = false;
        stopThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (runtimePeer != null) {
                    runtimePeer.stop();
                }
            }
        });
        stopThread.start();
    }

    /**
     * This method initializes and starts the runtime. If the service is already started, it is not
     * started again. The following steps are performed:
     * - The username and password to use for authentication with the server is updated
     * - The peers are added and wired, if not yet done
     * - The runtime peer is started
     * - If a token update is pending, the current token is sent to the server
     * - Networking errors are catched and messages are generated from them
     * - A broadcast is generated with the result of the starting of the service
     * -> This broadcast contains the messages from the networking error processing
     */
    private synchronized void startRuntime() {
        try {
            // the runtime peer of a service destroyed before is stopped first
            if (stopThread != null) {
                stopThread.join();
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "Interrupted while waiting for the runtime peer to stop!");
        }

        if (serviceIsRunning) {
            Log.i(TAG, "The RuntimeService is already running - do not start it again!");
            return;
        }

        // check if the last used username and password are set
        String hostName = prefs.getString(MPMConstants.MPMSERVICE_CURRENT_USERNAME, null);
        String password = prefs.getString(MPMConstants.MPMSERVICE_CURRENT_PASSWORD, null);

        if (hostName != null && password != null) {
            //initialize runtime peer (with auth data)
            runtimePeer.setHostName(hostName);
            runtimePeer.setPassword(password);

            if (!peersAdded) {
                //initialize the data type registry
                initializeTypeRegistry();

                //initialize peers and wire them - only if peers weren't yet added
                initializePeers();

                //put initial entries in database if necessary
                insertInitialEntries();

                //initialize exception peer
                initializeExceptionPeer();

                //initialize token update peer - only if notifications are activated!
                initializeTokenUpdatePeer();

                //mark that all peers were added
                peersAdded = true;
            }

            //start - try to connect to the server and login
            MPMStartResult result = MPMStartResult.SUCCESS;
            String errorMessage = "";
            try {
                runtimePeer.start();
                Log.i(TAG, "Successfully started runtime peer!");
            } catch (CommunicationException e) {
                Log.e(TAG, "Error: The service could not be started: " + e.getMessage());
                result = MPMStartResult.COMMUNICATION_EXCEPTION;
                errorMessage = e.getMessage();
            } catch (AuthenticationException e) {
                Log.e(TAG, "Error: The service could not be started: " + e.getMessage());
                result = MPMStartResult.AUTHENTICATION_EXCEPTION;
                errorMessage = e.getMessage();
            }

            //build the success or failure Intent
            Intent localIntent = new Intent(MPMConstants.MPMSERVICE_ONSTART_RESULT_ACTION)
                    .putExtra(MPMConstants.MPMSERVICE_ONSTART_RESULT_EXTRA, result)
                    .putExtra(MPMConstants.MPMSERVICE_ONSTART_MESSAGE_EXTRA, errorMessage);
            LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

            if (result != MPMStartResult.SUCCESS) {
                stopSelf();
            } else {
                if (prefs.getBoolean(MPMConstants.PREF_FCMTOKEN_UPDATED, false)) {
                    // send the current token to the server
                    updateFcmToken(FirebaseInstanceId.getInstance().getToken());
                }

                serviceIsRunning = true;
            }
        } else {
            Intent localIntent = new Intent(MPMConstants.MPMSERVICE_ONSTART_RESULT_ACTION)
                    .putExtra(MPMConstants.MPMSERVICE_ONSTART_RESULT_EXTRA, MPMStartResult.RUNTIME_EXCEPTION)
                    .putExtra(MPMConstants.MPMSERVICE_ONSTART_MESSAGE_EXTRA, "No hostname or no password specified!");
            LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
            stopSelf();
        }
    }

    /**
     * Injects data into the local environment.
     *
     * @param entryType Name of the entry type associated with the input data.
     * @param data Input data object.
     * @param dest Destination peer of the data to inject
     */
    public void injectData(String entryType, Serializable data, PeerURI dest) {
        runtimePeer.injectData(entryType, data, dest);
    }

    /**
     * Injects data into the local environment.
     *
     * @param entryType Name of the entry type associated with the input data
     * @param data Input data object
     * @param dest Destination peer of the data to inject
     * @param tts Additional info how long to keep the entry
     * @param ttl Additional info how long to keep the peer alive
     */
    public void injectData(String entryType, Serializable data, PeerURI dest, long tts, int ttl) {
        runtimePeer.injectData(entryType, data, dest, tts, ttl);
    }

    /**
     * Updates the FCM Token which is used to back push notifications to this user.
     * @param token the new token which should be set. Can also be the old token.
     */
    private void updateFcmToken(String token){
        //Only do a token update if notifications should be send!
        if (GeneralProperties.getSendNotifications() && GeneralProperties.getUseFCMNotifications()){
            //inject the new token with TOKENUPDATE Operation
            runtimePeer.injectData("tokenupdate", token,
                    new PeerURI(runtimePeer.getHostName(), "TOKENUPDATEPEER"));
        }
    }

    /**
     * This method is called if the internet connection was established and available after a period of no-access.
     */
    private void onNetworkAvailable() {
        //if an initialization of the peer already took place
        if (runtimePeer != null) {
            //trigger peer to retry sending messages
            new Thread() {
                public void run() {
                    runtimePeer.onNetworkConnectedOrSessionStateChanged(null);
                }
            }.start();
        }
    }

    /**
     * Adds and configures the peer and its wiring, which takes care about
     * updating the FCM Token which is used to back push notifications to this user.
     * This is only done, if GeneralProperties.getSendNotifications() and
     * GeneralProperties.getUseFCMNotifications() are true.
     */
    private void initializeTokenUpdatePeer(){
        if (GeneralProperties.getSendNotifications() && GeneralProperties.getUseFCMNotifications()) {
            IPeer notifPeer = runtimePeer.createPeer("TOKENUPDATEPEER");
            //add wiring which take care about the token update if it is generated by the service
            //the service sends the current token to the server
            IGuard tokenToUpdateGuard = new Guard();
            tokenToUpdateGuard.addLink(LinkOperation.TAKE, EntryCount.exactly(1), "tokenupdate");
            IAction tokenToUpdateAction = new Action();
            tokenToUpdateAction.addExternalLink(EntryCount.exactly(1), "tokenupdate");
            IService tokenToUpdateService = new TokenToUpdateService(this);
            notifPeer.addWiring(new Wiring(tokenToUpdateGuard, tokenToUpdateService, tokenToUpdateAction));
            //add wiring which take care about the confirmation of the token update at the server
            IGuard tokenAckGuard = new Guard();
            tokenAckGuard.addLink(LinkOperation.TAKE, EntryCount.exactly(1), "tokenupdate_ack");
            IService tokenAckService = new TokenAckReceivedService(this);
            notifPeer.addWiring(new Wiring(tokenAckGuard, tokenAckService, null));
        }
    }

    /**
     * Initializes the peer exception handler if necessary.
     */
    protected void initializeExceptionPeer(){
        //Nothing is to do here
    }

    /**
     * Initialize the peers and wire all peers with guards, actions and services.
     * The Exception Handler must be added in this method too!
     */
    protected abstract void initializePeers();

    /**
     * Inserts the initial entries into the persistence if necessary.
     */
    protected abstract void insertInitialEntries();

    /**
     * Registers all data types for the peers.
     */
    protected abstract void initializeTypeRegistry();
}
