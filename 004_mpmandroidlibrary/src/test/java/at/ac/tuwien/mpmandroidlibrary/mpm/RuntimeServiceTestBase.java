/*
 * Gives each test a fresh Server singleton with alice registered and a reset RuntimePeer, collects
 * the start-result broadcasts in a list, and tracks every service made with create so it is
 * destroyed afterwards. Services report start results from another thread, so awaitResult first
 * polls the list, then synchronizes on the service, then drains the main looper. destroy joins the
 * threads that appear during onDestroy, so one test's stop work does not run into the next test's
 * setup.
 */
package at.ac.tuwien.mpmandroidlibrary.mpm;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import at.ac.tuwien.mobilepeermodel.communication.Server;
import at.ac.tuwien.mobilepeermodel.peer.RuntimePeer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's and the server's part for the service tests: a fresh server with the account
 * alice/secret, the start results the services broadcast, and services destroyed after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RuntimeServiceTestBase {
    /**
     * The account registered in setup; passing these to credentials gives a successful start.
     */
    static final String USER = "alice";
    static final String PASSWORD = "secret";

    Application app;
    Server server;
    /**
     * Results in arrival order; awaitResult removes from the front, so a test must await each
     * result it causes, or a later await reads an old one.
     */
    private final List<Intent> results = new ArrayList<>();
    /**
     * Controllers of services made through create; destroy removes each one, which lets the After
     * loop end.
     */
    private final List<ServiceController<?>> running = new ArrayList<>();
    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            results.add(intent);
        }
    };

    @Before
    public void setUpServerAndRuntime() {
        app = RuntimeEnvironment.getApplication();
        // Reset before getInstance, so no account or delivered entry carries over from an earlier
        // test.
        Server.resetInstance();
        server = Server.getInstance();
        server.register(USER, PASSWORD);
        // The runtime peer singleton is reset too, otherwise its peers and initialized state would
        // carry over.
        RuntimePeer.resetInstance();
        LocalBroadcastManager.getInstance(app).registerReceiver(resultReceiver,
                new IntentFilter(MPMConstants.MPMSERVICE_ONSTART_RESULT_ACTION));
    }

    @After
    public void destroyServices() throws InterruptedException {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(resultReceiver);
        // Each destroy removes the controller from running, so the list shrinks to empty; a
        // for-each over running would fail on that removal.
        while (!running.isEmpty()) {
            destroy(running.get(0));
        }
    }

    Intent credentials(Class<?> serviceClass, String user, String password) {
        return new Intent(app, serviceClass)
                .putExtra(MPMConstants.MPMSERVICE_USERNAME_EXTRA, user)
                .putExtra(MPMConstants.MPMSERVICE_PASSWORD_EXTRA, password);
    }

    /** Creates the service; it is destroyed after the test. */
    <T extends Service> T create(Class<T> serviceClass) {
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        running.add(controller);
        return controller.get();
    }

    /** Destroys the service and waits for the threads its onDestroy starts. */
    void destroy(Service service) throws InterruptedException {
        // Iterates a copy because destroy(controller) removes from running; a service not made
        // through create matches nothing and is left alone.
        for (ServiceController<?> controller : new ArrayList<>(running)) {
            if (controller.get() == service) {
                destroy(controller);
            }
        }
    }

    private void destroy(ServiceController<?> controller) throws InterruptedException {
        running.remove(controller);
        // Snapshot of the live threads, so the threads started by onDestroy are those not in it.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        controller.destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                // Waits up to 5 seconds per new thread; a thread still running after that is left
                // alone and the test goes on.
                thread.join(5000);
            }
        }
        idle();
    }

    /** Waits for the start result the service broadcasts from its runtime thread. */
    Intent awaitResult(Service service, MPMStartResult expected) throws InterruptedException {
        awaitTrue(() -> !results.isEmpty());
        synchronized (service) {
            // startRuntime holds the service's lock until it is done
        }
        // Runs main-looper work posted during the start, such as the toast.
        idle();
        // Takes the oldest result; a mismatch fails with the expected and actual MPMStartResult.
        Intent result = results.remove(0);
        assertEquals(expected, result.getSerializableExtra(MPMConstants.MPMSERVICE_ONSTART_RESULT_EXTRA));
        return result;
    }

    static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of a 10 ms sleep plus a looper idle, about 10 seconds, then a final
        // assert makes a timeout fail.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static void idle() {
        // Runs everything queued on Robolectric's main looper, such as posted Runnables.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
