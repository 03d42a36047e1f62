/*
 * Drives GreeterRuntimeService through one scripted session and prints what happens at each step,
 * with the in-process Server singleton as the other side. main runs the class through JUnitCore so
 * Robolectric sets up the Android environment, then prints failure traces and exits with 0 or 1.
 * run starts the service as alice and waits for the start result, binds and injects a greeting,
 * refreshes the FCM token and delivers the server's acknowledgement, handles a push and destroys
 * the service. After most steps it prints what the server delivered to the peer in question.
 */
package at.ac.tuwien.mpmexample;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import at.ac.tuwien.mobilepeermodel.GeneralProperties;
import at.ac.tuwien.mobilepeermodel.communication.Server;
import at.ac.tuwien.mobilepeermodel.entry.Entry;
import at.ac.tuwien.mobilepeermodel.entry.IEntry;
import at.ac.tuwien.mobilepeermodel.peer.PeerURI;
import at.ac.tuwien.mpmandroidlibrary.mpm.MPMConstants;
import at.ac.tuwien.mpmandroidlibrary.mpm.MPMRuntimeService;
import at.ac.tuwien.mpmandroidlibrary.service.MPMFirebaseInstanceIDService;
import at.ac.tuwien.mpmandroidlibrary.service.MPMFirebaseMessagingService;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example app under Robolectric, doing the host's part (starting, binding, the system's
 * FCM calls) and the server's part (the account, reading what arrived, replying), and prints each
 * step's result. Start it with: mvn -q -Prun-example -pl example -am package
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExampleRun {
    /**
     * Filled by the receiver registered in run; awaitStartResult takes results from the front.
     */
    private final List<Intent> startResults = new ArrayList<>();

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleRun.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit status is 0 only when every test passed, so a build script can check the run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Server server = Server.getInstance();
        // Registers alice so the start below authenticates.
        server.register("alice", "secret");
        // Registered before the start, so the result broadcast from the runtime thread is not
        // missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                startResults.add(intent);
            }
        }, new IntentFilter(MPMConstants.MPMSERVICE_ONSTART_RESULT_ACTION));

        Intent start = new Intent(app, GreeterRuntimeService.class)
                .putExtra(MPMConstants.MPMSERVICE_USERNAME_EXTRA, "alice")
                .putExtra(MPMConstants.MPMSERVICE_PASSWORD_EXTRA, "secret");
        ServiceController<GreeterRuntimeService> controller =
                Robolectric.buildService(GreeterRuntimeService.class, start).create().startCommand(0, 1);
        Intent result = awaitStartResult();
        System.out.println("1. start as alice: " + result.getSerializableExtra(MPMConstants.MPMSERVICE_ONSTART_RESULT_EXTRA));
        // The service injects an initial greeting at start, so a reply for bob can be listed
        // already.
        printDelivered("   the initial entry's reply reached bob", GreeterRuntimeService.BOB_INBOX);

        // Binding with the same intent gives access to the service object through its binder, for
        // direct calls.
        MPMRuntimeService service = ((MPMRuntimeService.RuntimeServiceBinder) controller.get().onBind(start)).getService();
        // Sent to alice's GREETERPEER, where the wiring turns it into a reply for bob.
        service.injectData("greeting", "how are you?", new PeerURI("alice", GreeterRuntimeService.GREETER_PEER));
        printDelivered("2. bound and injected a greeting; now at bob", GreeterRuntimeService.BOB_INBOX);

        PeerURI notifier = GeneralProperties.getNotifierPeerURI();
        Robolectric.buildService(MPMFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        // Runs the work the refresh posted to the main looper before the notifier peer is printed.
        shadowOf(Looper.getMainLooper()).idle();
        printDelivered("3. FCM token refreshed; tokens at the notifier peer " + notifier, notifier);
        Entry ack = new Entry("tokenupdate_ack");
        // Addressed to alice's TOKENUPDATEPEER; the service tests expect the pending flag to read
        // false after this.
        ack.setDest(new PeerURI("alice", "TOKENUPDATEPEER"));
        server.deliver(ack);
        System.out.println("   the server acknowledged; token update pending: "
                + PreferenceManager.getDefaultSharedPreferences(app).getBoolean(MPMConstants.PREF_FCMTOKEN_UPDATED, false));

        Bundle push = new Bundle();
        push.putString("from", "mpmserver");
        // A push from mpmserver starts the stored service class; Robolectric records the start
        // instead of running the service.
        Robolectric.buildService(MPMFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("4. a push arrived; started " + started.getComponent().getClassName() + ", sticky: "
                + started.getBooleanExtra(MPMConstants.MPMSERVICE_START_STICKY_EXTRA, true));

        controller.destroy();
        System.out.println("5. service stopped");
    }

    private Intent awaitStartResult() throws InterruptedException {
        // Up to 1000 polls of 10 ms, each with a looper idle; if nothing arrives, remove(0) throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < 1000 && startResults.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return startResults.remove(0);
    }

    private static void printDelivered(String what, PeerURI peer) {
        System.out.print(what + ":");
        for (IEntry entry : Server.getInstance().getDelivered(peer)) {
            // Prints the entries in delivery order, each as [type: data].
            System.out.print(" [" + entry.getType() + ": " + entry.getData() + "]");
        }
        System.out.println();
    }
}
