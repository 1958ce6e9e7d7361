/*
 * Signs the user in through Facebook, Twitter, Foursquare or Friendswhere and then opens
 * MapActivity. Each button asks a Network subclass to enable itself; on success its listener calls
 * localLogin with the network ref, its auth data and the remote user id, which posts them to
 * user/signup.json. From the response, linked networks are stored in the local database on a
 * background thread, the token and a default placeNetwork go into shared preferences, and
 * MapActivity is started. The has_facebook field is shared by the response handler and that
 * background thread.
 */
package com.lanvevel.tellenia.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.garbero.android.Garbero;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.tellenia.android.snapp.R;
import com.lanvevel.tellenia.lib.LocationManager;
import com.lanvevel.tellenia.lib.Network;
import com.lanvevel.tellenia.lib.ServerRequest;
import com.lanvevel.tellenia.lib.network.Network_Facebook;
import com.lanvevel.tellenia.lib.network.Network_Foursquare;
import com.lanvevel.tellenia.lib.network.Network_Friendswhere;
import com.lanvevel.tellenia.lib.network.Network_Twitter;
import com.pelleren.PellerenSDK;

import java.util.Iterator;

/**
 * Sign-in screen. Each network button enables that network, then registers the account with the
 * TelleNia server through localLogin.
 */
public class LoginActivity extends BaseActivity {
	/**
	 * Holds the activity for the anonymous listeners and threads below.
	 */
	final LoginActivity context = this;
	/**
	 * True when the signing-in network or any network returned by the server is Facebook; it picks
	 * the default placeNetwork, 1 with Facebook and 0 without.
	 */
	private boolean has_facebook = false;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both start-up calls use the application context and run before the layout is set, on
        // each creation of this screen.
        Garbero.startNewSession(getApplicationContext(), "snapp-android-beta");
        PellerenSDK.getPellerenSDKInstance(getApplicationContext());
        setContentView(R.layout.login);
        
        initUI();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// redirect back and home key presses to android default
		if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
		    // Both keys close LocationManager and send the user to the home screen in a new task
		    // instead of going back; returning true consumes the key.
		    Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		    homeIntent.addCategory(Intent.CATEGORY_HOME);
		    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		    LocationManager.instance().close();
		    startActivity(homeIntent);
		    return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	// load a video
	public void loadVideo(View sender) {
	    // The URI goes out as ACTION_VIEW, so whichever installed app handles the vnd.youtube
	    // scheme opens it.
	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:yJIUsfqgSUM"));
	    startActivity(intent);
	}

