/*
 * Defines the runtime service that MPMRuntimeServiceTest drives: no type registrations, no initial
 * entries, and one peer, ECHO. ECHO's wiring fires when its guard can take exactly one ping. The
 * service then copies that ping's data into a new pong addressed to bob's INBOX and writes it, and
 * the action declares that one pong leaves through an external link.
 */
package at.ac.tuwien.mpmandroidlibrary.mpm;

import at.ac.tuwien.mobilepeermodel.entry.EntryCount;
import at.ac.tuwien.mobilepeermodel.entry.IEntry;
import at.ac.tuwien.mobilepeermodel.entry.IEntryFactory;
import at.ac.tuwien.mobilepeermodel.peer.IPeer;
import at.ac.tuwien.mobilepeermodel.peer.PeerURI;
import at.ac.tuwien.mobilepeermodel.peer.wiring.IEntryCollection;
import at.ac.tuwien.mobilepeermodel.peer.wiring.LinkOperation;
import at.ac.tuwien.mobilepeermodel.peer.wiring.Wiring;
import at.ac.tuwien.mobilepeermodel.peer.wiring.action.Action;
import at.ac.tuwien.mobilepeermodel.peer.wiring.guard.Guard;
import at.ac.tuwien.mobilepeermodel.peer.wiring.service.Service;

/**
 * An app's runtime service: its peer ECHO answers each "ping" with a "pong" for bob's INBOX.
 */
public class TestRuntimeService extends MPMRuntimeService {
    static final PeerURI BOB_INBOX = new PeerURI("bob", "INBOX");

    @Override
    protected void initializeTypeRegistry() {
    }

    @Override
    protected void initializePeers() {
        IPeer echo = runtimePeer.createPeer("ECHO");
        Guard guard = new Guard();
        // TAKE with exactly one: a firing needs a ping to be present and removes it, so each
        // firing produces one pong.
        guard.addLink(LinkOperation.TAKE, EntryCount.exactly(1), "ping");
        Action action = new Action();
        action.addExternalLink(EntryCount.exactly(1), "pong");
        echo.addWiring(new Wiring(guard, new Service() {
            @Override
            public void execute(IEntryCollection ec, IEntryFactory factory) {
                IEntry pong = factory.create("pong");
                // Only the data is copied; the type and the destination are the pong's own.
                pong.setData(ec.take("ping").getData());
                pong.setDest(BOB_INBOX);
                ec.write(pong);
            }
        }, action));
    }

    @Override
    protected void insertInitialEntries() {
    }
}
