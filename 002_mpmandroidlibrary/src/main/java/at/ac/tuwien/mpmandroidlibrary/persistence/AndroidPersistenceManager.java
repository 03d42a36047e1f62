/*
 * Stores entries in SQLite through EntryDataSource and keeps an initial-entries flag in the
 * default SharedPreferences, so peer containers can be rebuilt after the process restarts. Entries
 * saved under a nonzero uniqueId are not returned as valid until a remove with the same uniqueId
 * commits them. initializePeers copies the stored valid entries into the containers of a
 * RuntimePeer. Sends are tracked in three steps: call beginSend before sending, then either
 * endSend or rollbackSend. checkLastSendSuccessful treats a leftover send record as a send that
 * may have failed.
 */
package at.ac.tuwien.mpmandroidlibrary.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import at.ac.tuwien.mobilepeermodel.entry.ExceptionEntryType;
import at.ac.tuwien.mobilepeermodel.entry.IEntry;
import at.ac.tuwien.mobilepeermodel.peer.IPeer;
import at.ac.tuwien.mobilepeermodel.peer.RuntimePeer;
import at.ac.tuwien.mobilepeermodel.peer.container.IContainer;
import at.ac.tuwien.mobilepeermodel.persistence.IPersistenceManager;

import java.util.List;

public class AndroidPersistenceManager implements IPersistenceManager {
	private String LOG_TAG = AndroidPersistenceManager.class.getSimpleName();
	private final SharedPreferences prefs;
    private final EntryDataSource dataSource;
    /**
     * Set by beginSend and held only in memory; rollbackSend stores it again, so calling
     * rollbackSend without an earlier beginSend persists null.
     */
    private IEntry sendingEntry;

	public AndroidPersistenceManager(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

        dataSource = new EntryDataSource(context);
    }

	/**
	 * A uniqueId of 0 makes the rows valid at once; any other value keeps them hidden until remove
	 * is called with that id.
	 */
	public void persist(List<IEntry> entries, IContainer container, int uniqueId) {
		dataSource.insertEntries(entries, container, uniqueId);
	}

	@Override
	public void persist(IEntry entry, IContainer container, int uniqueId) {
		dataSource.insertEntry(entry, container, uniqueId);
	}

	public void remove(List<IEntry> entries, IContainer container, int uniqueId) {
		dataSource.removeEntries(entries, container, uniqueId);
	}

	public void remove(IEntry entry, IContainer container, int uniqueId) {
		dataSource.removeEntry(entry, container, uniqueId);
	}

	@Override
	public void removeAll() {
        // Only the stored entries are deleted here; any open send record in the send table stays.
        dataSource.removeAll();
		// Clearing the table also resets the initial-entries flag, so initialEntriesInserted()
		// reports false once nothing is stored.
		prefs.edit().putBoolean("PERSISTENCE_INITIAL_ENTRIES_INSERTED", false).apply();
	}

	public List<IEntry> getValidEntriesForContainer(IContainer container){
		return dataSource.getValidEntriesForContainer(container);
	}

	@Override
	public boolean initialEntriesInserted() {
		return prefs.getBoolean("PERSISTENCE_INITIAL_ENTRIES_INSERTED", false);
	}

	@Override
	public void setInitialEntriesInserted(boolean inserted) {
		prefs.edit().putBoolean("PERSISTENCE_INITIAL_ENTRIES_INSERTED", inserted).apply();
	}

	/**
	 * Skips all work once the runtime peer reports it is initialized, and never sets that state
	 * itself. Each peer's PIC and POC are filled, as are the sender's PIC and the exception peer's
	 * PIC and POC.
	 */
	public void initializePeers(RuntimePeer runtimePeer) {
	    if(!runtimePeer.isInitialized()){
            for (IPeer peer : runtimePeer.getPeers()){
                peer.getPIC().writeAll(getValidEntriesForContainer(peer.getPIC()));
                peer.getPOC().writeAll(getValidEntriesForContainer(peer.getPOC()));
            }
            runtimePeer.getSenderPeer().getPIC().writeAll(getValidEntriesForContainer(runtimePeer.getSenderPeer().getPIC()));
            runtimePeer.getExceptionPeer().getPIC().writeAll(getValidEntriesForContainer(runtimePeer.getExceptionPeer().getPIC()));
            runtimePeer.getExceptionPeer().getPOC().writeAll(getValidEntriesForContainer(runtimePeer.getExceptionPeer().getPOC()));
        }
	}

    public void beginSend(IEntry entryToSend) {
	    sendingEntry = entryToSend;
        dataSource.insertSendEntry(entryToSend);
    }

    public void rollbackSend() {
        // Returns the unsent entry to the sender peer's PIC with uniqueId 0, so
        // getValidEntriesForContainer returns it again.
        persist(sendingEntry, RuntimePeer.getInstance().getSenderPeer().getPIC(), 0);
        sendingEntry = null;
        dataSource.removeSendEntry();
    }

    public void endSend() {
	    sendingEntry = null;
        dataSource.removeSendEntry();
    }

	public void checkLastSendSuccessful(RuntimePeer runtimePeer) {
        IEntry maybeNotSentEntry = dataSource.getNotSuccessfulSendEntry();
        // A remaining send record means the previous send never reached endSend or rollbackSend.
        if(maybeNotSentEntry != null){
            IEntry exceptionEntry = maybeNotSentEntry.wrapToExceptionEntry(ExceptionEntryType.POTENTIAL_SEND_EXCEPTION);
            runtimePeer.getExceptionPeer().getPIC().write(exceptionEntry);
            // The exception entry is written to the live container and stored with id 0, so it
            // also returns after a restart.
            persist(exceptionEntry, runtimePeer.getExceptionPeer().getPIC(), 0);
        }
        // The send table is cleared whether or not an entry was found.
        dataSource.removeSendEntry();
	}
}
