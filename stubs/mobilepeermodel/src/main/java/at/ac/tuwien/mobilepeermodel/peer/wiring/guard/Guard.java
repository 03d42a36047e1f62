/*
 * Stand-in for the peer-model runtime (no registry serves it): only what the library calls.
 */
package at.ac.tuwien.mobilepeermodel.peer.wiring.guard;

import at.ac.tuwien.mobilepeermodel.entry.EntryCount;
import at.ac.tuwien.mobilepeermodel.entry.IEntry;
import at.ac.tuwien.mobilepeermodel.peer.container.Container;
import at.ac.tuwien.mobilepeermodel.peer.wiring.LinkOperation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Guard implements IGuard {
    private final Map<String, EntryCount> takeLinks = new LinkedHashMap<>();

    @Override
    public void addLink(LinkOperation operation, EntryCount count, String entryType) {
        takeLinks.put(entryType, count);
    }

    @Override
    public boolean holds(Container pic) {
        for (Map.Entry<String, EntryCount> link : takeLinks.entrySet()) {
            if (pic.count(link.getKey()) < link.getValue().getCount()) {
                return false;
            }
        }
        return !takeLinks.isEmpty();
    }

    @Override
    public List<IEntry> take(Container pic) {
        List<IEntry> taken = new ArrayList<>();
        for (Map.Entry<String, EntryCount> link : takeLinks.entrySet()) {
            taken.addAll(pic.take(link.getKey(), link.getValue().getCount()));
        }
        return taken;
    }
}
