/*
 * The example app's runtime service: one peer whose wiring turns greetings into replies for bob,
 * plus a first greeting inserted once per stored state. initializePeers builds the wiring: the
 * guard takes exactly one greeting, GreetingService builds the reply, and the action declares one
 * reply leaving through an external link. insertInitialEntries checks the flag kept by
 * PersistenceManager, so a restart does not inject the greeting again.
 */
package at.ac.tuwien.mpmexample;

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
import at.ac.tuwien.mobilepeermodel.persistence.PersistenceManager;
import at.ac.tuwien.mpmandroidlibrary.mpm.MPMRuntimeService;

/**
 * The example app's runtime service: its peer GREETERPEER answers each "greeting" entry with a
 * "reply" entry that its action sends to the peer INBOX of the user bob.
 */
public class GreeterRuntimeService extends MPMRuntimeService {
    public static final String GREETER_PEER = "GREETERPEER";
    public static final PeerURI BOB_INBOX = new PeerURI("bob", "INBOX");

    /** Answers a greeting. */
    static class GreetingService extends Service {
        @Override
        public void execute(IEntryCollection ec, IEntryFactory entryFactory) {
            // Takes the one greeting that the guard matched.
            IEntry greeting = ec.take("greeting");
            IEntry reply = entryFactory.create("reply");
            // For example, greeting data "how are you?" gives "Hello bob, how are you?".
            reply.setData("Hello bob, " + greeting.getData());
            reply.setDest(BOB_INBOX);
            ec.write(reply);
        }
    }

    @Override
    protected void initializeTypeRegistry() {
        // the entry types "greeting" and "reply" carry Strings: nothing to register
    }

    @Override
    protected void initializePeers() {
        IPeer greeter = runtimePeer.createPeer(GREETER_PEER);
        Guard guard = new Guard();
        guard.addLink(LinkOperation.TAKE, EntryCount.exactly(1), "greeting");
        Action action = new Action();
        action.addExternalLink(EntryCount.exactly(1), "reply");
        greeter.addWiring(new Wiring(guard, new GreetingService(), action));
    }

    @Override
    protected void insertInitialEntries() {
        // The flag is stored, so after a restart it is already true and no second greeting is
        // injected; removeAll on the persistence manager resets it.
        if (!PersistenceManager.getInstance().initialEntriesInserted()) {
            runtimePeer.injectData("greeting", "the initial entry",
                    new PeerURI(runtimePeer.getHostName(), GREETER_PEER));
            // Set only after the injection returns; if injectData throws, the flag stays false and
            // the next start tries again.
            PersistenceManager.getInstance().setInitialEntriesInserted(true);
        }
    }
}
