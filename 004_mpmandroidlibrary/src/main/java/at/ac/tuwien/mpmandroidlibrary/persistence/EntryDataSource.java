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
import at.ac.tuwien.mobilepeermodel.peer.container.ContainerUpdate;
import at.ac.tuwien.mobilepeermodel.peer.container.IContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * This class can read and write entries from/to persistence.
 * <p>
 */
public class EntryDataSource {
    private String LOG_TAG = EntryDataSource.class.getSimpleName();

    // Database fields
    private SQLiteDatabase db;
    private DBHelper dbHelper;

    /**
     * The second argument is always "0", so rows marked as sending are excluded here and only
     * reachable through selectMarkedEntry.
     */
    private static final String selectAllValidFromContainer =
            "SELECT * FROM " + EntryTable.TABLE_NAME + " WHERE "
                    + EntryTable.COLUMN_CONTAINER_ID + "= ? and " + EntryTable.COLUMN_SENDING + "= ?";

    private static final String selectMarkedEntry =
            "SELECT * FROM " + EntryTable.TABLE_NAME + " WHERE " + EntryTable.COLUMN_SENDING + "= ?";

    //entry is identified by the hashcode
    private static final String removeWhereClause = EntryTable.COLUMN_CONTAINER_ID
            + "=? AND " + EntryTable.COLUMN_ENTRY_HASHCODE + "=?";

    private static final String removeMarkedEntryClause = EntryTable.COLUMN_SENDING + "= ?";

    private static final String updateHashCodeWhereClause = EntryTable.COLUMN_ID + "=?";

    /**
     * Matches by hash only, not by container, so every row with that hash in any container is
     * updated.
     */
    private static final String updateSendingWhereClause = EntryTable.COLUMN_ENTRY_HASHCODE + "=?";

    /**
     * The database is opened here and stays open; write-ahead logging lets reads run alongside the
     * non-exclusive write transactions used below.
     */
    EntryDataSource(Context context) {
        dbHelper = new DBHelper(context);
        open();
        db.enableWriteAheadLogging();
    }

    private void open() throws SQLException {
        db = dbHelper.getWritableDatabase();
    }

    private void close() {
        dbHelper.close();
    }

