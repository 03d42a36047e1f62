/*
 * Stand-in for the peer-model runtime (no registry serves it): only what the library calls.
 */
package at.ac.tuwien.mobilepeermodel.peer.wiring;

public enum LinkOperation {
    /** The guard's entries are taken out of the PIC when the wiring fires. */
    TAKE
}
