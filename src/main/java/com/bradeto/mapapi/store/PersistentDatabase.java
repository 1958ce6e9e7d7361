/*
 * Stores cache version records in an SQLite table, one row per stored response. Each row holds a
 * request key, the request and response languages, a response version, an ETag, a reference string
 * and a community id. open must be called before any insert, delete or query, since they all use
 * the db field it sets, and close releases the helper's connection. Lookups build VersionInfo
 * objects or reference lists from cursor columns read by fixed index.
 */
package com.bradeto.mapapi.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

class PersistentDatabase {

    private static final String KEY_ROWID = "_id";
    
	private static final String KEY_REQ_KEY = "requestKey";
	private static final String KEY_REQ_LANG = "requestLang";
	private static final String KEY_RESP_LANG = "responseLang";
	private static final String KEY_RESP_VER = "responseVersion";
	private static final String KEY_ETAG = "eTag";
    private static final String KEY_REFERENCE = "reference";
    private static final String KEY_CID = "cid";
	
	private static final String DATABASE_NAME = "BradetoMap";
	/**
	 * SQLite table names are case-insensitive, so this name and the versionInfo used in the create
	 * and drop statements refer to the same table.
	 */
	private static final String DATABASE_TABLE = "VersionInfo";
	/**
	 * Raising this number makes onUpgrade drop and recreate the table, losing every cached record.
	 */
	private static final int DATABASE_VERSION = 2;
 
	private static final String TAG = "BradetoMapDatabase";

	/**
	 * These indexes follow the order of QUERY_COLUMNS, where _id is 0; reordering that array
	 * without updating them reads the wrong columns.
	 */
	private static final int REQ_KEY_COLUMN = 1;
    private static final int REQ_LANG_COLUMN = 2;
    private static final int RES_LANG_COLUMN = 3;
	private static final int RES_VER_COLUMN = 4;
	private static final int ETAG_COLUMN = 5;
    private static final int REF_COLUMN = 6;
    private static final int CID_COLUMN = 7;
	
    private static final String VERSION_INFO_CREATE = "create table versionInfo ("
            + KEY_ROWID + " integer primary key autoincrement, " + KEY_REQ_KEY
            + " text," + KEY_REQ_LANG
            + " text," + KEY_RESP_LANG
            + " text," + KEY_RESP_VER
            + " integer," + KEY_ETAG
            + " text," + KEY_REFERENCE
            + " text," + KEY_CID
            + " integer)";
    
    private static final String[] QUERY_COLUMNS = new String[] 
        { KEY_ROWID, KEY_REQ_KEY, KEY_REQ_LANG, KEY_RESP_LANG, KEY_RESP_VER, KEY_ETAG
            , KEY_REFERENCE, KEY_CID };
    
	private final Context context; 
	
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;
	
	public PersistentDatabase(Context ctx) 
	{
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}
		
	private static class DatabaseHelper extends SQLiteOpenHelper 
	{
		DatabaseHelper(Context context) 
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			db.execSQL(VERSION_INFO_CREATE);
		}
		
		@Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            
            if (!db.isReadOnly()) {
                // Enable foreign key constraints
                db.execSQL("PRAGMA foreign_keys=ON;");
            }
        }

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// No migration is done; the old table and all its rows are discarded before it is
			// recreated.
			db.execSQL("DROP TABLE IF EXISTS versionInfo");
			onCreate(db);
		}
	}    
    
    //---opens the database---
    public void open() throws SQLException 
    {
        // getWritableDatabase creates or upgrades the database through DatabaseHelper when needed.
        db = DBHelper.getWritableDatabase();
    }

    //---closes the database---    
    public void close() 
    {
        DBHelper.close();
    }
    
    /**
     * Insert a new version entry
     * @param versionInfo
     * @param reference
     * @return ID assigned to row.
     */
    public long insertData( VersionInfo versionInfo, String reference) {
        ContentValues initialValues = new ContentValues();
        
        initialValues.put(KEY_REQ_KEY, versionInfo.requestKey );
        initialValues.put(KEY_REQ_LANG, versionInfo.requestLang );
        initialValues.put(KEY_RESP_LANG, versionInfo.responseLang);
        initialValues.put(KEY_RESP_VER, versionInfo.responseVersion );
        initialValues.put(KEY_ETAG, versionInfo.eTag );
        initialValues.put(KEY_REFERENCE, reference );
        initialValues.put(KEY_CID, versionInfo.cid );
        
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
        return db.insert(DATABASE_TABLE, null, initialValues);
    }
    
    public boolean deleteReferencedRecords( String reference) {
        // Removes every row that shares this reference and returns true if at least one was
        // deleted.
        return db.delete( DATABASE_TABLE, KEY_REFERENCE + "=?", new String[] { String.valueOf(reference) }) > 0;
    }
    
    public boolean deleteCommunityRecords( int cid) {
        // cid is embedded in the where clause as a quoted literal; the integer affinity of the cid
        // column lets it match the stored numbers.
        return db.delete( DATABASE_TABLE, KEY_CID + "='" + cid + "'", null) > 0;
    }
    
    
    //---retrieves the entries for a requestKey
    public ArrayList<VersionInfo> loadVersions( String requestKey) {
        ArrayList<VersionInfo> versionList = null;
        
        try {
            // Because _id is selected and unique, the distinct flag merges no rows.
            Cursor c = 
                    db.query(true, DATABASE_TABLE, QUERY_COLUMNS, 
                            KEY_REQ_KEY + "=?", new String[] { String.valueOf(requestKey) },
                    null, null, null, null);
    
            // With no matching rows this yields an empty list, not null; null is returned only
            // when the query throws.
            if (c != null) {
            	versionList = new ArrayList<VersionInfo>();
            	VersionInfo versionInfo;
            	
                while (c.moveToNext()) {
                	// _id (column 0) is not copied into the VersionInfo.
                	versionInfo = new VersionInfo();
                	
                    versionInfo.requestKey = c.getString( REQ_KEY_COLUMN);
                    versionInfo.requestLang = c.getString(REQ_LANG_COLUMN);
                    versionInfo.responseLang = c.getString(RES_LANG_COLUMN);
                    versionInfo.responseVersion = c.getInt(RES_VER_COLUMN);
                    versionInfo.eTag = c.getString(ETAG_COLUMN);
                    versionInfo.reference = c.getString(REF_COLUMN);
                    versionInfo.cid = c.getInt(CID_COLUMN);
                    
                    versionList.add(versionInfo);
                }

                c.close();
            }
        } catch( Exception ex) {
            ex.printStackTrace();
            versionList = null;
        }
        
        return versionList;
    }
    
    public ArrayList<String> loadCommunityFileList( int cid) {
        ArrayList<String> fileNameList = null;
        
        try {
            Cursor c = 
                    db.query(true, DATABASE_TABLE, QUERY_COLUMNS, 
                            KEY_CID + "='" + cid + "'", null,
                    null, null, null, null);
    
            fileNameList = new ArrayList<String>();
            
            if( c != null) {
            	String fileName;
            	
                while (c.moveToNext()) {
                    fileName = c.getString(REF_COLUMN);
                    
                    // Several rows can share one reference, so the contains check keeps each
                    // reference once, in order of first appearance.
                    if( !fileNameList.contains( fileName))
                        fileNameList.add( fileName);
                }
    
                c.close();
            }
        } catch( Exception ex) {
            ex.printStackTrace();
            // As with loadVersions, null signals a failed query and an empty list means no rows.
            fileNameList = null;
        }
        
        return fileNameList;
    }
}
