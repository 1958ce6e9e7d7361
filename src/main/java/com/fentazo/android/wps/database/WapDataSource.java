/*
 * Stores wireless access point records in a local SQLite table, looks them up, and matches Wi-Fi
 * scan results against them. A WapSQLiteHelper supplies the shared database field, and open() must
 * succeed before any query. Each method checks that field; when it is null, the method calls
 * open() and returns an empty or null result instead of querying. cursorToWap turns rows into Wap
 * objects, and fetch_scaned_macs pairs those lookups with live scan levels.
 */
package com.fentazo.android.wps.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.wifi.ScanResult;

import com.fentazo.android.loc8rengine.Loc8rEngine;
import com.fentazo.android.wps.Wap;

import java.util.ArrayList;
import java.util.List;

public class WapDataSource {

	// Database fields
	private SQLiteDatabase database;
	private WapSQLiteHelper dbHelper;
	/**
	 * Column order matters: cursorToWap reads values by index 0 to 6, so reordering this array
	 * requires changing it too.
	 */
	private String[] allColumns = { 
			WapSQLiteHelper.COLUMN_MAC, 
			WapSQLiteHelper.COLUMN_LAT,
			WapSQLiteHelper.COLUMN_LNG,
			WapSQLiteHelper.COLUMN_LVL, 
						WapSQLiteHelper.COLUMN_ACC,
						WapSQLiteHelper.COLUMN_QUA, 
						WapSQLiteHelper.COLUMN_SEQ
						};

	public WapDataSource(Context context) {
		dbHelper = new WapSQLiteHelper(context);
	}

	public void open(){
		try {
			// On failure the exception is only printed and database stays null, so later calls
			// fall back to retrying open().
			database = dbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
	}
	
	public void close() {
		dbHelper.close();
	}
	
	public boolean execSQL(String sql_statement) {
	     // Uses the method execSQL to perform batched updates of data
		if(database != null)
			database.execSQL(sql_statement);
		else {
			// In this branch the statement is not executed, yet true is still returned.
			open();
		}
		return true;
    }
	
	/**
	 * Finds and returns a Wap, based on the MAC address (ie. unique)
	 * 
	 * @param mac
	 * @return Wap
	 */
	public Wap getWap(long mac){
		
		Wap wap = null;
		Cursor cursor;
		
		if(database != null){
			// mac is the table's primary key, so at most one row matches and only the first is
			// read.
			cursor = database.query(
					WapSQLiteHelper.TABLE_WAPS, 
					allColumns, 
					WapSQLiteHelper.COLUMN_MAC + "=?",
					new String[]{String.valueOf(mac)}, 
					null, 
					null, 
					null);

			if (cursor != null && cursor.moveToFirst()) {
				wap = cursorToWap(cursor);
			}
			if (cursor != null)
				cursor.close();
		} else
			open();
		
		return wap;
	}

	public List<Wap> getAllWap() {
		List<Wap> waps = new ArrayList<Wap>();

		if(database != null){
			Cursor cursor = database.query(WapSQLiteHelper.TABLE_WAPS,
					allColumns, null, null, null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Wap wap = cursorToWap(cursor);
				waps.add(wap);
				cursor.moveToNext();
			}
			// always close the cursor
			cursor.close();
		} else
			open();

		return waps;
	}
	
	/**
	 * Removes the contents of the whole database
	 */
	public void clearDatabase() {

		if(database != null)
			database.delete(WapSQLiteHelper.TABLE_WAPS, null, null);
		else {
			open();
		}
	}
	
	/**
    gets coordinates of scanned macs
    in one array
	 */
	public ArrayList<Wap> fetch_scaned_macs(List<ScanResult> sr) {
 
        ArrayList<Wap> al = new ArrayList<Wap>();
        
        if(sr != null){
        
        int n = sr.size();
        
	           for (int i=0; i<n; i++) {
	        	   
	        	   ScanResult scanResult = sr.get(i); 
                   String cap = scanResult.capabilities;
                   // Scan entries whose capabilities mention IBSS, meaning ad-hoc networks, are
                   // skipped.
                   if (!cap.contains("IBSS"))
				{
                       long macint = Loc8rEngine.macToInteger(scanResult.BSSID);
                       int rssi = scanResult.level;
                       Wap waps = getWap(macint);
                       // Access points absent from the table are dropped. A known one gets the
                       // current scan level as its RSSI, so the result pairs stored coordinates
                       // with live signal strength.
                       if(waps != null){
                       	waps.setRSSI(rssi);
                           al.add(waps); 
                       }

				}
            }
 			}
 
        return al;
	}
	
	private Wap cursorToWap(Cursor cursor) {
		Wap wap = null;
		
		if(cursor != null){
			wap = new Wap(
				cursor.getLong(0), //mac address
				cursor.getDouble(1), //latitude
				cursor.getDouble(2), //longitude
				cursor.getInt(3),  //level
						cursor.getDouble(4),
						cursor.getDouble(5),
						cursor.getInt(6) //index
						);
		}

		return wap;
	}
}
