/*
 * Links a Facebook account to the app. The constructor restores a saved access token from the
 * local database into the shared Facebook client held by BaseActivity. _enable runs the
 * authorization dialog and, on success, fetches the user profile on a background thread, then
 * stores the token and user id through DB.storeNetwork. Each outcome reaches the NetworkListener,
 * on the UI thread of BaseActivity.current when one exists: failures call
 * networkDidNotEnable(false), and an account already linked elsewhere calls
 * networkDidNotEnable(true) after an alert.
 */
package com.lanvevel.tellenia.lib.network;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.lib.DB;
import com.lanvevel.tellenia.lib.Network;

public class Network_Facebook extends Network {
	/**
	 * Constants
	 */
	protected static final String _ref = "facebook";
	
	/**
	 * Row read from the database for "facebook"; it stays null when there is no database or no
	 * stored row, and then no token is pushed into the client.
	 */
	public JsonObject	network = null;


	/**
	 * Constructor.
	 */
	public Network_Facebook() {
		super(_ref);

		/* get authorisation token and user data from database */
		if ( null != BaseActivity.db )
			network = BaseActivity.db.getNetwork(_ref);
		Log.d("xd","network:"+network);
		// Reads the accessToken that _enable saved inside auth_data, so the client can make
		// requests without a new login.
		if ( null != network )
			BaseActivity.facebook.setAccessToken(network.get("auth_data").getAsJsonObject().get("accessToken").getAsString());
	}

	public String	access_token()
	{
		// Reads from the shared client, so it returns whichever token was set last, by this
		// constructor or by a completed authorize.
		return BaseActivity.facebook.getAccessToken();
	}
	
	/**
	 * Enable a Network object
	 */
	protected void _enable(final NetworkListener callback, final boolean skipRemote) {
		final Facebook facebook = BaseActivity.facebook;
		// Permissions requested in the login dialog; the profile request later needs the resulting
		// token.
		facebook.authorize(BaseActivity.current, 
				new String[] { 
				   "email"
				,  "publish_stream"
				,  "friends_checkins"
				,  "user_checkins"
				,  "publish_checkins"
				,  "read_stream"
				, "user_status"
				, "friends_status"
			    }, 
				new Facebook.DialogListener() {
					
					public void onFacebookError(FacebookError e) {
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
						// The profile request does network I/O, so it runs off the UI thread; each
						// listener call is posted back through runOnUiThread.
						new Thread(new Runnable() {
							public void run() {
								JsonObject auth_data = new JsonObject();
								// A completed dialog that left no token is treated as a plain
								// failure.
								if ( facebook.getAccessToken()== null ) {
									if ( null != callback) {
										if ( null != BaseActivity.current )
											BaseActivity.current.runOnUiThread(
												new Runnable() { public void run() {
													callback.networkDidNotEnable(false);
												}}
											);
										else
											callback.networkDidNotEnable(false);
									}
								} else {
										auth_data.add("accessToken",new JsonPrimitive(facebook.getAccessToken()));
										JsonObject response=null;
										try {
											response = _getUser(facebook);
										}catch(Exception e)
										{
											e.printStackTrace();
											if ( null != callback) {
												if ( null != BaseActivity.current )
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
										// The numeric "id" is the key the database stores the link
										// under, so a profile without it counts as a failure.
										if ( response != null && response.get("id") != null ) {
											final JsonObject _response = response;
											// Passes the serialized auth_data, for example
											// {"accessToken":"..."}, the user id as a long, and
											// skipRemote unchanged.
											BaseActivity.db.storeNetwork(_ref, new Gson().toJson(auth_data), response.get("id").getAsLong(), new DB.NetworkEnableListener() {
													public void networkDidEnable() {
														BaseActivity.current.runOnUiThread(
															new Runnable() { public void run() {
																if ( null != callback )
																	callback.networkDidEnable(_ref, _response );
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
													
													// The true argument lets callers tell an account
													// linked to another user apart from an ordinary
													// failure.
													public void networkAlreadyLinked() {
														new AlertDialog.Builder(BaseActivity.current)
															.setTitle("Network - Facebook")
															.setMessage("This Facebook account is linked to another snapp! account")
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
										} else {
											if ( null != callback) {
												if ( null != BaseActivity.current )
													BaseActivity.current.runOnUiThread(
														new Runnable() { public void run() {
															callback.networkDidNotEnable(false);
														}}
													);
												else
													callback.networkDidNotEnable(false);
											}
										}
									}
							}
						}).start();
					}
					
					public void onError(DialogError e) {
						if ( null == callback )
							return;
						if ( null != BaseActivity.current )
							BaseActivity.current.runOnUiThread(
								new Runnable() { public void run() {
									callback.networkDidNotEnable(false);
								}}
							);
						else
							callback.networkDidNotEnable(false);
					}
					
					public void onCancel() {
						if ( null == callback )
							return;
						if ( null != BaseActivity.current )
							BaseActivity.current.runOnUiThread(
								new Runnable() { public void run() {
									callback.networkDidNotEnable(false);
								}}
							);
						else
							callback.networkDidNotEnable(false);
					}
				}
			);				

	}


	public JsonObject _getUser() throws Exception {
		return _getUser(BaseActivity.facebook);
	}
	public JsonObject _getUser(Facebook facebook) throws Exception {
		// Asks Facebook for the authorized user ("me") as a JSON object; any error propagates to
		// the caller.
		return facebook.request("me").getAsJsonObject();
	}
}
