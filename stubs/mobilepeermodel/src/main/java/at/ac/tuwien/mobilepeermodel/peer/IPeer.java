/*
 * Stand-in for the peer-model runtime (no registry serves it): only what the library calls.
 */
package at.ac.tuwien.mobilepeermodel.peer;

import at.ac.tuwien.mobilepeermodel.peer.container.IContainer;
import at.ac.tuwien.mobilepeermodel.peer.wiring.Wiring;

public interface IPeer {
    PeerURI getPeerURI();

    /** The peer's input container. */
    IContainer getPIC();

    void addWiring(Wiring wiring);
}
