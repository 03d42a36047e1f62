/*
 * Stand-in for the peer-model server, in process: it keeps accounts, the sessions of logged-in
 * runtime peers and what was delivered to each remote peer, and can be made unreachable.
 */
package at.ac.tuwien.mobilepeermodel.communication;

import at.ac.tuwien.mobilepeermodel.entry.IEntry;
import at.ac.tuwien.mobilepeermodel.peer.PeerURI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Server {
    private static Server instance = new Server();

    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, Consumer<IEntry>> sessions = new HashMap<>();
    private final Map<PeerURI, List<IEntry>> delivered = new HashMap<>();
    private volatile boolean reachable = true;

    public static synchronized Server getInstance() {
        return instance;
    }

    /** Makes a fresh server: no accounts, sessions or deliveries, reachable. */
    public static synchronized void resetInstance() {
        instance = new Server();
    }

    public synchronized void register(String user, String password) {
        accounts.put(user, password);
    }

    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    /** The entries that reached the given peer, oldest first. */
    public synchronized List<IEntry> getDelivered(PeerURI peer) {
        return new ArrayList<>(delivered.getOrDefault(peer, new ArrayList<>()));
    }

    /** Opens a session: what is delivered to a peer of this user goes to the inbox. */
    public synchronized void login(String user, String password, Consumer<IEntry> inbox)
            throws CommunicationException, AuthenticationException {
        checkReachable();
        if (user == null || password == null || !password.equals(accounts.get(user))) {
            throw new AuthenticationException("Login failed for user " + user + "!");
        }
        sessions.put(user, inbox);
    }

    public synchronized void logout(String user) {
        sessions.remove(user);
    }

    /**
     * Delivers the entry to its destination: the inbox of the destination's logged-in user, else
     * the list of what reached that peer.
     */
    public void deliver(IEntry entry) throws CommunicationException {
        Consumer<IEntry> inbox;
        synchronized (this) {
            checkReachable();
            inbox = sessions.get(entry.getDest().getHostName());
            if (inbox == null) {
                delivered.computeIfAbsent(entry.getDest(), k -> new ArrayList<>()).add(entry);
            }
        }
        if (inbox != null) {
            inbox.accept(entry);
        }
    }

    private void checkReachable() throws CommunicationException {
        if (!reachable) {
            throw new CommunicationException("The server is not reachable!");
        }
    }
}
