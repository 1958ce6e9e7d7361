/*
 * Defines the single wap table and opens or creates the waps.db file for WapDataSource; its column
 * constants are shared with that class's queries and column list.
 */
package com.fentazo.android.wps.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class WapSQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_WAPS = "wap";
	public static final String COLUMN_MAC = "mac";
	public static final String COLUMN_LAT = "latitude";
	public static final String COLUMN_LNG = "longitude";
	public static final String COLUMN_LVL = "level";
	public static final String COLUMN_ACC = "accuracy";
	public static final String COLUMN_QUA = "quality_index";
	public static final String COLUMN_SEQ = "seq_index";
	
	private static final String DATABASE_NAME = "waps.db";
	/**
	 * Raising this number makes the next open call onUpgrade, which drops the table and recreates
	 * it empty.
	 */
	private static final int DATABASE_VERSION = 1;
	
	private static final String DATABASE_CREATE = "create table " 
			+ TABLE_WAPS
			+ "("
			+ COLUMN_MAC + " integer primary key, "
			+ COLUMN_LAT + " real, "
			+ COLUMN_LNG + " real, "
			+ COLUMN_LVL + " integer, "
			+ COLUMN_ACC + " real, "
			+ COLUMN_QUA + " real, "
			+ COLUMN_SEQ + " integer"
			+ ")"
			+ ";";

	public WapSQLiteHelper(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	  
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(WapSQLiteHelper.class.getName(),
				"Upgrading database from version " 
				+ oldVersion 
				+ " to " 
	            + newVersion 
	            + ", which will destroy all old data"
	            );
		
		// All stored access points are discarded; no data is migrated between versions.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_WAPS);
		
		onCreate(db);
	}

}
