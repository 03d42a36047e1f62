/*
 * Defines the entries table's name, columns and creation SQL; an upgrade drops and recreates the
 * table, so stored entries are lost.
 */
package at.ac.tuwien.mpmandroidlibrary.persistence;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Creates the database table with all columns.
 */

class EntryTable {

    static final String TABLE_NAME = "entries";

    static final String COLUMN_ID = "id";

    static final String COLUMN_CONTAINER_ID = "containerid";

    /**
     * Holds System.identityHashCode of the in-memory entry object; rows are deleted and marked by
     * this value, and it is rewritten whenever rows are loaded back.
     */
    static final String COLUMN_ENTRY_HASHCODE = "entry_hashcode";

    /**
     * Column order matters: EntryDataSource reads the id at cursor index 0 and this serialized
     * entry at index 3.
     */
    static final String COLUMN_ENTRY = "entry";

    /**
     * Stored as 0 or 1; 1 marks the entry currently being sent.
     */
    static final String COLUMN_SENDING = "issending";

    // Database creation SQL statement
    private static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + "("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + COLUMN_CONTAINER_ID + " INTEGER NOT NULL, "
                    + COLUMN_ENTRY_HASHCODE + " INTEGER NOT NULL, "
                    + COLUMN_ENTRY + " BLOB NOT NULL, "
                    + COLUMN_SENDING + " INTEGER NOT NULL);";


    static void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
    }

    static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        Log.w(EntryTable.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }
}
