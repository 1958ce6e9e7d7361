/*
 * Links Twitter through the client's own authorize dialog. On completion a worker thread fetches
 * the user with verify_credentials and stores the token with the user's numeric id through
 * DB.storeNetwork. Every outcome is then reported to the NetworkListener through onUiThread. The
 * constructor restores a stored token into this instance's client, so a new instance is ready for
 * requests once the account is linked.
 */
package com.lanvevel.tellenia.lib.network;

import android.app.AlertDialog;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.lib.DB;
import com.lanvevel.tellenia.lib.Network;

import signin.twitter.Twitter;
import signin.twitter.TwitterError;

/**
 * Twitter binding; like the Foursquare one, each instance owns its own client and token.
 */
public class Network_Twitter extends Network {
	/**
	 * Constants
	 */
	protected static final String _ref = "twitter";

	/**
	 * Each instance owns its own client and token.
	 */
	protected final Twitter twitter = new Twitter("TWITTER_CONSUMER_KEY", "TWITTER_CONSUMER_SECRET");

	public JsonObject network = null;

	/**
	 * Constructor.
	 */
	public Network_Twitter() {
		super(_ref);

		/* get authorisation token from database */
		if ( null != BaseActivity.db )
			network = BaseActivity.db.getNetwork(_ref);
		// The stored row must hold auth_data.accessToken as a string; otherwise the chained reads
		// throw here.
		if ( null != network )
			twitter.setAccessToken(network.get("auth_data").getAsJsonObject().get("accessToken").getAsString());
	}

	/**
	 * Enable a Network object
	 */
	protected void _enable(final NetworkListener callback, final boolean skipRemote) {
		twitter.authorize(BaseActivity.current,
				new Twitter.DialogListener() {

					public void onError(TwitterError e) {
						e.printStackTrace();
						// An authorization error reports a plain failure, with dialogs not
						// suppressed.
						didNotEnable(callback, false);
					}

					public void onComplete(Bundle values) {
						// Runs on a worker thread because the user lookup is a blocking request.
						new Thread(new Runnable() {
							public void run() {
								JsonObject auth_data = new JsonObject();
								// The token is read after authorization completes, so it is the
								// one just granted.
								auth_data.add("accessToken", new JsonPrimitive(twitter.getAccessToken()));

								final JsonObject user;
								try {
									user = twitter.request("account/verify_credentials.json", new Bundle(), "GET");
									// Reads the id once only to fail early: a missing or
									// non-numeric id throws inside the try and is reported before
									// anything is stored.
									user.get("id").getAsLong();
								} catch (Exception e) {
									e.printStackTrace();
									didNotEnable(callback, false);
									return;
								}

								// Replaced in memory before the database confirms the store.
								network = new JsonObject();
								network.add("auth_data", auth_data);
								BaseActivity.db.storeNetwork(_ref, new Gson().toJson(auth_data), user.get("id").getAsLong(), new DB.NetworkEnableListener() {
										public void networkDidEnable() {
											// The database callback may arrive on any thread, so
											// the success is moved to the UI thread.
											onUiThread(new Runnable() { public void run() {
												if ( null != callback )
													callback.networkDidEnable(_ref, user);
											}});
										}

										public void networkDidNotEnable() {
											didNotEnable(callback, false);
										}

										public void networkAlreadyLinked() {
											new AlertDialog.Builder(BaseActivity.current)
												.setTitle("Network - Twitter")
												.setMessage("This Twitter account is linked to another snapp! account")
												.setPositiveButton("OK", null)
												.show();
											// The message was already shown, so true tells the
											// caller to show none.
											didNotEnable(callback, true);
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
	 * Every failure path ends here, so the listener always hears of failures on the UI thread when
	 * an activity is current.
	 */
	private void didNotEnable(final NetworkListener callback, final boolean supressDialogs) {
		onUiThread(new Runnable() { public void run() {
			if ( null != callback )
				callback.networkDidNotEnable(supressDialogs);
		}});
	}

	/**
	 * With no current activity the runnable runs at once on the calling thread.
	 */
	private void onUiThread(Runnable runnable) {
		if ( null != BaseActivity.current )
			BaseActivity.current.runOnUiThread(runnable);
		else
			runnable.run();
	}
}
