/*
 * Reads and writes serialized entries in the SQLite tables "entries" and "send_entries" through a
 * writable database opened once in the constructor. Each row in "entries" holds a container id, a
 * wiring id, the hash of the serialized entry and the serialized text. Only rows with wiring id 0
 * count as valid. Inserts, removals and wiring-id updates run inside transactions. An
 * EntrySerializationException is printed and swallowed, which rolls back the whole transaction.
 * "send_entries" keeps at most one pending send between insertSendEntry and removeSendEntry.
 */
package at.ac.tuwien.mpmandroidlibrary.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import at.ac.tuwien.mobilepeermodel.entry.Entry;
import at.ac.tuwien.mobilepeermodel.entry.IEntry;
import at.ac.tuwien.mobilepeermodel.entry.serialization.EntrySerializationException;
import at.ac.tuwien.mobilepeermodel.entry.serialization.EntrySerializer;
import at.ac.tuwien.mobilepeermodel.peer.container.IContainer;

import java.util.ArrayList;
import java.util.List;

public class EntryDataSource {

	private String LOG_TAG = EntryDataSource.class.getSimpleName();

    private SQLiteDatabase db;
    private DBHelper dbHelper;

	/**
	 * Used with wiring id 0, so rows inserted under a pending uniqueId are left out.
	 */
	private final static String selectAllFromContainer = "SELECT * FROM entries WHERE wiringid= ? AND containerid= ?";
	private final static String updateUniqueIdWhere = "wiringid=?";
	/**
	 * Deletes at most one row per call, matched by container and the String hashCode of the
	 * serialized entry. If two identical entries are stored, one removal leaves the other in
	 * place.
	 */
	private final static String removeWhereClause = "id in (SELECT id FROM entries WHERE containerid=? AND entry_hashcode=? LIMIT 1)";

    EntryDataSource(Context context) {
        dbHelper = new DBHelper(context);
        open();
    }

    private void open() throws SQLException {
        db = dbHelper.getWritableDatabase();
    }

    @SuppressWarnings("unused")
    private void close() {
        dbHelper.close();
    }

	/**
	 * Either all entries in the list are stored or none are. A serialization failure on any entry
	 * stops the loop before setTransactionSuccessful, so endTransaction discards the rows already
	 * inserted.
	 */
	void insertEntries(List<IEntry> entries, IContainer container, int uniqueId) {
		db.beginTransaction();
		try {
			for (IEntry entry: entries) {
				insertEntryWithoutTransaction(entry, container, uniqueId);
			}
			db.setTransactionSuccessful();
		} catch (EntrySerializationException e) {
			e.printStackTrace();
		} finally{
			db.endTransaction();
		}
	}

	void insertEntry(IEntry entry, IContainer container, int uniqueId) {
		db.beginTransaction();
		try {
			insertEntryWithoutTransaction(entry, container, uniqueId);
			db.setTransactionSuccessful();
		} catch (EntrySerializationException e) {
			e.printStackTrace();
		} finally{
			db.endTransaction();
		}
	}

	private void insertEntryWithoutTransaction(IEntry entry, IContainer container, int uniqueId) throws EntrySerializationException {
		ContentValues values = new ContentValues();
		String serializedEntry = EntrySerializer.getInstance().serialize(entry);
		values.put("containerid", container.getId());
		values.put("wiringid", uniqueId);
		// Stored so that removal can match a row by this integer instead of the full serialized
		// text.
		values.put("entry_hashcode", serializedEntry.hashCode());
		values.put("entry", serializedEntry);
		db.insert("entries", null, values);
        Log.d(LOG_TAG, "inserted into db: " + container.getId() + ", " + uniqueId + ", " + entry.getType());
	}

