/*
 * Links a Foursquare account the same way the Facebook network does, but each object owns its own
 * Foursquare client. The constructor restores a stored access token. _enable authorizes, reads the
 * user through request("users/self") on a background thread and stores the token with the user id.
 * The request overloads default to GET with empty parameters and strip Foursquare's outer
 * "response" wrapper, which _getUser relies on to find "user".
 */
package com.lanvevel.tellenia.lib.network;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.jiramot.foursquare.android.DialogError;
import com.jiramot.foursquare.android.Foursquare;
import com.jiramot.foursquare.android.FoursquareError;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.lib.DB;
import com.lanvevel.tellenia.lib.Network;

import java.io.IOException;
import java.net.MalformedURLException;

public class Network_Foursquare extends Network {

	/**
	 * Constants
	 */
	protected static final String _ref = "foursquare";
	
	/**
	 * The client and the token it holds belong to this object, not to BaseActivity.
	 */
	protected final Foursquare foursquare = new Foursquare("FOURSQUARE_CLIENT_ID", "FOURSQUARE_CLIENT_SECRET", "http://www.redirect.example");
	/**
	 * Field initializers run before the constructor body, so this row is already loaded when the
	 * constructor checks it.
	 */
	public JsonObject network = BaseActivity.db.getNetwork(_ref);


	/**
	 * Constructor.
	 */
	public Network_Foursquare() {
		super(_ref);

		if ( network != null )
			foursquare.setAccessToken(network.get("auth_data").getAsJsonObject().get("accessToken").getAsString());
	}


	public JsonObject request(String method_name) throws MalformedURLException, IOException, Exception {
		return request(method_name, new Bundle(), "GET");
	}
	
	public JsonObject request(String method_name, Bundle parameters) throws MalformedURLException, IOException, Exception {
		return request(method_name, parameters, "GET");
	}

	/**
	 * Unwraps the envelope: {"meta":{...},"response":{"user":{...}}} becomes {"user":{...}}. A
	 * missing or JSON-null "response" returns the whole object.
	 */
	public JsonObject request(String method_name, Bundle parameters, String method) throws MalformedURLException, IOException, Exception {
		JsonObject response = foursquare.request(method_name, parameters, method);
		if ( response.get("response") != null && !response.get("response").isJsonNull())
			response = response.get("response").getAsJsonObject();
		return response;
	}
	
	
	/**
	 * Enable a Network object
	 */
	protected void _enable(final NetworkListener callback, final boolean skipRemote) {
		foursquare.authorize(BaseActivity.current, 
				new Foursquare.DialogListener() {

					// Each failure path below calls networkDidNotEnable(false), on the UI thread
					// when an activity is current.
					public void onFoursquareError(FoursquareError e) {
						e.printStackTrace();
						if ( null != callback) {
							if ( BaseActivity.current != null )
								BaseActivity.current.runOnUiThread(
									new Runnable() { public void run() {
										callback.networkDidNotEnable(false);
									}}
								);
							else
								callback.networkDidNotEnable(false);
						}
					}
					
					public void onError(DialogError e) {
						e.printStackTrace();
						if ( null != callback) {
							if ( BaseActivity.current != null )
								BaseActivity.current.runOnUiThread(
									new Runnable() { public void run() {
										callback.networkDidNotEnable(false);
									}}
								);
							else
								callback.networkDidNotEnable(false);
						}
					}
					
					public void onCancel() {
						if ( null != callback) {
							if ( BaseActivity.current != null )
								BaseActivity.current.runOnUiThread(
									new Runnable() { public void run() {
										callback.networkDidNotEnable(false);
									}}
								);
							else
								callback.networkDidNotEnable(false);
						}
					}

					public void onComplete(Bundle values) {
						new Thread(new Runnable() {
							public void run() {
								JsonObject auth_data = new JsonObject();
								// Takes the token the finished authorization left in the client,
								// in the same shape the constructor reads back.
								auth_data.add("accessToken",new JsonPrimitive(foursquare.getAccessToken()));
								
								JsonObject response = null;
								try {
									response = _getUser();
								}catch(Exception e){
									e.printStackTrace();
									Log.d("xd","foursquare - failed to get user");
									if ( null != callback ) {
										if ( BaseActivity.current != null )
											BaseActivity.current.runOnUiThread(
												new Runnable() { public void run() {
													callback.networkDidNotEnable(false);
												}}
											);
										else
											callback.networkDidNotEnable(false);
									}
									return;
								}
								
								// Updates the in-memory row right away, so this object holds the
								// new token before the database write reports back.
								network = new JsonObject();
								network.add("auth_data", auth_data);
								final JsonObject user = response;
								// The user's "id" is read as a long and becomes the key of the
								// stored link.
								BaseActivity.db.storeNetwork(_ref, new Gson().toJson(auth_data), user.get("id").getAsLong(), new DB.NetworkEnableListener() {
										public void networkDidEnable() {
											BaseActivity.current.runOnUiThread(
												new Runnable() { public void run() {
													if ( null != callback )
														callback.networkDidEnable(_ref, user);
												}}
											);
										}
										
										public void networkDidNotEnable() {
											BaseActivity.current.runOnUiThread(
												new Runnable() { public void run() {
													if ( null != callback )
														callback.networkDidNotEnable(false);
												}}
											);
										}
										
										public void networkAlreadyLinked() {
											new AlertDialog.Builder(BaseActivity.current)
												.setTitle("Network - Foursquare")
												.setMessage("This Foursquare account is linked to another snapp! account")
												.setPositiveButton("OK", null)
												.show();
											BaseActivity.current.runOnUiThread(
												new Runnable() { public void run() {
													if ( null != callback )
														callback.networkDidNotEnable(true);
												}}
											);
										}
									},
									skipRemote
								);
							}
						}).start();
					}
				}
			);				

	}


	/**
	 * After unwrapping, the user must be a JSON object under "user". Anything else throws, which
	 * onComplete reports as a failed enable.
	 */
	public JsonObject _getUser() throws Exception {
		JsonObject response = request("users/self");
		if ( response.get("user") != null && response.get("user").isJsonObject() ) {
			return response.get("user").getAsJsonObject();
		} else {
			throw new Exception();
		}
	}
}