    /**
     * Inserts the entry into the database.
     * @param entry the entry to insert
     * @param container the container in which to insert the entry
     */
    void insertEntry(IEntry entry, IContainer container) {
        // On a serialization failure the transaction is not marked successful, so nothing is
        // inserted; the exception is only printed and the caller is not told.
        db.beginTransactionNonExclusive();
        try {

            insertEntryWithoutTransaction(entry, container);
            db.setTransactionSuccessful();

        } catch (EntrySerializationException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Inserts the entry into the database without transaction handling.
     * @param entry the entry to insert
     * @param container the container in which to insert the entry
     * @throws EntrySerializationException if entry can't be serialzed
     */
    private void insertEntryWithoutTransaction(IEntry entry, IContainer container)
            throws EntrySerializationException{
        ContentValues values = new ContentValues();
        String serializedEntry;

        serializedEntry = EntrySerializer.getInstance().serialize(entry);

        values.put(EntryTable.COLUMN_CONTAINER_ID, container.getId());
        // The identity hash ties the row to this in-memory object; removal and marking find the
        // row by this value, so they need the same instance.
        values.put(EntryTable.COLUMN_ENTRY_HASHCODE, System.identityHashCode(entry));
        values.put(EntryTable.COLUMN_ENTRY, serializedEntry);
        // New rows always start unmarked.
        values.put(EntryTable.COLUMN_SENDING, 0);


        db.insert(EntryTable.TABLE_NAME, null, values);

        Log.d(LOG_TAG, "inserted into db: " + container.getId() + ", " + entry.getType());
    }

    /**
     * Removes a single entry from the db without transaction handling.
     * @param entry entry to remove
     * @param container container from which to remove the entry
     */
    private void removeSingleEntryWithoutTransaction(IEntry entry, IContainer container)
            throws EntrySerializationException{
        // Scoped to both container and hash, so the same object stored in another container is
        // kept.
        db.delete(EntryTable.TABLE_NAME, removeWhereClause,
                new String[] {container.getId(),Integer.toString(System.identityHashCode(entry))});
        Log.d(LOG_TAG, "removed from db: " + container.getId() + ", " + entry.getType());


    }

    /**
     * Removes and persists entries to/from container in transaction.
     * <p>
     * @param toRemove container update to remove entries from.
     * @param toPersist container update to persist entries to s.
     */
    public void removeAndPersist(ContainerUpdate toRemove, List<ContainerUpdate> toPersist){

        // All removals and insertions commit together; one failed serialization rolls back the
        // whole update.
        db.beginTransactionNonExclusive();
        try {

            for(IEntry e : toRemove.getEntries()){
                removeSingleEntryWithoutTransaction(e, toRemove.getContainer());
            }

            for(ContainerUpdate cUpdate : toPersist) {
                for (IEntry e : cUpdate.getEntries()) {
                    insertEntryWithoutTransaction(e, cUpdate.getContainer());
                }
            }

            db.setTransactionSuccessful();

        } catch (EntrySerializationException e) {
            e.printStackTrace();
        }finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes all entries.
     */
    void removeAll() {

        db.beginTransactionNonExclusive();
        try {
            db.delete(EntryTable.TABLE_NAME, "", null);
            db.setTransactionSuccessful();
            Log.d(LOG_TAG, "remove all entries from persistence successful!");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns all valid entries for a given container.
     *
     * @param container Container to get entries for.
     * @return Entries.
     */
    List<IEntry> getValidEntriesForContainer(IContainer container) {

        List<IEntry> entries = new ArrayList<>();
        Entry entry;

        // The transaction makes all hash rewrites for this container commit together; after a
        // deserialization failure those of the entries read before it, which the returned list
        // holds, are committed too.
        Cursor c = null;
        db.beginTransactionNonExclusive();
        try {
            c = db.rawQuery(selectAllValidFromContainer,
                    new String[]{container.getId(), Integer.toString(0)});

            if (c.moveToFirst()) {
                do {

                    // Index 3 is the entry column because SELECT * follows the TABLE_CREATE order:
                    // id, containerid, entry_hashcode, entry, issending.
                    entry = (Entry) EntrySerializer.getInstance().deserialize(c.getString(3));
                    entries.add(entry);

                    ContentValues args = new ContentValues();
                    // Rebinds the row to the freshly deserialized object so later remove and mark
                    // calls, which match by identity hash, find it.
                    args.put(EntryTable.COLUMN_ENTRY_HASHCODE, System.identityHashCode(entry));
                    db.update(EntryTable.TABLE_NAME,args,
                            updateHashCodeWhereClause, new String[] {Integer.toString(c.getInt(0))});

                    Log.d(LOG_TAG, "inserted entry from persistence to container: " + container.getId() + ": "
                            + entry.getType());
                } while (c.moveToNext());
            }

            db.setTransactionSuccessful();
        } catch (EntrySerializationException e) {
            e.printStackTrace();
            db.setTransactionSuccessful();
        } finally {
            if (c != null) {
                c.close();
            }
            db.endTransaction();
        }


        return entries;
    }

    /**
     * Marks or unmarks an entry (to indicate that entry is currently sent or not successfully sent).
     *
     * @param entry Entry to mark or unmark.
     * @param mark If marked or unmarked.
     */
    void markAsSending(IEntry entry, boolean mark) {

        // Every row whose hash matches the entry is changed, in any container.
        db.beginTransactionNonExclusive();
        try {
            ContentValues args = new ContentValues();
            args.put(EntryTable.COLUMN_SENDING, mark ? 1 : 0);

            db.update(EntryTable.TABLE_NAME, args, updateSendingWhereClause,
                    new String[] {Integer.toString(System.identityHashCode(entry))});
            db.setTransactionSuccessful();
            Log.d(LOG_TAG, "entry with type: " + entry.getType() + " is marked as: " + (mark ? 1 : 0));
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes marked entry from the database.
     */
    void removeMarkedEntry() {

        db.beginTransactionNonExclusive();
        try {

            // Deletes all rows currently marked, however many there are.
            db.delete(EntryTable.TABLE_NAME, removeMarkedEntryClause, new String[]{"1"});
            db.setTransactionSuccessful();
            Log.d(LOG_TAG, "removed marked entry from db");
        } finally {
            db.endTransaction();
        }
    }

    /**
     *
     * @return Returns the entry that is marked.
     *          IMPORTANT: Call this method only in a database restart or when the entry is marked
     *                     since only in these scenarios the entry is assumed to be marked!
     */
    IEntry getNotSuccessfulSendEntry(){
        Log.d(LOG_TAG, "searching for a not successfully sent entry.");
        IEntry entry = null;
        // Runs without a transaction; only the first marked row is returned, and null when
        // none exists or its deserialization fails.
        Cursor c = db.rawQuery(selectMarkedEntry, new String[]{"1"});
        try {
            if (c.moveToFirst()) {
                entry = (Entry) EntrySerializer.getInstance().deserialize(c.getString(3));
                Log.d(LOG_TAG, "found a not successfully sent entry of type: " + entry.getType());
            }
        } catch (EntrySerializationException e) {
            e.printStackTrace();
        } finally {
            c.close();
        }
        return entry;
    }

}
