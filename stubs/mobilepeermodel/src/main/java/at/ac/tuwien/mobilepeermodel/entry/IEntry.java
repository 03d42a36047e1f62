/*
 * Stand-in for the peer-model runtime (no registry serves it): only what the library calls.
 */
package at.ac.tuwien.mobilepeermodel.entry;

import at.ac.tuwien.mobilepeermodel.peer.PeerURI;

import java.io.Serializable;

public interface IEntry {
    String getType();

    Serializable getData();

    void setData(Serializable data);

    PeerURI getDest();

    void setDest(PeerURI dest);
}