	private void initUI() {
		// init login buttons
		ImageButton signin_facebook = (ImageButton) findViewById(R.id.signin_facebook);
		ImageButton signin_twitter = (ImageButton) findViewById(R.id.signin_twitter);
		ImageButton signin_foursquare = (ImageButton) findViewById(R.id.signin_foursquare);
		ImageButton signin_friendswhere = (ImageButton) findViewById(R.id.signin_friendswhere);
		
		// set login button listeners
		signin_facebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// start listening for Facebook auth stuff
				BaseActivity.initFacebook();
				
				// user clicked the Facebook enable button
				new Network_Facebook().enable(new Network.NetworkListener() {
					@Override
					public void networkDidEnable(String ref, final JsonObject userInfo) {
						// Unlike the other buttons, the indicator appears only after Facebook
						// enabling succeeds.
						context.showLoading("Logging in with Facebook");
						
						// enable login on server and save user in local database
						new Thread(new Runnable() {
							public void run() {
				                Looper.prepare();
				                
								// create auth_data object
								JsonObject auth_data = new JsonObject();
								
								// Login goes ahead only with a non-null user id and an access
								// token; the token is the only field sent in auth_data for
								// Facebook.
								if (userInfo != null && userInfo.get("id") != null && !userInfo.get("id").isJsonNull() && BaseActivity.facebook.getAccessToken() != null) {
									// prepare and send login request to local server
									auth_data.add("accessToken", new JsonPrimitive(BaseActivity.facebook.getAccessToken()));
									// getAsLong turns the id into a number, e.g. "1234" becomes
									// 1234.
									context.localLogin("facebook", auth_data, userInfo.get("id").getAsLong());
								} else {
									// show "couldn't login with Facebook" error and hide loading indicator
									context.runOnUiThread(new Runnable() { public void run() { 
										new AlertDialog.Builder(context).setTitle("Facebook Login").setMessage("There was a problem logging you in with Facebook. Please try again.").setNegativeButton("OK", null).show();
										context.hideLoading();
									}});									
								}
							}
						}).start();
					}
					
					@Override
					public void networkDidNotEnable(boolean supressDialogs) {
						if (!supressDialogs) {
							new AlertDialog.Builder(context).setTitle("Facebook Login").setMessage("There was a problem logging you in with Facebook. Please try again.").setNegativeButton("OK", null).show();
						}
						context.hideLoading();
					}
				});
			}
		});
		
		signin_twitter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// user clicked the Twitter enable button
				final Network_Twitter twitter = new Network_Twitter();
				
				// The indicator is shown before enabling, so each outcome below hides it.
				context.showLoading("Logging in with Twitter");
				twitter.enable(new Network.NetworkListener() {
					@Override
					public void networkDidEnable(String ref, JsonObject userInfo) {
						// Without an id the indicator is hidden with no dialog, unlike the
						// Foursquare branch.
						if (userInfo.get("id") != null && !userInfo.get("id").isJsonNull()) {
							// enable/login on server
							JsonObject auth_data = twitter.network.get("auth_data").getAsJsonObject();
							context.localLogin("twitter", auth_data, userInfo.get("id").getAsLong());
						} else {
							context.hideLoading();
						}
					}

					@Override
					public void networkDidNotEnable(boolean supressDialogs) {
						if (!supressDialogs) {
							new AlertDialog.Builder(context).setTitle("Twitter Login").setMessage("There was a problem logging you in with Twitter. Please try again.").setNegativeButton("OK", null).show();
						}
						context.hideLoading();
					}
				});

			}
		});
		
		signin_foursquare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// user clicked the Foursquare enable button
				final Network_Foursquare foursquare = new Network_Foursquare();
				context.showLoading("Logging in with Foursquare");
				foursquare.enable(new Network.NetworkListener() {
					@Override
					public void networkDidEnable(String ref, JsonObject userInfo) {
						if (userInfo != null && userInfo.get("id") != null) {
							// enable/login on server
							JsonObject auth_data = foursquare.network.get("auth_data").getAsJsonObject();
							context.localLogin("foursquare", auth_data, userInfo.get("id").getAsLong());
						} else {
							// A missing user id shows an error dialog as well as hiding the
							// indicator.
							new AlertDialog.Builder(context).setTitle("Foursquare Login").setMessage("There was a problem logging you in with Foursquare. Please try again.").setNegativeButton("OK", null).show();
							context.hideLoading();
						}
					}
										
					@Override
					public void networkDidNotEnable(boolean supressDialogs) {
						// A Looper is prepared only when this thread has none, because
						// Looper.prepare throws on a thread that already has one.
						if (Looper.myLooper() == null) {
		                    Looper.prepare();
						}
						
						if (!supressDialogs) {
							new AlertDialog.Builder(context).setTitle("Foursquare Login").setMessage("There was a problem logging you in with Foursquare. Please try again.").setNegativeButton("OK", null).show();
						}
						context.hideLoading();
					}
				});
			}
		});

		signin_friendswhere.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// user clicked the Friendswhere enable button
				final Network_Friendswhere friendswhere = new Network_Friendswhere();
				// No indicator is shown for Friendswhere, and remote_userid is always sent as 0.
				friendswhere.enable(new Network.NetworkListener() {
					@Override
					public void networkDidEnable(String ref, JsonObject userInfo) {
						// enable/login on server
						JsonObject auth_data = friendswhere.network.get("auth_data").getAsJsonObject();
						context.localLogin("friendswhere", auth_data, 0);
					}

					@Override
					public void networkDidNotEnable(boolean supressDialogs) {
						if (!supressDialogs) {
							new AlertDialog.Builder(context).setTitle("Friendswhere Login").setMessage("There was a problem logging you in with Friendswhere. Please try again.").setNegativeButton("OK", null).show();
						}
						context.hideLoading();
					}
				});
			}
		});
	}
	
	// attempt a login to the TelleNia server
	private void localLogin(final String ref, final JsonObject auth_data, final long remote_userid) {
		// Sends ref, auth_data as JSON text and remote_userid as a decimal string; on success the
		// response must carry token, which is read without a check.
		new ServerRequest()
		.method(ServerRequest.Method.POST)
		.path("user/signup.json")
		.param("ref", ref)
		.param("auth_data", new Gson().toJson(auth_data))
		.param("remote_userid", Long.toString(remote_userid))
		.listener(new ServerRequest.ServerRequestListener() {
			@Override
			public void serverRequestDidReceiveResponse(ServerRequest request, final JsonElement response) {						
				// Starts from whether this login itself was Facebook; the loop below can only
				// switch it on.
				has_facebook = (ref.equals("facebook") ? true : false);
				// Decided here from the returned networks, before placeNetwork is written below.
				if (response.getAsJsonObject().get("networks") != null && response.getAsJsonObject().get("networks").isJsonArray()) {
					for (JsonElement network : response.getAsJsonObject().get("networks").getAsJsonArray()) {
						if (network.getAsJsonObject().get("ref") != null && network.getAsJsonObject().get("ref").isJsonPrimitive() && network.getAsJsonObject().get("ref").getAsString().equals("facebook")) has_facebook = true;
					}
				}

				// store profile info
				if (response.getAsJsonObject().get("profile") != null && !response.getAsJsonObject().get("profile").isJsonNull()) {
					JsonObject profile = response.getAsJsonObject().get("profile").getAsJsonObject();
					setProfile(profile);
				}
				
				// iterate through networks and add to local database
				if (response.getAsJsonObject().get("networks") != null && response.getAsJsonObject().get("networks").isJsonArray()) {
					// Database writes run on their own thread, so the preferences commit and
					// MapActivity start below do not wait for them.
					new Thread(new Runnable() {
						public void run() {
							JsonArray networks = response.getAsJsonObject().get("networks").getAsJsonArray();
			
							for (Iterator<JsonElement> network_iterator = networks.iterator(); network_iterator.hasNext(); ) {
								JsonObject network = network_iterator.next().getAsJsonObject();
								String ref = null;
								String auth_data = null;
								long remote_userid;
								
								if (network.get("ref") != null && network.get("ref").isJsonPrimitive()) {
									ref = network.get("ref").getAsString();
								}

								// auth_data may arrive as an object, stored as its JSON text, or
								// as a string, stored as is; other shapes leave it null.
								if (network.get("auth_data") != null && !network.get("auth_data").isJsonNull()) {
									if (network.get("auth_data").isJsonObject()) {
										auth_data = network.get("auth_data").getAsJsonObject().toString();
									} else if (network.get("auth_data").isJsonPrimitive()) {
										auth_data = network.get("auth_data").getAsString();
									}
								}
								
								if (network.get("remote_userid") == null || !network.get("remote_userid").isJsonNull()) {
									// Defaults to 0 when the key is absent or not a primitive.
									remote_userid = (network.get("remote_userid") != null && network.get("remote_userid").isJsonPrimitive() ? network.get("remote_userid").getAsLong() : 0);
									
									// A network is stored only with both a ref and auth data.
									if ((ref != null) && (auth_data != null)) {
										if (!has_facebook && ref.equals("facebook")) {
											has_facebook = true;
										}
										db.storeNetwork(ref, auth_data, remote_userid, null, true);
									}
								}
							}
						}
					}).start();
				}

				// placeNetwork is chosen only when none is stored yet (-1): then 1 with Facebook
				// linked, 0 without; an existing choice is written back unchanged.
				preferences.edit()
					.putString("apiToken", response.getAsJsonObject().get("token").getAsString())
					.putInt("placeNetwork", (preferences.getInt("placeNetwork", -1) == -1 ? (has_facebook ? 1 : 0) : preferences.getInt("placeNetwork", 0)))
					.commit();

				// MapActivity opens with request code 0, after the token is committed.
				startActivityForResult(new Intent(context, MapActivity.class), 0);
				context.hideLoading();
			}

			// Server errors and failed requests only hide the indicator; no message is shown.
			@Override
			public void serverRequestDidReceiveError(ServerRequest request, int http_response, JsonElement response) {
				// hide loading indicator
				context.hideLoading();
			}

			@Override
			public void serverRequestDidFail() {
				// hide loading indicator
				context.hideLoading();
			}
		}).execute();
	}
}
