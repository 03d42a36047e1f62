/*
 * Stand-in for the peer-model runtime (no registry serves it): only what the library calls.
 */
package at.ac.tuwien.mobilepeermodel.peer;

import at.ac.tuwien.mobilepeermodel.peer.container.Container;
import at.ac.tuwien.mobilepeermodel.peer.wiring.Wiring;

import java.util.ArrayList;
import java.util.List;

/**
 * A peer with its PIC, whose id is the peer's name, and its wirings.
 */
class Peer implements IPeer {
    private final PeerURI peerURI;
    private final Container pic;
    private final List<Wiring> wirings = new ArrayList<>();

    Peer(PeerURI peerURI) {
        this.peerURI = peerURI;
        this.pic = new Container(peerURI.getPeerName());
    }

    @Override
    public PeerURI getPeerURI() {
        return peerURI;
    }

    @Override
    public Container getPIC() {
        return pic;
    }

    @Override
    public void addWiring(Wiring wiring) {
        wirings.add(wiring);
    }

    List<Wiring> getWirings() {
        return wirings;
    }
}
