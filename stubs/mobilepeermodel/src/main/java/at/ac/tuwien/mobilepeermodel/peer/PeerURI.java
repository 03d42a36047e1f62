/*
 * Stand-in for the peer-model runtime (no registry serves it): only what the library calls.
 */
package at.ac.tuwien.mobilepeermodel.peer;

import java.io.Serializable;
import java.util.Objects;

/**
 * Names a peer: the host (the user a runtime peer logs in as) and the peer's name there.
 */
public class PeerURI implements Serializable {
    private final String hostName;
    private final String peerName;

    public PeerURI(String hostName, String peerName) {
        this.hostName = hostName;
        this.peerName = peerName;
    }

    public String getHostName() {
        return hostName;
    }

    public String getPeerName() {
        return peerName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PeerURI && Objects.equals(hostName, ((PeerURI) o).hostName)
                && Objects.equals(peerName, ((PeerURI) o).peerName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hostName, peerName);
    }

    @Override
    public String toString() {
        return hostName + "/" + peerName;
    }
}
