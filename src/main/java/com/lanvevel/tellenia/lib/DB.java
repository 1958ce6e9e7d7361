/*
 * Stores linked networks, as rows keyed by ref with auth data, remote user id and a check-in flag,
 * plus one profile row with id 1. The read methods return false, null or empty strings on a
 * missing row or an exception instead of throwing. storeNetwork can first register the network
 * with the server through a PUT to "user/network.json" and writes locally only after a successful
 * response. It reports the outcome through NetworkEnableListener. The local write updates or
 * inserts by ref and is retried once after an exception.
 */
package com.lanvevel.tellenia.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.EventListener;

/**
 * Database "tellenia" at version 5, provided through SQLiteAssetHelper from the app's assets.
 * Every method opens and closes the database per call.
 */
public class DB extends SQLiteAssetHelper {
	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 5;

	// Database Name
	private static final String DATABASE_NAME = "tellenia";
	
	/**
	 * Callbacks for storeNetwork. networkDidEnable fires after a local save and
	 * networkAlreadyLinked after a 409 server error. networkDidNotEnable fires on other errors, a
	 * failed request, or a failed local write.
	 */
	public interface NetworkEnableListener extends EventListener {
		void networkDidEnable();
		void networkDidNotEnable();
		void networkAlreadyLinked();
	}	

	public DB(Context context) {
		super(context,DATABASE_NAME,null,DATABASE_VERSION);		
	}

	/**
	 * Counts rows with the given ref; any exception makes the result false.
	 */
	public boolean networkEnabled(String ref) {
		try {
			boolean enabled  = false;
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor c = db.rawQuery("SELECT COUNT(id) AS count FROM networks WHERE ref = ?", new String[] {ref});
			int count = 0;
			
			if (c.moveToFirst())
				count = c.getInt(0);
			
			c.close();
			
			db.close();
			
			enabled = (count > 0);
			
			return enabled;
		} catch(Exception e) {
			return false;	
		}
	}
	
	/**
	 * Like networkEnabled, but the matching row must also have checkin_enabled = 1.
	 */
	public boolean networkCheckinEnabled(String ref) {
		try {
			boolean enabled  = false;
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor c = db.rawQuery("SELECT COUNT(id) AS count FROM networks WHERE ref = ? AND checkin_enabled = 1", new String[] {ref});
			
			int count = 0;
			
			if (c.moveToFirst())
				count = c.getInt(0);
			
			c.close();
			
			db.close();
			
			enabled = (count > 0);
			
			return enabled;
		} catch(Exception e) {
			return false;	
		}
	}
	
	/**
	 * Updates every row with this ref. When no row matches, nothing changes, and any exception is
	 * swallowed.
	 */
	public void networkCheckinEnable(String ref) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put("checkin_enabled","1");
			
