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

import at.ac.tuwien.mobilepeermodel.communication.AuthenticationException;
import at.ac.tuwien.mobilepeermodel.communication.CommunicationException;
import at.ac.tuwien.mobilepeermodel.entry.EntryCount;
import at.ac.tuwien.mobilepeermodel.entry.EntryFactory;
import at.ac.tuwien.mobilepeermodel.entry.IEntry;
import at.ac.tuwien.mobilepeermodel.entry.IEntryFactory;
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
import at.ac.tuwien.mpmandroidlibrary.mpm.service.TokenAckReceivedService;
import at.ac.tuwien.mpmandroidlibrary.mpm.service.TokenToUpdateService;
import at.ac.tuwien.mpmandroidlibrary.persistence.AndroidPersistenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.Serializable;

/**
 * This service is TO BE EXTENDED BY THE SPECIFIC APPLICATION RUNNING ON MPM
 *
 * AbstractMPMRuntimeService is responsible for managing the life cycle of the runtime peer and
 * for the parameter propagation from/to the runtime to the users of the service, i.e. the UI classes.
 * The extending class only implements the abstract methods which set up the types, peers and initial entries.
 *
 * To start this service, send an intent (explicitly) to the extending/implementing service with the
 * extras "MPMSERVICE_USERNAME_EXTRA" and "MPMSERVICE_PASSWORD_EXTRA".
 *
 * The result of the start is sent as local broadcast with the action "MPMSERVICE_ONSTART_RESULT_ACTION".
 * The class of the extending service can be looked up with getConcreteImplementationClass().
 */
public abstract class AbstractMPMRuntimeService extends Service {
  private static final String TAG = AbstractMPMRuntimeService.class.getCanonicalName();
  private static boolean serviceIsRunning = false;
  private static boolean runtimeInitialized = false;
  private static Thread stopThread;

  private boolean initialEntriesPersisted;

  private IBinder binder;
  private SharedPreferences prefs;
  private Thread runtimeThread;
  private BroadcastReceiver receiver;

  protected RuntimePeer runtimePeer;

  public class RuntimeServiceBinder extends Binder {
    public AbstractMPMRuntimeService getService() {
      return AbstractMPMRuntimeService.this;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    Log.i(TAG, "onBind called in AbstractMPMRuntimeService!");
    parseIntentAndStartRuntime(intent);
    return binder;
  }

  private void setConcreteImplementation(String className) {
    PreferenceManager.getDefaultSharedPreferences(this).edit()
        .putString("CONCRETE_MPMSERVICE_IMPLEMENTATION", className).apply();
  }

  public static Class getConcreteImplementationClass(Context context) {
    String clazz = PreferenceManager.getDefaultSharedPreferences(context)
        .getString("CONCRETE_MPMSERVICE_IMPLEMENTATION", "");
    try {
      return Class.forName(clazz);
    } catch (ClassNotFoundException e) {
      Log.i(TAG, "Warning: The CONCRETE_MPMSERVICE_IMPLEMENTATION class was not found in the Preferences. They might have been deleted by the user or a tool!");
      return null;
    }
  }

