/*
 * Stand-in for the peer-model runtime (no registry serves it): only what the library calls.
 */
package at.ac.tuwien.mobilepeermodel.peer.wiring.action;

import at.ac.tuwien.mobilepeermodel.entry.EntryCount;
import at.ac.tuwien.mobilepeermodel.entry.IEntry;

import java.util.List;

public interface IAction {
    /** Entries of this type that the service writes are sent to their dest, count of them. */
    void addExternalLink(EntryCount count, String entryType);

    /** The written entries that the external links send. */
    List<IEntry> select(List<IEntry> written);
}
