/*
 * Stand-in for the peer-model runtime (no registry serves it): only what the library calls.
 */
package at.ac.tuwien.mobilepeermodel.peer.wiring;

import at.ac.tuwien.mobilepeermodel.entry.IEntry;
import at.ac.tuwien.mobilepeermodel.peer.container.Container;

import java.util.ArrayList;
import java.util.List;

public class EntryCollection implements IEntryCollection {
    private final Container entries = new Container("ec");
    private final List<IEntry> written = new ArrayList<>();

    public EntryCollection(List<IEntry> taken) {
        entries.writeAll(taken);
    }

    @Override
    public IEntry take(String type) {
        List<IEntry> taken = entries.take(type, 1);
        return taken.isEmpty() ? null : taken.get(0);
    }

    @Override
    public void write(IEntry entry) {
        written.add(entry);
    }

    public List<IEntry> getWritten() {
        return written;
    }
}
