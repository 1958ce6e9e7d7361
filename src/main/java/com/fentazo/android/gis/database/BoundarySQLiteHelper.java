/*
 * Defines the schema of the local SQLite file for node points and boundary segments, and lets
 * SQLiteOpenHelper create or rebuild it. BoundaryDataSource builds its projection and queries from
 * the column-name constants. onCreate makes the node table before the bound table, whose two node
 * columns reference it. onUpgrade drops both tables and recreates them, so any version change
 * discards stored data.
 */
package com.fentazo.android.gis.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class BoundarySQLiteHelper extends SQLiteOpenHelper
{
	 public static final String TABLE_NODE = "node";
	 public static final String COLUMN_NODE_ID = "node_id";
	 public static final String COLUMN_LAT = "latitude";
	 public static final String COLUMN_LNG = "longitude";
	 
	 public static final String TABLE_BOUND = "bound";
	 public static final String COLUMN_BOUND_ID = "bound_id";
	 public static final String COLUMN_BUILDING_ID = "building_id";
	 public static final String COLUMN_LVL = "level";
	 public static final String COLUMN_NODE_1 = "node_1";
	 public static final String COLUMN_NODE_2 = "node_2";
	 public static final String COLUMN_LAT_1 = "latitude_1";
	 public static final String COLUMN_LNG_1 = "longitude_1";
	 public static final String COLUMN_LAT_2 = "latitude_2";
	 public static final String COLUMN_LNG_2= "longitude_2";
	 public static final String COLUMN_LENGTH= "length";

	 private static final String DATABASE_NAME = "gis.db";
	 /**
	  * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing file, which
	  * empties both tables.
	  */
	 private static final int DATABASE_VERSION = 1;

	// Database creation sql statement
	private static final String DATABASE_CREATE_TABLE_NODE = 
			"create table "
			+ TABLE_NODE  + "("
			+ COLUMN_NODE_ID 	+ " integer primary key autoincrement, "
			+ COLUMN_LAT 		+ " real, "
		    + COLUMN_LNG 		+ " real"
		    + ");";

	/**
	 * Bound rows store their end coordinates in their own columns next to the node references, so
	 * reading a segment needs no join with the node table.
	 */
	private static final String DATABASE_CREATE_TABLE_BOUND = 
			"create table "
			+ TABLE_BOUND  + "("
			+ COLUMN_BOUND_ID 	+ " integer primary key autoincrement, "
			+ COLUMN_BUILDING_ID+ " integer, "
			+ COLUMN_LVL		+ " integer, "
			+ COLUMN_NODE_1 	+ " integer REFERENCES " + TABLE_NODE + ", "
			+ COLUMN_NODE_2 	+ " integer REFERENCES " + TABLE_NODE + ", "
			+ COLUMN_LAT_1 		+ " real, "
		    + COLUMN_LNG_1 		+ " real, "
		    + COLUMN_LAT_2 		+ " real, "
		    + COLUMN_LNG_2	 	+ " real, "
		    + COLUMN_LENGTH	 	+ " integer"
		    + ");";
	
	
	public BoundarySQLiteHelper(Context context) 
	{
		// The null factory selects SQLiteOpenHelper's default cursor factory. The file is opened,
		// and onCreate run, only on the first getReadableDatabase or getWritableDatabase call.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) 
	{
		// create tables
		database.execSQL(DATABASE_CREATE_TABLE_NODE);
		database.execSQL(DATABASE_CREATE_TABLE_BOUND);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		Log.w(BoundarySQLiteHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		  
		// Bound is dropped before node, the reverse of creation order, since bound holds the
		// references.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOUND);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NODE);

		onCreate(db);
	}
}
