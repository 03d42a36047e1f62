/*
 * Stand-in for the peer-model runtime (no registry serves it): only what the library calls.
 */
package at.ac.tuwien.mobilepeermodel.peer;

import at.ac.tuwien.mobilepeermodel.communication.AuthenticationException;
import at.ac.tuwien.mobilepeermodel.communication.CommunicationException;
import at.ac.tuwien.mobilepeermodel.communication.Server;
import at.ac.tuwien.mobilepeermodel.entry.Entry;
import at.ac.tuwien.mobilepeermodel.entry.IEntry;
import at.ac.tuwien.mobilepeermodel.peer.container.ContainerUpdate;
import at.ac.tuwien.mobilepeermodel.peer.wiring.EntryCollection;
import at.ac.tuwien.mobilepeermodel.peer.wiring.Wiring;
import at.ac.tuwien.mobilepeermodel.persistence.IPersistenceManager;
import at.ac.tuwien.mobilepeermodel.persistence.PersistenceManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The runtime peer of this device: its local peers, a sender peer whose PIC holds the outgoing
 * entries and an exception peer. Once started (logged in at the server) it runs the wirings and
 * sends; each change of a PIC is persisted through the persistence manager.
 */
public class RuntimePeer implements IRuntimePeer {
    private static RuntimePeer instance;

    private final List<Peer> peers = new ArrayList<>();
    private final Peer senderPeer = new Peer(new PeerURI(null, "SENDERPEER"));
    private final Peer exceptionPeer = new Peer(new PeerURI(null, "EXCEPTIONPEER"));
    private String hostName;
    private String password;
    private boolean initialized;

    public static synchronized RuntimePeer getInstance() {
        if (instance == null) {
            instance = new RuntimePeer();
        }
        return instance;
    }

    /** The next getInstance() makes a fresh runtime peer, with no peers. */
    public static synchronized void resetInstance() {
        instance = null;
    }

    @Override
    public synchronized String getHostName() {
        return hostName;
    }

    @Override
    public synchronized void setHostName(String hostName) {
        this.hostName = hostName;
    }

    @Override
    public synchronized void setPassword(String password) {
        this.password = password;
    }

    @Override
    public synchronized IPeer createPeer(String peerName) {
        Peer peer = new Peer(new PeerURI(hostName, peerName));
        peers.add(peer);
        return peer;
    }

    @Override
    public synchronized List<IPeer> getPeers() {
        return new ArrayList<>(peers);
    }

    @Override
    public IPeer getSenderPeer() {
        return senderPeer;
    }

    @Override
    public IPeer getExceptionPeer() {
        return exceptionPeer;
    }

    /**
     * Logs in, restores the stored entries into the containers, hands an entry whose send was cut
     * off to the exception peer, then runs the wirings and sends what is pending.
     */
    @Override
    public synchronized void start() throws CommunicationException, AuthenticationException {
        Server.getInstance().login(hostName, password, this::receive);
        IPersistenceManager pm = PersistenceManager.getInstance();
        for (Peer peer : peers) {
            peer.getPIC().clear();
        }
        senderPeer.getPIC().clear();
        exceptionPeer.getPIC().clear();
        pm.initializePeers(this);

        IEntry cutOff = pm.getNotSuccessfulSentEntry();
        if (cutOff != null) {
            pm.removeNotSuccessfulSentEntry();
            exceptionPeer.getPIC().write(cutOff);
            pm.persist(cutOff, exceptionPeer.getPIC());
        }
        initialized = true;
        for (Peer peer : peers) {
            fire(peer);
        }
        sendPending();
    }

    @Override
    public synchronized void stop() {
        Server.getInstance().logout(hostName);
    }

    /** True once a start succeeded; stop() only logs out. */
    @Override
    public synchronized boolean isInitialized() {
        return initialized;
    }

    @Override
    public void injectData(String entryType, Serializable data, PeerURI dest) {
        injectData(entryType, data, dest, -1L, -1);
    }

    /**
     * A new entry: written into the PIC of its local peer, whose wirings then fire, or else into
     * the sender peer's PIC to be sent.
     */
    @Override
    public synchronized void injectData(String entryType, Serializable data, PeerURI dest, long tts, int ttl) {
        Entry entry = new Entry(entryType, data, dest, tts, ttl);
        Peer local = localPeer(dest);
        write(local != null ? local : senderPeer, entry);
    }

    @Override
    public synchronized void onNetworkConnectedOrSessionStateChanged(Object state) {
        sendPending();
    }

    /** What the server delivers to a peer of this host. */
    private synchronized void receive(IEntry entry) {
        Peer local = localPeer(entry.getDest());
        write(local != null ? local : exceptionPeer, entry);
    }

    private Peer localPeer(PeerURI uri) {
        for (Peer peer : peers) {
            if (peer.getPeerURI().equals(uri)) {
                return peer;
            }
        }
        return null;
    }

    private void write(Peer peer, IEntry entry) {
        peer.getPIC().write(entry);
        PersistenceManager.getInstance().persist(entry, peer.getPIC());
        if (initialized) {
            fire(peer);
            sendPending();
        }
    }

    /** Fires the peer's wirings while a guard holds. */
    private void fire(Peer peer) {
        for (boolean fired = true; fired; ) {
            fired = false;
            for (Wiring wiring : peer.getWirings()) {
                if (wiring.getGuard().holds(peer.getPIC())) {
                    run(peer, wiring);
                    fired = true;
                }
            }
        }
    }

    private void run(Peer peer, Wiring wiring) {
        List<IEntry> taken = wiring.getGuard().take(peer.getPIC());
        EntryCollection ec = new EntryCollection(taken);
        Peer target = senderPeer;
        List<IEntry> out;
        try {
            wiring.getService().execute(ec, Entry::new);
            out = wiring.getAction() == null ? new ArrayList<>() : wiring.getAction().select(ec.getWritten());
        } catch (Exception e) {
            target = exceptionPeer;
            out = taken;
        }
        target.getPIC().writeAll(out);
        PersistenceManager.getInstance().removeAndPersist(new ContainerUpdate(peer.getPIC(), taken),
                new ContainerUpdate(target.getPIC(), out));
    }

    /**
     * Sends the sender peer's entries, oldest first; delivered locally when the dest is a peer of
     * this host. When the server is unreachable the send is rolled back and the rest waits.
     */
    private void sendPending() {
        IPersistenceManager pm = PersistenceManager.getInstance();
        while (initialized && !senderPeer.getPIC().getEntries().isEmpty()) {
            IEntry entry = senderPeer.getPIC().getEntries().get(0);
            Peer local = localPeer(entry.getDest());
            pm.beginSend(entry);
            if (local == null) {
                try {
                    Server.getInstance().deliver(entry);
                } catch (CommunicationException e) {
                    pm.rollbackSend();
                    return;
                }
            }
            senderPeer.getPIC().remove(entry);
            pm.endSend();
            if (local != null) {
                write(local, entry);
            }
        }
    }
}