  private class RuntimeReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
          Log.i(TAG, "INFO: Network is available!");
          onNetworkAvailable();
        }
      }
      if(intent.getAction().equals("PREF_FCMTOKEN_UPDATED") && runtimePeer != null) {
        updateFcmToken(FirebaseInstanceId.getInstance().getToken());
      }
    }
  }

  @Override
  public void onCreate() {
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    binder = new RuntimeServiceBinder();
    receiver = new RuntimeReceiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    filter.addAction("PREF_FCMTOKEN_UPDATED");

    registerReceiver(receiver, filter);
    setConcreteImplementation(this.getClass().getName());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.i(TAG, "onStartCommand called in AbstractMPMRuntimeService!");
    parseIntentAndStartRuntime(intent);
    return Service.START_STICKY;
  }

  private void parseIntentAndStartRuntime(Intent intent) {
    if(intent != null) {
      String username = intent.getStringExtra("MPMSERVICE_USERNAME_EXTRA");
      String password = intent.getStringExtra("MPMSERVICE_PASSWORD_EXTRA");
      if(serviceIsRunning && (username != null || password != null)) {
        Intent localIntent = new Intent("MPMSERVICE_ONSTART_RESULT_ACTION")
            .putExtra("MPMSERVICE_ONSTART_RESULT_EXTRA", MPMStartResult.RUNTIME_EXCEPTION)
            .putExtra("MPMSERVICE_ONSTART_MESSAGE_EXTRA", "You cannot specify a new username or password, if the service is actually running - stop the service first!!");
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
      } else if(!serviceIsRunning && username != null && password != null) {
        prefs.edit()
            .putString("MPMSERVICE_CURRENT_USERNAME", username)
            .putString("MPMSERVICE_CURRENT_PASSWORD", password).apply();
        if(FirebaseInstanceId.getInstance().getToken() != null) {
          prefs.edit().putBoolean("PREF_FCMTOKEN_UPDATED", true).apply();
        }
        RuntimePeer.resetInstance();
        runtimeInitialized = false;
      }
    }

    this.runtimeThread  = new Thread() {
      @Override
      public void run() { startRuntime(); }
    };
    runtimeThread.start();
  }

  @Override
  public void onDestroy() {
    Log.i(TAG, "on destroy runtime service!");
    unregisterReceiver(receiver);

    // cleared here, so that a start right after this is not skipped; that start waits for the stop
    serviceIsRunning = false;
    stopThread = new Thread(new Runnable() {
      public void run() {
        if(runtimePeer != null) {
          runtimePeer.stop();
        }
      }
    });
    stopThread.start();
  }

  private synchronized void startRuntime() {
    try {
      // the runtime peer of a service destroyed before is stopped first
      if(stopThread != null) {
        stopThread.join();
      }
    } catch (InterruptedException e) {
      Log.e(TAG, "Interrupted while waiting for the runtime peer to stop!");
    }

    // Do not start the runtime twice or if there is no username or password.
    if(serviceIsRunning) {
      Log.i(TAG, "The RuntimeService is already running - do not start it again!");
      return;
    }

    String hostName = this.prefs.getString("MPMSERVICE_CURRENT_USERNAME", null);
    String password = this.prefs.getString("MPMSERVICE_CURRENT_PASSWORD", null);
    if(hostName == null || password == null) {
      Intent localIntent = new Intent("MPMSERVICE_ONSTART_RESULT_ACTION")
          .putExtra("MPMSERVICE_ONSTART_RESULT_EXTRA", MPMStartResult.RUNTIME_EXCEPTION)
          .putExtra("MPMSERVICE_ONSTART_MESSAGE_EXTRA", "No hostname or no password specified!");
      LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
      stopSelf();
      return;
    }

//Set HostName and Password according to entered Login Information
    runtimePeer = RuntimePeer.getInstance();

    runtimePeer.setHostName(hostName);
    runtimePeer.setPassword(password);

    PersistenceManager.setInstance(new AndroidPersistenceManager(this));

    //initialize types and peers just once, unless new login information was given or the process was restarted
    if(! runtimeInitialized) {
      initializeTypeRegistry();
      initializePeers();
      initializeExceptionPeer(runtimePeer);
      initializeTokenUpdatePeer();
      runtimeInitialized = true;
    }

    // start the runtime and insert the initial entries if this has not been done yet
    MPMStartResult result = MPMStartResult.SUCCESS;
    String errorMessage = "";
    try {
      runtimePeer.start();
      if(!PersistenceManager.getInstance().initialEntriesInserted()) {
        PersistenceManager.getInstance().removeAll(); // delete everything to start from scratch
        insertInitialEntries();
        PersistenceManager.getInstance().setInitialEntriesInserted(true);
      }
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

    Intent localIntent = new Intent("MPMSERVICE_ONSTART_RESULT_ACTION")
        .putExtra("MPMSERVICE_ONSTART_RESULT_EXTRA", result)
        .putExtra("MPMSERVICE_ONSTART_MESSAGE_EXTRA", errorMessage);
    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

    if(result != MPMStartResult.SUCCESS) {
      stopSelf();
      return;
    }

    // send a token update if a FCM token update is pending
    if(prefs.getBoolean("PREF_FCMTOKEN_UPDATED", false)) {
      updateFcmToken(FirebaseInstanceId.getInstance().getToken());
    }

    serviceIsRunning = true; // from this point on, do not start the runtime again
  }

  /**
   * Inject data into the given peer
   */
  public void injectData(String entryType, Serializable data, PeerURI dest) {
    runtimePeer.injectData(entryType, data, dest);
  }

  /**
   * Inject data into the given peer with the given tts and ttl
   */
  public void injectData(String entryType, Serializable data, PeerURI dest, long tts, int ttl) {
    runtimePeer.injectData(entryType, data, dest, tts, ttl);
  }

  /**
   * Injects a new token update for the user of the current token into the runtime TokenUpdatePeer
   */
  private void updateFcmToken(String token) {
    runtimePeer.injectData("tokenupdate", token, new PeerURI(runtimePeer.getHostName(), "TOKENUPDATEPEER"));
  }

  /**
   * Inform the runtime about an active online connection.
   */
  private void onNetworkAvailable() {
    if(runtimePeer != null) {
      new Thread() {
        @Override
        public void run() { runtimePeer.onNetworkConnectedOrSessionStateChanged(null); }
      }.start();
    }
  }


  /**
   * to be implemented by the concrete implementation of the abstract RuntimeService:
   * register here all the types which the application is using
   */
  protected abstract void initializeTypeRegistry();

  /**
   * to be implemented by the concrete implementation of the abstract RuntimeService:
   * only create the Peers in the required scopes and attach the wirings to them
   */
  protected abstract void initializePeers();

  /**
   * to be overridden (optionally!) by the concrete implementation of the abstract RuntimeService:
   * set up an application-specific exception peer for the runtime peer
   */
  protected void initializeExceptionPeer(RuntimePeer runtimePeer) { }

  /**
   * to be implemented by the concrete implementation of the abstract RuntimeService:
   * insert here all the entries which are needed when the system starts (e.g. config
   * entries, etc.)
   */
  protected abstract void insertInitialEntries();

  /**
   * inserts an entry into the PIC of the local peer with the given name and persists it
   */
  protected void insertInitialEntry(String peerName, String type, Serializable data) {
    insertInitialEntry(peerName, type, data, -1, -1);
  }

  /**
   * inserts an entry with the given tts and ttl into the PIC of the local peer with the given
   * name and persists it
   */
  protected void insertInitialEntry(String peerName, String type, Serializable data, long tts, long ttl) {
    for(IPeer peer : runtimePeer.getPeers()) {
      if(peer.getPeerURI().getPeerName().equals(peerName)) {
        IEntryFactory entryFactory = EntryFactory.getInstance(runtimePeer, peer);
        IEntry entry = entryFactory.create(type);
        entry.setData(data);
        entry.setTts(tts);
        entry.setTtl(ttl);
        peer.getPIC().write(entry);
        PersistenceManager.getInstance().persist(entry, peer.getPIC(), 0);
        return;
      }
    }
    Log.e(TAG, "Error: could not insert initial entry with type: '" + type + "'. Did you forget to add the peer to the list of local peers");
  }

  /**
   * initialize the token update peer - this Peer is responsible for handling the update of
   * the FCM tokens
   */
  private void initializeTokenUpdatePeer() {
    // Configure the Token-update Peer with the services
    IPeer notifPeer = runtimePeer.createPeer("TOKENUPDATEPEER");

    // on TokenUpdate send a message to the server
    IGuard tokenToUpdateGuard = new Guard();
    tokenToUpdateGuard.addLink(LinkOperation.TAKE, EntryCount.exactly(1), "tokenupdate");
    IAction tokenToUpdateAction = new Action();
    tokenToUpdateAction.addExternalLink(EntryCount.exactly(1), "tokenupdate");
    IService tokenToUpdateService = new TokenToUpdateService(this);
    notifPeer.addWiring(new Wiring(tokenToUpdateGuard, tokenToUpdateService, tokenToUpdateAction));

    // on TokenUpdateAck consume the message from the server
    IGuard tokenAckGuard = new Guard();
    tokenAckGuard.addLink(LinkOperation.TAKE, EntryCount.exactly(1), "tokenupdate_ack");
    IService tokenAckService = new TokenAckReceivedService(this);
    notifPeer.addWiring(new Wiring(tokenAckGuard, tokenAckService, null));
  }

}
