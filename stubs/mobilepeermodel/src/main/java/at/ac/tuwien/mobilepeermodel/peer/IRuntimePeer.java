/*
 * Stand-in for the peer-model runtime (no registry serves it): only what the library calls.
 */
package at.ac.tuwien.mobilepeermodel.peer;

import at.ac.tuwien.mobilepeermodel.communication.AuthenticationException;
import at.ac.tuwien.mobilepeermodel.communication.CommunicationException;

import java.io.Serializable;
import java.util.List;

public interface IRuntimePeer {
    String getHostName();

    void setHostName(String hostName);

    void setPassword(String password);

    IPeer createPeer(String peerName);

    List<IPeer> getPeers();

    /** The peer whose PIC holds the outgoing entries until they are sent. */
    IPeer getSenderPeer();

    /** The peer whose PIC gets the entries of failed services and cut-off sends. */
    IPeer getExceptionPeer();

    void start() throws CommunicationException, AuthenticationException;

    void stop();

    boolean isInitialized();

    void injectData(String entryType, Serializable data, PeerURI dest);

    void injectData(String entryType, Serializable data, PeerURI dest, long tts, int ttl);

    /** Sends what is pending. */
    void onNetworkConnectedOrSessionStateChanged(Object state);
}
