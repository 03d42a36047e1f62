/*
 * Exercises MPMRuntimeService through TestRuntimeService on the fake server from
 * RuntimeServiceTestBase. The tests cover starts with and without credentials, failed starts
 * followed by a good one, binding and injecting, entries held while the server is unreachable, FCM
 * token refresh and acknowledgement, push-triggered starts, and stop and restart. Results are read
 * from three places: the start-result broadcast through awaitResult, the peers of the runtime peer
 * singleton, and the entries the server delivered to a peer URI. The helpers turn these into plain
 * lists, so each assertion compares a whole sequence and also checks order and that nothing extra
 * arrived.
 */
package at.ac.tuwien.mpmandroidlibrary.mpm;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import at.ac.tuwien.mobilepeermodel.GeneralProperties;
import at.ac.tuwien.mobilepeermodel.entry.Entry;
import at.ac.tuwien.mobilepeermodel.entry.IEntry;
import at.ac.tuwien.mobilepeermodel.peer.IPeer;
import at.ac.tuwien.mobilepeermodel.peer.PeerURI;
import at.ac.tuwien.mobilepeermodel.peer.RuntimePeer;
import at.ac.tuwien.mpmandroidlibrary.service.MPMFirebaseInstanceIDService;
import at.ac.tuwien.mpmandroidlibrary.service.MPMFirebaseMessagingService;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MPMRuntimeServiceTest extends RuntimeServiceTestBase {
    /**
     * ECHO on alice's host: a ping injected here is taken by the wiring, which writes a pong for
     * BOB_INBOX.
     */
    private static final PeerURI ECHO = new PeerURI(USER, "ECHO");

    /**
     * Starts as alice and blocks until the start result arrives; awaitResult fails the test on
     * anything but SUCCESS.
     */
    private TestRuntimeService startAsAlice() throws InterruptedException {
        TestRuntimeService service = create(TestRuntimeService.class);
        service.onStartCommand(credentials(TestRuntimeService.class, USER, PASSWORD), 0, 1);
        awaitResult(service, MPMStartResult.SUCCESS);
        return service;
    }

    /**
     * Data of every entry the server delivered to the peer, in delivery order; an empty list means
     * nothing arrived.
     */
    private List<Object> dataAt(PeerURI peer) {
        List<Object> data = new ArrayList<>();
        for (IEntry entry : server.getDelivered(peer)) {
            data.add(entry.getData());
        }
        return data;
    }

    /**
     * Peer names in the singleton's order, e.g. [ECHO, TOKENUPDATEPEER] after a start with
     * notifications on.
     */
    private static List<String> peerNames() {
        List<String> names = new ArrayList<>();
        for (IPeer peer : RuntimePeer.getInstance().getPeers()) {
            names.add(peer.getPeerURI().getPeerName());
        }
        return names;
    }

    /**
     * Reads the token flag from default shared preferences, with false when it is absent; the
     * tests treat true as a token sent but not yet acknowledged.
     */
    private boolean tokenUpdatePending() {
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean(MPMConstants.PREF_FCMTOKEN_UPDATED, false);
    }

    @Test
    public void startWithCredentialsStoresThemSetsUpPeersStartsTheRuntimeAndSendsTheToken() throws Exception {
        TestRuntimeService service = create(TestRuntimeService.class);
        // The return value is kept to check that a start without the sticky extra is sticky.
        int sticky = service.onStartCommand(credentials(TestRuntimeService.class, USER, PASSWORD), 0, 1);
        awaitResult(service, MPMStartResult.SUCCESS);

        assertEquals(Service.START_STICKY, sticky);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(USER, prefs.getString(MPMConstants.MPMSERVICE_CURRENT_USERNAME, null));
        assertEquals(PASSWORD, prefs.getString(MPMConstants.MPMSERVICE_CURRENT_PASSWORD, null));
        assertEquals(TestRuntimeService.class.getName(),
                prefs.getString(MPMConstants.CONCRETE_MPMSERVICE_IMPLEMENTATION, null));
        assertTrue(RuntimePeer.getInstance().isInitialized());
        // ECHO from TestRuntimeService comes first; TOKENUPDATEPEER is missing when notifications
        // are off, as a later test shows.
        assertEquals(List.of("ECHO", "TOKENUPDATEPEER"), peerNames());
        // a token exists, so the start flags a token update and sends the token
        assertEquals(List.of(FirebaseInstanceId.getInstance().getToken()),
                dataAt(GeneralProperties.getNotifierPeerURI()));
    }

    @Test
    public void startWithoutCredentialsReportsARuntimeExceptionAndStops() throws Exception {
        TestRuntimeService service = create(TestRuntimeService.class);
        service.onStartCommand(new Intent(app, TestRuntimeService.class), 0, 1);

        Intent result = awaitResult(service, MPMStartResult.RUNTIME_EXCEPTION);
        assertEquals("No hostname or no password specified!",
                result.getStringExtra(MPMConstants.MPMSERVICE_ONSTART_MESSAGE_EXTRA));
        // With no credentials given or stored, the service stops itself after broadcasting the
        // result.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void failedStartsStopTheServiceAndALaterStartSetsUpAllPeers() throws Exception {
        TestRuntimeService service = create(TestRuntimeService.class);
        // Wrong password with start id 1; the same instance then gets starts 2 and 3.
        service.onStartCommand(credentials(TestRuntimeService.class, USER, "wrong"), 0, 1);
        awaitResult(service, MPMStartResult.AUTHENTICATION_EXCEPTION);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // With the server unreachable, the start result is COMMUNICATION_EXCEPTION instead of an
        // authentication failure.
        server.setReachable(false);
        service.onStartCommand(credentials(TestRuntimeService.class, USER, PASSWORD), 0, 2);
        awaitResult(service, MPMStartResult.COMMUNICATION_EXCEPTION);

        server.setReachable(true);
        service.onStartCommand(credentials(TestRuntimeService.class, USER, PASSWORD), 0, 3);
        awaitResult(service, MPMStartResult.SUCCESS);
        // Only two peers after the third start, so the failed starts left no duplicate ECHO or
        // token peer.
        assertEquals(List.of("ECHO", "TOKENUPDATEPEER"), peerNames());
    }

    @Test
    public void newCredentialsWhileRunningAreRefusedAndTheRuntimeKeepsRunning() throws Exception {
        TestRuntimeService service = startAsAlice();
        RuntimePeer runtime = RuntimePeer.getInstance();

        // A second user while alice runs; the assertions below expect the same singleton, host
        // name and peers, and no self-stop.
        service.onStartCommand(credentials(TestRuntimeService.class, "eve", "evil"), 0, 2);
        Intent result = awaitResult(service, MPMStartResult.RUNTIME_EXCEPTION);
        assertTrue(result.getStringExtra(MPMConstants.MPMSERVICE_ONSTART_MESSAGE_EXTRA)
                .startsWith("You cannot specify a new username"));
        assertSame(runtime, RuntimePeer.getInstance());
        assertEquals(USER, runtime.getHostName());
        assertEquals(List.of("ECHO", "TOKENUPDATEPEER"), peerNames());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // a start without credentials and with the sticky extra false leaves it running, not sticky
        Intent notSticky = new Intent(app, TestRuntimeService.class)
                .putExtra(MPMConstants.MPMSERVICE_START_STICKY_EXTRA, false);
        // The extra set to false turns the return into START_NOT_STICKY, and this start without
        // credentials is accepted, not refused.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(notSticky, 0, 3));
        assertSame(runtime, RuntimePeer.getInstance());
    }

    @Test
    public void boundServiceInjectsDataThatRunsTheWiringAndIsSent() throws Exception {
        TestRuntimeService created = create(TestRuntimeService.class);
        // onBind with credentials also starts the runtime, so the start result is awaited after
        // binding.
        MPMRuntimeService service = ((MPMRuntimeService.RuntimeServiceBinder)
                created.onBind(credentials(TestRuntimeService.class, USER, PASSWORD))).getService();
        awaitResult(created, MPMStartResult.SUCCESS);

        // Goes through ECHO's wiring: the ping is taken and its data moves into a pong for
        // BOB_INBOX.
        service.injectData("ping", "hello", ECHO);
        // Addressed straight to BOB_INBOX, so no wiring runs; the list order shows it arrived
        // after hello.
        service.injectData("note", "direct", TestRuntimeService.BOB_INBOX, 1000L, 5);

        assertEquals(List.of("hello", "direct"), dataAt(TestRuntimeService.BOB_INBOX));
    }

    @Test
    public void entriesHeldWhileTheServerIsUnreachableAreSentWhenTheNetworkComesBack() throws Exception {
        TestRuntimeService service = startAsAlice();
        server.setReachable(false);
        service.injectData("ping", "held", ECHO);
        // Nothing reaches bob while the server is unreachable, yet the later check shows the entry
        // was held, not dropped.
        assertEquals(List.of(), dataAt(TestRuntimeService.BOB_INBOX));

        server.setReachable(true);
        // The connectivity broadcast is what the test uses to get the held entry resent after the
        // server is reachable again.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Polled with awaitTrue, because the send may finish after sendBroadcast returns.
        awaitTrue(() -> dataAt(TestRuntimeService.BOB_INBOX).equals(List.of("held")));
    }

    @Test
    public void tokenRefreshSendsTheTokenAndTheAckClearsTheFlag() throws Exception {
        startAsAlice();
        Entry ack = new Entry("tokenupdate_ack");
        ack.setDest(new PeerURI(USER, "TOKENUPDATEPEER"));
        // An ack delivered right after the start clears the flag the start set, so the refresh
        // begins from a known false.
        server.deliver(ack);
        assertFalse(tokenUpdatePending());

        Robolectric.buildService(MPMFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        // The flag is already set when onTokenRefresh returns, but the send is checked only after
        // idle runs the posted work.
        assertTrue(tokenUpdatePending());
        idle();
        String token = FirebaseInstanceId.getInstance().getToken();
        // Two copies of the same token: one sent by the start and one by the refresh.
        assertEquals(List.of(token, token), dataAt(GeneralProperties.getNotifierPeerURI()));

        server.deliver(ack);
        assertFalse(tokenUpdatePending());
    }

    @Test
    public void withNotificationsOffThereIsNoTokenPeerAndNoUpdate() throws Exception {
        // Set before the start so the start sees it, and cleared in finally so later tests run
        // with notifications on.
        System.setProperty("mpm.sendNotifications", "false");
        try {
            startAsAlice();
            // No TOKENUPDATEPEER here, unlike the default start, and no token update is flagged.
            assertEquals(List.of("ECHO"), peerNames());
            assertFalse(tokenUpdatePending());

            Robolectric.buildService(MPMFirebaseInstanceIDService.class).create().get().onTokenRefresh();
            idle();
            // Even an explicit refresh sends nothing to the notifier peer when notifications are
            // off.
            assertEquals(List.of(), dataAt(GeneralProperties.getNotifierPeerURI()));
        } finally {
            System.clearProperty("mpm.sendNotifications");
        }
    }

    @Test
    public void pushStartsTheStoredServiceClassNotSticky() {
        MPMFirebaseMessagingService messaging = Robolectric.buildService(MPMFirebaseMessagingService.class).create().get();
        Bundle push = new Bundle();
        push.putString("from", "mpmserver");

        messaging.onMessageReceived(new RemoteMessage(push));
        // No service has been created yet, so no class is stored and the push starts nothing.
        assertNull("no class stored", shadowOf(app).getNextStartedService());

        // Creating the service is enough to store its class name, which the pushes below depend
        // on.
        create(TestRuntimeService.class);
        // A different property from mpm.sendNotifications, and it alone blocks this push start.
        System.setProperty("mpm.useFCMNotifications", "false");
        try {
            messaging.onMessageReceived(new RemoteMessage(push));
            assertNull("notifications off", shadowOf(app).getNextStartedService());
        } finally {
            System.clearProperty("mpm.useFCMNotifications");
        }

        messaging.onMessageReceived(new RemoteMessage(push));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TestRuntimeService.class.getName(), started.getComponent().getClassName());
        // Read with default true, so the check fails unless the push start set the extra to false.
        assertFalse(started.getBooleanExtra(MPMConstants.MPMSERVICE_START_STICKY_EXTRA, true));
    }

    @Test
    public void stopUnregistersTheReceiverStopsTheRuntimeAndAllowsANewStart() throws Exception {
        TestRuntimeService service = startAsAlice();
        destroy(service);

        // After destroy, no receiver is left registered for the token-update action.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(MPMConstants.PREF_FCMTOKEN_UPDATED)).isEmpty());
        // logged out: what the server has for alice stays there
        server.deliver(new Entry("ping", "after stop", ECHO, -1L, -1));
        // With no runtime running, the ping is not taken and answered, so it is still listed in
        // ECHO's own deliveries.
        assertEquals(List.of("after stop"), dataAt(ECHO));

        startAsAlice();
        assertTrue(RuntimePeer.getInstance().isInitialized());
    }

    @Test
    public void aStartRightAfterAStopStartsTheRuntimeOnceTheStopIsDone() throws Exception {
        // Built directly instead of through create, so the base class's cleanup does not destroy
        // it a second time.
        ServiceController<TestRuntimeService> first = Robolectric.buildService(TestRuntimeService.class).create();
        first.get().onStartCommand(credentials(TestRuntimeService.class, USER, PASSWORD), 0, 1);
        awaitResult(first.get(), MPMStartResult.SUCCESS);

        TestRuntimeService second = create(TestRuntimeService.class);
        synchronized (RuntimePeer.getInstance()) {
            // while this holds the runtime peer's lock, the destroyed service's stop thread can't stop it
            first.destroy();
            // A start without credentials while the stop is held back; it relies on the stored
            // credentials.
            second.onStartCommand(new Intent(app, TestRuntimeService.class), 0, 1);
        }
        // SUCCESS comes once the lock is released and the stop has run; the ping below then
        // produces a pong for bob, which shows the runtime works again.
        awaitResult(second, MPMStartResult.SUCCESS);
        server.deliver(new Entry("ping", "restarted", ECHO, -1L, -1));
        assertEquals(List.of("restarted"), dataAt(TestRuntimeService.BOB_INBOX));
    }

    @Test
    public void storedEntriesAreRestoredIntoTheirPeerAfterARestart() throws Exception {
        TestRuntimeService service = startAsAlice();
        // The note stays in ECHO's container, because the wiring takes only ping entries.
        service.injectData("note", "kept", ECHO);
        destroy(service);

        startAsAlice();
        // Index 0 is ECHO, by the peer order asserted in the other tests.
        IPeer echo = RuntimePeer.getInstance().getPeers().get(0);
        assertEquals(1, echo.getPIC().getEntries().size());
        assertEquals("kept", echo.getPIC().getEntries().get(0).getData());
    }
}
