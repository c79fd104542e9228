/*
 * Stores and looks up cached ad downloads and log messages in a local SQLite database, through a
 * helper that creates the tables. A caller first runs openToRead or openToWrite, which sets the
 * shared database handle; every query and insert method uses that handle. Cache lookups do not
 * filter in SQL: each one reads the whole caching table and compares values in Java. close only
 * releases the helper while the static adapter in ASVAdManager is set.
 */
package com.miveto.sdk.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.miveto.sdk.manager.ASVAdManager;

import java.util.ArrayList;

public class ASVSQLiteAdapter {
     
    public static final String DB_NAME = "asvcacheads.db";
    public static final String DB_TABLE = "caching";
    /**
     * Column names match the caching table built by ASVSQLiteHelper, but the lookups below read
     * cursor columns by position (1 DownloadUrl, 2 LocalFilename, 4 UpdatedDate), so they depend
     * on the column order in that create script.
     */
    public static final String KEY_ID = "_id";
    public static final String KEY_DOWNLOAD_URL = "DownloadUrl";
    public static final String KEY_LOCAL_FILENAME = "LocalFilename";
    public static final String KEY_FILESIZE = "FileSize";
    public static final String KEY_UPDATED_DATE = "UpdatedDate";

    /**
     * Passed to the helper; raising it makes the helper's onUpgrade drop and recreate the caching
     * table.
     */
    public static final int DB_VERSION = 1;
     
    private Context context;
    private ASVSQLiteHelper sqLiteHelper;
    private SQLiteDatabase sqLiteDatabase;
     
    public ASVSQLiteAdapter(Context ctx)
    {
        context = ctx;
    }
     
	    /**
	     * Each call builds a new helper, but an already open handle is kept, so calling this after
	     * openToWrite leaves the writable handle in place.
	     */
	    public ASVSQLiteAdapter openToRead() throws SQLException 
	    {          
	        sqLiteHelper = new ASVSQLiteHelper(context, DB_NAME, null, DB_VERSION);
	        if(sqLiteDatabase==null || !sqLiteDatabase.isOpen())
	        	sqLiteDatabase = sqLiteHelper.getReadableDatabase();
	        return this;
	    }
	     
	    /**
	     * Must run, or openToRead must, before any insert, delete or query, because the database
	     * handle starts out null.
	     */
	    public ASVSQLiteAdapter openToWrite() throws SQLException 
	    {          
	        sqLiteHelper = new ASVSQLiteHelper(context, DB_NAME, null, DB_VERSION);
	        if(sqLiteDatabase==null || !sqLiteDatabase.isOpen())
	        	sqLiteDatabase = sqLiteHelper.getWritableDatabase();        
	        return this;
	    }
    
    
     
    /**
     * Returns the new row id, or -1 if SQLite rejects the row. DownloadUrl has no unique
     * constraint, so inserting the same URL twice stores two rows.
     */
    public long insert(String DownloadUrl, String LocalFilename, long FileSize, long UpdatedDate)
    {
        //Create a new row of values to insert.
        ContentValues contentValues = new ContentValues();
         
        //Assign values for each row.
        contentValues.put(KEY_DOWNLOAD_URL, DownloadUrl);
        contentValues.put(KEY_LOCAL_FILENAME, LocalFilename);
        contentValues.put(KEY_FILESIZE, FileSize);
        contentValues.put(KEY_UPDATED_DATE, UpdatedDate);
         
        //Insert the row.
        return sqLiteDatabase.insert(DB_TABLE, null, contentValues);
    }
     
    /**
     * Returns the number of cache rows removed; the log table is left as it is.
     */
    public int deleteAll()
    {
        return sqLiteDatabase.delete(DB_TABLE, null , null);
         
    }
    
