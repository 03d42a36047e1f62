/*
 * Stand-in for the peer-model runtime (no registry serves it): only what the library calls.
 */
package at.ac.tuwien.mobilepeermodel.peer.wiring.guard;

import at.ac.tuwien.mobilepeermodel.entry.EntryCount;
import at.ac.tuwien.mobilepeermodel.entry.IEntry;
import at.ac.tuwien.mobilepeermodel.peer.container.Container;
import at.ac.tuwien.mobilepeermodel.peer.wiring.LinkOperation;

import java.util.List;

public interface IGuard {
    void addLink(LinkOperation operation, EntryCount count, String entryType);

    /** True when the PIC holds, for each link, that many entries of its type. */
    boolean holds(Container pic);

    /** Takes the links' entries out of the PIC. */
    List<IEntry> take(Container pic);
}
