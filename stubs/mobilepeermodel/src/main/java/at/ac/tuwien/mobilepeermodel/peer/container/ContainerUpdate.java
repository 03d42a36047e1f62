/*
 * Stand-in for the peer-model runtime (no registry serves it): only what the library calls.
 */
package at.ac.tuwien.mobilepeermodel.peer.container;

import at.ac.tuwien.mobilepeermodel.entry.IEntry;

import java.util.List;

/**
 * Entries that are written to or taken from one container.
 */
public class ContainerUpdate {
    private final IContainer container;
    private final List<IEntry> entries;

    public ContainerUpdate(IContainer container, List<IEntry> entries) {
        this.container = container;
        this.entries = entries;
    }

    public IContainer getContainer() {
        return container;
    }

    public List<IEntry> getEntries() {
        return entries;
    }
}
