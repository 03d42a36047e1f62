/*
 * Stand-in for the peer-model runtime (no registry serves it): only what the library calls.
 */
package at.ac.tuwien.mobilepeermodel.peer.container;

import at.ac.tuwien.mobilepeermodel.entry.IEntry;

import java.util.List;

public interface IContainer {
    String getId();

    void write(IEntry entry);

    void writeAll(List<IEntry> entries);

    /** A copy of the entries, oldest first. */
    List<IEntry> getEntries();
}
