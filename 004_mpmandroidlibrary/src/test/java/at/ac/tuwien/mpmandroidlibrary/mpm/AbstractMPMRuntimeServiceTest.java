/*
 * Checks, under Robolectric and the fake server from RuntimeServiceTestBase, that a service on
 * AbstractMPMRuntimeService starts the runtime peer from intent credentials, reports failures
 * through the broadcast start result, stops itself, and can start again later. The first test
 * starts, destroys and restarts from stored credentials, then expects a single NOTES entry. The
 * second test sends missing credentials, then a wrong password, then a correct start to the same
 * instance, and ends by checking the token sent to the notifier peer. OldStyleService supplies the
 * one peer and the one initial entry that these counts rely on.
 */
package at.ac.tuwien.mpmandroidlibrary.mpm;

import at.ac.tuwien.mobilepeermodel.GeneralProperties;
import at.ac.tuwien.mobilepeermodel.peer.IPeer;
import at.ac.tuwien.mobilepeermodel.peer.PeerURI;
import at.ac.tuwien.mobilepeermodel.peer.RuntimePeer;
import at.ac.tuwien.mpmandroidlibrary.service.MPMFirebaseInstanceIDService;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AbstractMPMRuntimeServiceTest extends RuntimeServiceTestBase {

    /**
     * Index 0 is the only peer OldStyleService creates, NOTES, and the entry counts below read it
     * by that position.
     */
    private static IPeer notes() {
        return RuntimePeer.getInstance().getPeers().get(0);
    }

    @Test
    public void subclassStartsWithCredentialsInsertsInitialEntriesOnceAndStops() throws Exception {
        OldStyleService service = create(OldStyleService.class);
        service.onStartCommand(credentials(OldStyleService.class, USER, PASSWORD), 0, 1);
        awaitResult(service, MPMStartResult.SUCCESS);
        assertEquals("Successfully started runtime peer!", ShadowToast.getTextOfLatestToast());
        // Exactly one entry after the first start, the "initial" one injected by
        // insertInitialEntries.
        assertEquals(1, notes().getPIC().getEntries().size());

        destroy(service);
        assertEquals("on destroy runtime service!", ShadowToast.getTextOfLatestToast());

        // a restart with the stored credentials restores the initial entry and inserts none
        OldStyleService restarted = create(OldStyleService.class);
        // No credential extras, so this start depends on the username and password the first start
        // stored.
        restarted.onStartCommand(new Intent(app, OldStyleService.class), 0, 1);
        awaitResult(restarted, MPMStartResult.SUCCESS);
        assertEquals(1, notes().getPIC().getEntries().size());
        assertEquals("initial", notes().getPIC().getEntries().get(0).getData());
    }

    @Test
    public void subclassReportsMissingCredentialsAndStartErrorsStopsAndStartsAgain() throws Exception {
        OldStyleService service = create(OldStyleService.class);
        service.onStartCommand(new Intent(app, OldStyleService.class), 0, 1);
        Intent result = awaitResult(service, MPMStartResult.RUNTIME_EXCEPTION);
        assertEquals("No hostname or no password specified!",
                result.getStringExtra(MPMConstants.MPMSERVICE_ONSTART_MESSAGE_EXTRA));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // a token refresh while there is no runtime peer is left for the next start
        Robolectric.buildService(MPMFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        // Runs the main-looper work the refresh posted, so it is done before the next service is
        // created.
        idle();

        OldStyleService wrongPassword = create(OldStyleService.class);
        wrongPassword.onStartCommand(credentials(OldStyleService.class, USER, "wrong"), 0, 1);
        awaitResult(wrongPassword, MPMStartResult.AUTHENTICATION_EXCEPTION);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error occured when starting runtimepeer"));
        assertTrue(shadowOf(wrongPassword).isStoppedBySelf());

        // Same instance with start id 2: a service that stopped itself still takes a later start
        // command and succeeds.
        wrongPassword.onStartCommand(credentials(OldStyleService.class, USER, PASSWORD), 0, 2);
        awaitResult(wrongPassword, MPMStartResult.SUCCESS);
        // get(0) is the first entry the server delivered to the notifier peer, and it must equal
        // the device's current FCM token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                server.getDelivered(GeneralProperties.getNotifierPeerURI()).get(0).getData());
    }
}

/**
 * An app's service on the older base class: one peer NOTES with an initial entry.
 */
class OldStyleService extends AbstractMPMRuntimeService {
    @Override
    protected void initializeTypeRegistry() {
    }

    @Override
    protected void initializePeers() {
        // Creates NOTES, the single peer that notes() reads.
        runtimePeer.createPeer("NOTES");
    }

    @Override
    protected void initializeExceptionPeer(RuntimePeer runtimePeer) {
    }

    @Override
    protected void insertInitialEntries() {
        // Addressed to NOTES on this device's host name, so the entry lands in the peer the tests
        // count.
        runtimePeer.injectData("note", "initial", new PeerURI(runtimePeer.getHostName(), "NOTES"));
    }
}
