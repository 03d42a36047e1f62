/*
 * Stand-in for the peer-model runtime (no registry serves it): only what the library calls.
 */
package at.ac.tuwien.mobilepeermodel.peer.wiring;

import at.ac.tuwien.mobilepeermodel.entry.IEntry;

/**
 * The entries a fired wiring took, handed to its service, which takes them and writes new ones.
 */
public interface IEntryCollection {
    /** Removes and returns an entry of the type, null if there is none. */
    IEntry take(String type);

    void write(IEntry entry);
}