	void removeEntries(List<IEntry> entries, IContainer container, int uniqueId){
        Log.d(LOG_TAG, "begin transaction with uniqueId: " + uniqueId);
        db.beginTransaction();
		try{
			for (IEntry entry: entries) {
				removeSingleEntryWithoutTransaction(entry, container, uniqueId);
			}
			// A nonzero uniqueId commits the move in the same transaction. For example, entries
			// inserted into another container with uniqueId 7 become valid only when the matching
			// removal with 7 succeeds. If the removal fails, the rows keep wiring id 7.
			if(uniqueId != 0){
				updateUniqueId(uniqueId);
			}
			db.setTransactionSuccessful();
		}  catch (EntrySerializationException e) {
			e.printStackTrace();
		}  finally{
			db.endTransaction();
            Log.d(LOG_TAG, "end transaction with uniqueId: " + uniqueId);
		}
	}

	void removeEntry(IEntry entry, IContainer container, int uniqueId) {
        Log.d(LOG_TAG, "begin transaction with uniqueId: " + uniqueId);
        db.beginTransaction();
		try{
			removeSingleEntryWithoutTransaction(entry, container, uniqueId);
			if(uniqueId != 0){
				updateUniqueId(uniqueId);
			}
			db.setTransactionSuccessful();
		}  catch (EntrySerializationException e) {
			e.printStackTrace();
		}  finally{
			db.endTransaction();
            Log.d(LOG_TAG, "end transaction with uniqueId: " + uniqueId);
		}
	}

	private void removeSingleEntryWithoutTransaction(IEntry entry, IContainer container, int uniqueId) throws EntrySerializationException {
		db.delete("entries", removeWhereClause,  new String[] { container.getId(),"" + EntrySerializer.getInstance().serialize(entry).hashCode() });
        Log.d(LOG_TAG, "removed from db: " + container.getId() + ", " + uniqueId + ", " + entry.getType());
	}

	// Entries written under the given wiring id become valid by resetting their wiring id to 0
	void updateUniqueId(int uniqueId){
		ContentValues args = new ContentValues();
		args.put("wiringid", 0);
		db.update("entries", args, updateUniqueIdWhere, new String[] { Integer.toString(uniqueId) });
	}

	void removeAll() {
		db.beginTransaction();
		try{
			// Deletes every row in "entries".
			db.delete("entries", "",null);
			db.setTransactionSuccessful();
		}  finally{
			db.endTransaction();
            Log.d(LOG_TAG, "end transaction remove all!");
		}
	}


	List<IEntry> getValidEntriesForContainer(IContainer container){
		List<IEntry> entries = new ArrayList<>();
		// The first argument binds wiringid to 0, so only committed rows are loaded.
		Cursor c = db.rawQuery(selectAllFromContainer, new String[] { Integer.toString(0), container.getId() });
		try {
			if (c.moveToFirst()) {
				do {
					// Column index 4 holds the serialized entry text for SELECT * on this table.
					String entrySerialized = c.getString(4);
					Entry entry = (Entry) EntrySerializer.getInstance().deserialize(entrySerialized);
					entries.add(entry);
				} while (c.moveToNext());
			}
		} catch (EntrySerializationException e) {
			e.printStackTrace();
		} finally {
			c.close();
		}

		return entries;
	}

    /**
     * Only the serialized text is stored. Without a removeSendEntry in between, each call adds
     * another row.
     */
    void insertSendEntry(IEntry entry) {
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            String serializedEntry = EntrySerializer.getInstance().serialize(entry);
            values.put("entry", serializedEntry);
            db.insert("send_entries", null, values);
            db.setTransactionSuccessful();
        } catch (EntrySerializationException e) {
            e.printStackTrace();
        } finally{
            db.endTransaction();
        }
    }

    void removeSendEntry() {
        db.beginTransaction();
        try{
            db.delete("send_entries", "",null);
            db.setTransactionSuccessful();
        }  finally{
            db.endTransaction();
        }
    }

    /**
     * Returns null when no send is pending or when deserialization fails. Only the first row is
     * read, from column index 0.
     */
    IEntry getNotSuccessfulSendEntry() {
	    Entry entry = null;
        Cursor c = db.rawQuery("SELECT * FROM send_entries", null);
        try {
            if (c.moveToFirst()) {
                String entrySerialized =c.getString(0);
                entry = (Entry) EntrySerializer.getInstance().deserialize(entrySerialized);
            }
        } catch (EntrySerializationException e) {
            e.printStackTrace();
        } finally {
            c.close();
        }

        return entry;
    }
}
