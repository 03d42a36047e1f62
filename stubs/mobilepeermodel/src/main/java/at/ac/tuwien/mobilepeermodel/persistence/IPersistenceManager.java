/*
 * Stand-in for the peer-model runtime (no registry serves it): only what the library calls.
 */
package at.ac.tuwien.mobilepeermodel.persistence;

import at.ac.tuwien.mobilepeermodel.entry.IEntry;
import at.ac.tuwien.mobilepeermodel.peer.IRuntimePeer;
import at.ac.tuwien.mobilepeermodel.peer.container.ContainerUpdate;
import at.ac.tuwien.mobilepeermodel.peer.container.IContainer;

import java.util.List;

/**
 * Keeps the entries of the runtime's containers across restarts.
 */
public interface IPersistenceManager {
    void persist(IEntry entry, IContainer container);

    void removeAndPersist(ContainerUpdate toRemove, ContainerUpdate toPersist);

    void removeAndPersist(ContainerUpdate toRemove, List<ContainerUpdate> toPersist);

    void removeAll();

    List<IEntry> getValidEntriesForContainer(IContainer container);

    boolean initialEntriesInserted();

    void setInitialEntriesInserted(boolean val);

    /** Writes the stored entries into the containers of the runtime peer's peers. */
    void initializePeers(IRuntimePeer runtimePeer);

    /** The entry is being sent: marked until endSend deletes or rollbackSend unmarks it. */
    void beginSend(IEntry entryToSend);

    void rollbackSend();

    void endSend();

    /** An entry whose send was cut off, or null. */
    IEntry getNotSuccessfulSentEntry();

    void removeNotSuccessfulSentEntry();
}
