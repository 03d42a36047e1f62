/*
 * Stores the peer model's entries in an SQLite table through EntryDataSource, and keeps a
 * shared-preferences flag telling whether initial entries were inserted. Container changes go
 * through persist and removeAndPersist, and initializePeers loads the stored entries back into the
 * peer containers. Sending follows a fixed order: beginSend marks the entry, then rollbackSend
 * unmarks it or endSend deletes it; a marked row left over from an interrupted send is what
 * getNotSuccessfulSentEntry returns.
 */
package at.ac.tuwien.mpmandroidlibrary.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import at.ac.tuwien.mobilepeermodel.entry.IEntry;
import at.ac.tuwien.mobilepeermodel.peer.IPeer;
import at.ac.tuwien.mobilepeermodel.peer.IRuntimePeer;
import at.ac.tuwien.mobilepeermodel.peer.container.ContainerUpdate;
import at.ac.tuwien.mobilepeermodel.peer.container.IContainer;
import at.ac.tuwien.mobilepeermodel.persistence.IPersistenceManager;
import at.ac.tuwien.mpmandroidlibrary.mpm.MPMConstants;

import java.util.Collections;
import java.util.List;

/**
 * An implementation of persistence manager where entries get saved in a database on device.
 * <p>
 */
public class AndroidPersistenceManager implements IPersistenceManager {
    private String LOG_TAG = AndroidPersistenceManager.class.getSimpleName();

    private final EntryDataSource dataSource;
    private final SharedPreferences prefs;

    //entry which is currently being sent to the server
    private IEntry sendingEntry;

    public AndroidPersistenceManager(Context context){
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        dataSource = new EntryDataSource(context);
    }

    @Override
    public void persist(IEntry entry, IContainer container) {

        dataSource.insertEntry(entry, container);

    }

    @Override
    public void removeAndPersist(ContainerUpdate toRemove, ContainerUpdate toPersist) {

        // Wrapping the single update in a list lets both overloads share one transaction in the
        // data source, so the removal and the inserts commit or roll back together.
        dataSource.removeAndPersist(toRemove, Collections.singletonList(toPersist));
    }

    @Override
    public void removeAndPersist(ContainerUpdate toRemove, List<ContainerUpdate> toPersist) {

        dataSource.removeAndPersist(toRemove, toPersist);
    }


    @Override
    public void removeAll() {

        dataSource.removeAll();

        // Resetting the flag makes initialEntriesInserted report false once the table has been
        // emptied.
        prefs.edit()
                .putBoolean(MPMConstants.PERSISTENCE_INITIAL_ENTRIES_INSERTED, false).apply();
    }

    @Override
    public List<IEntry> getValidEntriesForContainer(IContainer container) {

        return dataSource.getValidEntriesForContainer(container);
    }

    /**
     * Return if initial entries are already inserted
     * @return true if already inserted
     */
    public boolean initialEntriesInserted(){
        return prefs.getBoolean(MPMConstants.PERSISTENCE_INITIAL_ENTRIES_INSERTED,false);
    }

    /**
     * Sets initial entries inserted or not
     * @param val value to set
     */
    public void setInitialEntriesInserted(boolean val){
        prefs.edit().putBoolean(MPMConstants.PERSISTENCE_INITIAL_ENTRIES_INSERTED,val).apply();
    }


    /**
     * Initializes peers with valid entries.
     *
     * @param runtimePeer The runtimePeer.
     */
    public void initializePeers(IRuntimePeer runtimePeer){

        for(IPeer peer : runtimePeer.getPeers()){
            // Only rows not marked as sending are loaded; loading also rewrites each row's stored
            // hash to the identity hash of the new object, which later removals and marking match
            // on.
            peer.getPIC().writeAll(getValidEntriesForContainer(peer.getPIC()));
        }

        //write entries to runtime peers outbox and exception peers inbox to persist them
        runtimePeer.getSenderPeer().getPIC().writeAll(getValidEntriesForContainer(runtimePeer.getSenderPeer().getPIC()));
        runtimePeer.getExceptionPeer().getPIC().writeAll(getValidEntriesForContainer(runtimePeer.getExceptionPeer().getPIC()));

    }

    @Override
    public void beginSend(IEntry entryToSend) {

        sendingEntry = entryToSend;
        // The row is found by the entry's identity hash, so this must be the same object instance
        // that was persisted or loaded.
        dataSource.markAsSending(entryToSend,true);

    }

    @Override
    public void rollbackSend() {

        dataSource.markAsSending(sendingEntry,false);
        sendingEntry = null;
    }

    @Override
    public void endSend() {
        // Deletes every row marked as sending, not only the row of the remembered entry.
        sendingEntry = null;
        dataSource.removeMarkedEntry();

    }

    @Override
    public IEntry getNotSuccessfulSentEntry() {

        // Returns the first marked row deserialized, or null when no row is marked or it cannot be
        // deserialized.
        return dataSource.getNotSuccessfulSendEntry();
    }

    @Override
    public void removeNotSuccessfulSentEntry() {

        dataSource.removeMarkedEntry();
    }

}
