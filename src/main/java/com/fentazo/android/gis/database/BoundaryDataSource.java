/*
 * Reads and clears rows of the bound table through a SQLite handle obtained from the helper, and
 * turns each row into a Bound. The constructor only builds the helper, so open() must run before
 * any query. Until then each method sees a null handle and returns null, an empty list, or does
 * nothing. Rows are mapped by column position, so allColumns must stay in the Bound constructor's
 * argument order.
 */
package com.fentazo.android.gis.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.fentazo.android.gis.Bound;

import java.util.ArrayList;
import java.util.List;

public class BoundaryDataSource 
{
	/*****************************************************************
	 *  VARIABLES DECLARATION
	 *****************************************************************/
	// Database fields
	private SQLiteDatabase 			database;
	private BoundarySQLiteHelper	dbHelper;
	
	/**
	 * This projection is shared by both queries. cursorToBound reads columns by index 0 to 9, so
	 * reordering this array shifts values into the wrong Bound fields.
	 */
	private String[] allColumns = 
	{ 
			BoundarySQLiteHelper.COLUMN_BOUND_ID,
			BoundarySQLiteHelper.COLUMN_BUILDING_ID,
			BoundarySQLiteHelper.COLUMN_LVL,
			BoundarySQLiteHelper.COLUMN_NODE_1,
			BoundarySQLiteHelper.COLUMN_NODE_2,
			BoundarySQLiteHelper.COLUMN_LAT_1,
			BoundarySQLiteHelper.COLUMN_LNG_1,
			BoundarySQLiteHelper.COLUMN_LAT_2,
			BoundarySQLiteHelper.COLUMN_LNG_2,
			BoundarySQLiteHelper.COLUMN_LENGTH
	};

	/*****************************************************************
	 *  CONSTRUCTOR
	 *****************************************************************/
	public BoundaryDataSource(Context context)
	{
		dbHelper = new BoundarySQLiteHelper(context);
	}

	/*****************************************************************
	 * 
	 * 									DATABASE MANAGEMENT 
	 * 
	 *****************************************************************/
	public void open() throws SQLException
	{
		database = dbHelper.getWritableDatabase();
	}

	public void close() 
	{
		dbHelper.close();
	}
	
	/**
	 * Runs raw SQL only on an opened handle; the result is true whether or not a handle exists.
	 */
	public boolean execSQL(String sql_statement)
	{
		if(this.database != null)
		{
			database.execSQL(sql_statement);
		}
		
		return true;
	}

	
	/*****************************************************************
	 * 
	 * 									BOUND MANAGEMENT
	 * 
	 *****************************************************************/
	public Bound getBound(int bound_id) 
	{
		Bound bound = null;
		
		if(this.database != null)
		{
			// The id goes in as a selection argument against the primary key, so at most one row
			// matches. No match leaves bound null.
			Cursor cursor = 
					database.query(BoundarySQLiteHelper.TABLE_BOUND, 
							allColumns, 
							BoundarySQLiteHelper.COLUMN_BOUND_ID + "=?", 
							new String[] { String.valueOf(bound_id) }, 
							null, 
							null, 
							null);
	
			if (cursor != null) 
			{
				if (cursor.moveToFirst())
				{
					bound = cursorToBound(cursor);
				}
				cursor.close();
			}
		}
		
		return bound;
	}

	public List<Bound> getAllBound() 
	{
		List<Bound> bounds = new ArrayList<Bound>();
		
		if(this.database != null)
		{
			Cursor cursor = 
					database.query(BoundarySQLiteHelper.TABLE_BOUND,
							allColumns, 
							null, 
							null, 
							null, 
							null, 
							null);
	
			// On an empty table moveToFirst leaves the cursor after the last row, so the loop adds
			// nothing and an empty list is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) 
			{
				Bound bound = cursorToBound(cursor);
				bounds.add(bound);
				cursor.moveToNext();
			}
			// Make sure to close the cursor
			cursor.close();
		}
		
		return bounds;
	}
	

	
	/*****************************************************************
	 * 
	 * 									BOUND MANAGEMENT
	 * 
	 *****************************************************************/
	public void clearDatabase()
	{
		if(this.database != null)
		{
			// A null where clause deletes every row of the bound table; the node table is left as
			// it is.
			database.delete(BoundarySQLiteHelper.TABLE_BOUND, null, null);
		}
	}
	
	private Bound cursorToBound(Cursor cursor) 
	{
		Bound bound = null;
		
		if(cursor != null)
		{
			bound = new Bound(cursor.getInt(0),
					cursor.getInt(1),
					cursor.getInt(2),
					cursor.getInt(3),
					cursor.getInt(4),
					cursor.getDouble(5),
					cursor.getDouble(6),
					cursor.getDouble(7),
					cursor.getDouble(8),
					cursor.getInt(9));
		}
		
		return bound;
	}
}