    /**
     * Compares each row's DownloadUrl with key and returns that row's LocalFilename, or null when
     * no row matches. The loop does not stop at a match, so with duplicate URLs the last matching
     * row wins. key must be non-null because key.equals is called on it.
     */
    public String getLocalFilename(String key){
    	String filename = null;
    	Cursor cursor =sqLiteDatabase.query(DB_TABLE, null, null, null, null, null, null );
    	
    	// On an empty table, moving to position 0 leaves the cursor after the last row, so the
    	// loop is skipped.
    	cursor.moveToPosition( 0);
    	while (!cursor.isAfterLast()) {
    		String url = cursor.getString( 1);
    		if(key.equals(url))
    		{
    			filename=cursor.getString(2);
    		}
    		cursor.moveToNext();
    	}
    	if (cursor != null && !cursor.isClosed()) {
    	    cursor.close();
    	}
    	return filename;
	}
    
/**
 * Returns true only when every entry in the list matches some row's DownloadUrl, and re-queries
 * the whole table for each entry. An empty list never enters the loop, so the result stays false.
 */
public boolean isExist(ArrayList<String> array){
    	
    	boolean status=false;
    	// Each found entry lowers count by one: for three URLs of which two are cached, count ends
    	// at 1 and the result is false. A URL listed twice is counted twice.
    	int count =array.size();
    	for(String key: array)
    	{
    	
	    	Cursor cursor =sqLiteDatabase.query(DB_TABLE, null, null, null, null, null, null );
	  
	    	cursor.moveToPosition( 0);
	    	while (!cursor.isAfterLast()) {
	    		String url = cursor.getString( 1);
	    			if(key.equals(url))
	    			{
	    				count--;
	    				break;
	    			}
	    		cursor.moveToNext();
	    	}
	    	if (count == 0) {
	    		status = true;
	    		
	    	}
	    	if (cursor != null && !cursor.isClosed()) {
	    	    cursor.close();
	    	}
    	}
    	return status;
	}

	/**
	 * Stops at the first row whose DownloadUrl equals key and returns true; otherwise returns
	 * false.
	 */
	public Boolean isUrlExist(String key){
	    	
	    	Boolean status = false;
	    	Cursor cursor =sqLiteDatabase.query(DB_TABLE, null, null, null, null, null, null );
		  
	    	cursor.moveToPosition( 0);
	    	while (!cursor.isAfterLast()) {
	    		String url = cursor.getString( 1);
	    			if(key.equals(url))
	    			{
	    				status = true;
	    				break;
	    			}
	    		cursor.moveToNext();
	    	}
	    	if (cursor != null && !cursor.isClosed()) {
	    	    cursor.close();
	    	}
	    	return status;
		}
	/**
	 * key is matched against the UpdatedDate column read as text, not against the URL.
	 */
	public void deleteRow(String key){
	    	
	    	
	    	Cursor cursor =sqLiteDatabase.query(DB_TABLE, null, null, null, null, null, null );
	  
	    	cursor.moveToPosition( 0);
	    	while (!cursor.isAfterLast()) {
	    		String url = cursor.getString( 4);
	    			if(key.equals(url))
	    			{
	    				// The SQL condition removes every row with that UpdatedDate, so the scan
	    				// can stop after the first match.
	    				sqLiteDatabase.delete(DB_TABLE, KEY_UPDATED_DATE + "=?", new String[] { key });
	    				break;
	    			}
	    		cursor.moveToNext();
	    	}
	    	if (cursor != null && !cursor.isClosed()) {
	    	    cursor.close();
	    	}
	    
		}
	
/**
 * Column and table names for the log table that ASVSQLiteHelper creates next to the cache table.
 */
public static final String KEY_DATE_TIME = "DateTime";
public static final String KEY_LOG_MESSAGE = "Message";
public static final String DB_LOG_TABLE = "logtable";

/**
 * Overload that writes to the log table instead of the cache table; returns the row id or -1.
 */
public long insert(String logDateTime, String logMsg){
	
	ContentValues contValues = new ContentValues();
	
	contValues.put(KEY_DATE_TIME, logDateTime);
	contValues.put(KEY_LOG_MESSAGE, logMsg);
	
	return sqLiteDatabase.insert(DB_LOG_TABLE, null, contValues);
}

/**
 * The cursor is returned open and covers every log row; the caller must close it.
 */
public Cursor queueAll() {
    Cursor cursor = sqLiteDatabase.query(DB_LOG_TABLE, null, null, null, null, null, null );
    return cursor;
}

public int deleteAllLogs(){
	return sqLiteDatabase.delete(DB_LOG_TABLE, null, null);
}	
     
    /**
     * Does nothing unless the static adapter in ASVAdManager is set and an open call has created a
     * helper.
     */
    public void close()
    {
  	  if(ASVAdManager.mySQLiteAdapter != null && sqLiteHelper != null){
          sqLiteHelper.close();
    	}
    }

}
