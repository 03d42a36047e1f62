/*
 * Stand-in for the peer-model runtime (no registry serves it): only what the library calls.
 */
package at.ac.tuwien.mobilepeermodel.peer.wiring.action;

import at.ac.tuwien.mobilepeermodel.entry.EntryCount;
import at.ac.tuwien.mobilepeermodel.entry.IEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Action implements IAction {
    private final Map<String, EntryCount> externalLinks = new LinkedHashMap<>();

    @Override
    public void addExternalLink(EntryCount count, String entryType) {
        externalLinks.put(entryType, count);
    }

    @Override
    public List<IEntry> select(List<IEntry> written) {
        List<IEntry> selected = new ArrayList<>();
        for (Map.Entry<String, EntryCount> link : externalLinks.entrySet()) {
            int left = link.getValue().getCount();
            for (IEntry entry : written) {
                if (left > 0 && entry.getType().equals(link.getKey())) {
                    selected.add(entry);
                    left--;
                }
            }
        }
        return selected;
    }
}