			db.update("networks", values, "ref = ?", new String[] {ref});
			db.close();
		} catch(Exception e) {}		
	}
	
	/**
	 * Mirror of networkCheckinEnable that sets the flag to "0".
	 */
	public void networkCheckinDisable(String ref) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put("checkin_enabled","0");
			
			db.update("networks", values, "ref = ?", new String[] {ref});
			db.close();
		} catch(Exception e) {}		
	}
	
	/**
	 * Returns null when no row matches or an exception occurs. auth_data is parsed as JSON, and
	 * the other columns become string primitives, so id and checkin_enabled come back as strings
	 * such as "1".
	 */
	public JsonObject getNetwork(String ref) {
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			
			Cursor aCursor = db.query("networks", new String[] { "id", "ref", "auth_data", "remote_userid", "checkin_enabled" }, "ref = ?", new String[] {ref}, null, null, null);
			
			JsonObject response = null;
			
			if (aCursor.moveToFirst()) {
				response = new JsonObject();
				
				int cols = aCursor.getColumnCount();
				
				for (int i = 0; i < cols; i++) {
					String key = aCursor.getColumnName(i);
					JsonElement value = null;
					
					if (key.equals("auth_data")) {
						try {
							value = new JsonParser().parse(aCursor.getString(i));
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						}
					} else {
						value = new JsonPrimitive(aCursor.getString(i));
					}
					
					response.add(key,value);
				}
			}
			
			aCursor.close();
			
			db.close();
			
			return response;
		} catch(Exception e) { 
			return null;
		}
	}
	
	/**
	 * Returns true when the delete ran without an exception, even if no row matched.
	 */
	public boolean deleteNetwork(String ref) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			db.delete("networks", "ref = ?", new String[] {ref});
			db.close();
			
			return true;
		} catch(Exception e) {
			return false;
		}
		
	}
	
	/**
	 * When skip_remote is true, the network is written locally without contacting the server.
	 */
	public void storeNetwork(final String ref, final String auth_data, final long remote_userid, final NetworkEnableListener listener, final boolean skip_remote) {
		Log.d("Xd", "save user1");
		
		if (!skip_remote) {
			Log.d("Xd", "save user");
			
			new ServerRequest()
				.method(ServerRequest.Method.PUT)
				.path("user/network.json")
				.param("ref",ref)
				.param("auth_data",auth_data)
				.param("remote_userid",Long.toString(remote_userid))
				.listener(new ServerRequest.ServerRequestListener() {					
					@Override
					public void serverRequestDidReceiveResponse(ServerRequest server_request, JsonElement response) {
						// A repeat value of 0 allows one retry of the local write.
						storeNetworkLocal(ref, auth_data, remote_userid, listener, 0);
					}
					
					@Override
					public void serverRequestDidReceiveError(ServerRequest server_request, int status_code, JsonElement response) {
						if (listener != null) {
							if (status_code == 409) {
								listener.networkAlreadyLinked();
							} else {
								listener.networkDidNotEnable();	
							}
						}
					}
					
					@Override
					public void serverRequestDidFail() {
						if (listener != null)
							listener.networkDidNotEnable();
					}
				})
				.execute();
		} else {
			storeNetworkLocal(ref, auth_data, remote_userid, listener, 0);
		}
	}
	
	/**
	 * Always sets checkin_enabled to 1, so storing a network again turns check-in sharing back on.
	 */
	private void storeNetworkLocal(final String ref, final String auth_data, final long remote_userid, final NetworkEnableListener listener, final int repeat) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("ref", ref);
		values.put("auth_data", auth_data);
		values.put("remote_userid",remote_userid);
		values.put("checkin_enabled","1");
				
		if (!db.isOpen() && listener != null) {
			listener.networkDidNotEnable();		
			return;
		}
		
		Cursor aCursor = null;
		
		try {
			aCursor = db.query("networks", new String[] { "id" }, "ref = ?", new String[] {ref}, null, null, null);
			aCursor.moveToFirst();
			
			// An existing row with this ref is updated by its id; otherwise a row is inserted,
			// which keeps one row per ref on this path.
			if (aCursor.getCount() > 0) {
				int id = aCursor.getInt(0);
				db.update("networks", values, "id='" + id + "'", null);
			} else {
				db.insert("networks", null, values);
			}
		} catch (Exception e) {
			if (aCursor != null && !aCursor.isClosed())
				aCursor.close();
			
			if (db != null && db.isOpen())
				db.close();
			
			// Retry once before giving up
			if (repeat == 1) {
				if (listener != null)
					listener.networkDidNotEnable();
				
				return;
			}
			
			storeNetworkLocal(ref, auth_data, remote_userid, listener, 1);
			
			return;
		}
		
		if (aCursor != null && !aCursor.isClosed())
			aCursor.close();
		
		if (db != null && db.isOpen())
			db.close();
		
		if (listener != null)
			listener.networkDidEnable();
	}
	
	/**
	 * Always writes the profile as id 1, updating it if present and inserting it otherwise.
	 * Exceptions only close resources.
	 */
	public void storeProfile(String profile_photo_url, String firstname, String lastname) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("profile_photo", profile_photo_url);
		values.put("firstname", firstname);
		values.put("lastname", lastname);
		values.put("id","1");
		
		Cursor aCursor = null;
		
		try {
			aCursor = db.query("profile", new String[] { "id" }, "id=1", null, null, null, null);
			aCursor.moveToFirst();
			
			if (aCursor.getCount() > 0) {
				int id = aCursor.getInt(0);
				int updated_rows = db.update("profile", values, "id=1", null);
				
				Log.d("xd","profile updated: " + updated_rows);
			} else {
				long id = db.insert("profile", null, values);
				
				Log.d("xd","profile inserted: " + id);
			}
		} catch (Exception e) {
			if (aCursor != null && !aCursor.isClosed())
				aCursor.close();
			
			if (db != null && db.isOpen())
				db.close();
			
			return;
		}
		
		if (aCursor != null && !aCursor.isClosed())
			aCursor.close();
		
		if (db != null && db.isOpen())
			db.close();		
	}
	
	/**
	 * Returns the keys profile_photo_url, firstname and lastname, with the profile_photo column
	 * mapped to profile_photo_url. All three are empty strings when no row exists or an exception
	 * occurs.
	 */
	public JsonObject getProfile() {
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor aCursor = null;
		
		JsonObject profile = new JsonObject();
		
		try {
			aCursor = db.query("profile", new String[] { "profile_photo", "firstname", "lastname" }, "id=1", null, null, null, null);
			aCursor.moveToFirst();
			
			
			if (aCursor.getCount() > 0) {
				profile.add("profile_photo_url",new JsonPrimitive(aCursor.getString(0)));
				profile.add("firstname",new JsonPrimitive(aCursor.getString(1)));
				profile.add("lastname",new JsonPrimitive(aCursor.getString(2)));
				
			} else {
				profile.add("profile_photo_url",new JsonPrimitive(""));
				profile.add("firstname",new JsonPrimitive(""));
				profile.add("lastname",new JsonPrimitive(""));
			}
			
		} catch (Exception e) {
			if (aCursor != null && !aCursor.isClosed())
				aCursor.close();
			
			if (db != null && db.isOpen())
				db.close();
			
			profile.add("profile_photo_url",new JsonPrimitive(""));
			profile.add("firstname",new JsonPrimitive(""));
			profile.add("lastname",new JsonPrimitive(""));
			
			return profile;
		}
		
		if (aCursor != null && !aCursor.isClosed())
			aCursor.close();
		
		if (db != null && db.isOpen())
			db.close();
		
		return profile;
	}
}
