/*
 * Opens the SQLite database file mpmpersistence.db and leaves creating and upgrading its table to
 * EntryTable.
 */
package at.ac.tuwien.mpmandroidlibrary.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates and upgrades database.
 * <p>
 */

public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "mpmpersistence.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files, which drops all
     * stored entries.
     */
    private static final int DATABASE_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        EntryTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        EntryTable.onUpgrade(db, oldVersion, newVersion);
    }

}
