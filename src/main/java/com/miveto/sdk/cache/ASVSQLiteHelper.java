/*
 * Creates and upgrades the SQLite schema for the ad cache and the log table.
 */
package com.miveto.sdk.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ASVSQLiteHelper extends SQLiteOpenHelper{
     
    /**
     * Column order here sets the cursor positions that ASVSQLiteAdapter reads by index.
     */
    private static final String SCRIPT_CREATE_DATABASE =
        "CREATE TABLE IF NOT EXISTS caching (_id INTEGER PRIMARY KEY, DownloadUrl VARCHAR(255), LocalFilename VARCHAR(255), FileSize INT(8), UpdatedDate INT(15));";

	private static final String SCRIPT_CREATE_LOG_DATABASE =

		"CREATE TABLE IF NOT EXISTS logtable (_id INTEGER PRIMARY KEY, DateTime INT(20), Message VARCHAR(50));";

     
    public ASVSQLiteHelper(Context context, String name,
                    SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
    }
     
    /*Called only once when database is created for the first time.*/
    @Override
    public void onCreate(SQLiteDatabase db) {
      	// Both scripts use IF NOT EXISTS, so running them again leaves an existing table as it is.
      	db.execSQL(SCRIPT_CREATE_DATABASE);
      	db.execSQL(SCRIPT_CREATE_LOG_DATABASE);
    }

	/*Called whenever newVersion != oldVersion*/
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only the cache table is dropped; when onCreate runs again, the log table already
            // exists, so its rows stay.
            db.execSQL("DROP TABLE IF EXISTS " + "caching");
            onCreate(db);
    }
}
