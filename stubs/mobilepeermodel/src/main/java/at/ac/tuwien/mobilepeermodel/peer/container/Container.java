/*
 * Stand-in for the peer-model runtime (no registry serves it): only what the library calls.
 */
package at.ac.tuwien.mobilepeermodel.peer.container;

import at.ac.tuwien.mobilepeermodel.entry.IEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Container implements IContainer {
    private final String id;
    private final List<IEntry> entries = new ArrayList<>();

    public Container(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public synchronized void write(IEntry entry) {
        entries.add(entry);
    }

    @Override
    public synchronized void writeAll(List<IEntry> entries) {
        this.entries.addAll(entries);
    }

    @Override
    public synchronized List<IEntry> getEntries() {
        return new ArrayList<>(entries);
    }

    public synchronized int count(String type) {
        int count = 0;
        for (IEntry entry : entries) {
            if (entry.getType().equals(type)) {
                count++;
            }
        }
        return count;
    }

    /** Takes the oldest entries of the type, at most count of them. */
    public synchronized List<IEntry> take(String type, int count) {
        List<IEntry> taken = new ArrayList<>();
        for (Iterator<IEntry> it = entries.iterator(); it.hasNext() && taken.size() < count; ) {
            IEntry entry = it.next();
            if (entry.getType().equals(type)) {
                taken.add(entry);
                it.remove();
            }
        }
        return taken;
    }

    public synchronized void remove(IEntry entry) {
        entries.remove(entry);
    }

    public synchronized void clear() {
        entries.clear();
    }
}
