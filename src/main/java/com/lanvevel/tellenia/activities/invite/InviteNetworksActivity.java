/*
 * Lets the user invite friends from each social network enabled in the local database, with one
 * tab per network. Switching tabs sets ref to the tab's tag and calls findFriends, which fetches
 * that network's friend list from the server and fills a shared table with one row per friend. A
 * counter shared between findFriends and its callbacks lets only the newest request change the
 * views. For friendswhere friends, the invite button opens an email or SMS chooser; for other
 * networks it removes the button and posts the invite to the server.
 */
package com.lanvevel.tellenia.activities.invite;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.tellenia.android.snapp.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.BaseMapActivity;
import com.lanvevel.tellenia.lib.ServerRequest;

import java.util.HashMap;
import java.util.Iterator;

public class InviteNetworksActivity extends BaseMapActivity {
	/**
	 * Tag of the network whose friends are shown. It stays null when no network is enabled, and
	 * then no fetch is made.
	 */
	private String ref = null;
	private int type = 0;
	private TabHost tabhost;
	/**
	 * Incremented for each fetch; a response is applied only if its captured id still equals this
	 * value.
	 */
	private int friends_request = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_friends);

		tabhost = (TabHost)findViewById(R.id.my_tabhost);
		tabhost.setup();
		
		if (BaseActivity.db.networkEnabled("facebook")) {
			TabHost.TabSpec tab_facebook = tabhost.newTabSpec("facebook");
			tab_facebook.setIndicator("Facebook", getResources().getDrawable(com.tellenia.android.snapp.R.drawable.checkin_network_facebook_colour));
   			// All tabs share one content view, so changing tab reloads that table rather than
   			// showing a separate page.
   			tab_facebook.setContent(R.id.content);
   			tabhost.addTab(tab_facebook);
   			
   			// Only the first enabled network sets ref, which matches the first added tab that the
   			// TabHost shows at start.
   			if (ref == null) ref = "facebook";
   		}
		if (BaseActivity.db.networkEnabled("twitter")) {
			TabHost.TabSpec tab_twitter = tabhost.newTabSpec("twitter");
			tab_twitter.setIndicator("Twitter", getResources().getDrawable(com.tellenia.android.snapp.R.drawable.checkin_network_twitter_colour));
   			tab_twitter.setContent(R.id.content);
   			tabhost.addTab(tab_twitter);
   			
   			if (ref == null) ref = "twitter";
   		}
		if (BaseActivity.db.networkEnabled("friendswhere")) {
			TabHost.TabSpec tab_friendswhere = tabhost.newTabSpec("friendswhere");
			tab_friendswhere.setIndicator("Friendswhere", getResources().getDrawable(com.tellenia.android.snapp.R.drawable.checkin_network_friendswhere_colour));
   			tab_friendswhere.setContent(R.id.content);
   			tabhost.addTab(tab_friendswhere);
   			
   			if (ref == null) ref = "friendswhere";
   		}
		tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() { 	public void onTabChanged(String tabString) {
			// Selecting the tab that is already loaded does not fetch again.
			if (!tabString.equals(ref)) {
					ref = tabString;
					findFriends();
			}
		}});
		
		// With no networks, the empty panel replaces the loading spinner and no request is made.
		if (ref == null) {
			LinearLayout friends_none = (LinearLayout)findViewById(R.id.friends_none);
			LinearLayout friends_loading = (LinearLayout)findViewById(R.id.friends_loading);
			friends_none.setVisibility(LinearLayout.VISIBLE);
			friends_loading.setVisibility(LinearLayout.GONE);	
		} else {
			findFriends();
		}
	}
	
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		LinearLayout main = (LinearLayout)findViewById(R.id.main);
		LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		(main_params).setMargins(0, 0-mapview.getHeight(), 0, 0);
		main.setLayoutParams(main_params);
		
		if (BaseActivity.latestLocation != null) {
			MapController map_controller = mapview.getController();
			GeoPoint center = new GeoPoint(
					(int) (BaseActivity.latestLocation.getLatitude() * 1000000),
					(int) (BaseActivity.latestLocation.getLongitude() * 1000000));
			map_controller.setCenter(center);
			map_controller.setZoom(18);
		}
	}

	private void findFriends() {
		final InviteNetworksActivity activity = this;
		
		final LinearLayout friends_loading = (LinearLayout)findViewById(R.id.friends_loading);
		final TableLayout friends_table = (TableLayout)findViewById(R.id.friends_table);
		final ScrollView friends_scroll = (ScrollView)findViewById(R.id.friends_scroll);
		final LinearLayout friends_none = (LinearLayout)findViewById(R.id.friends_none);
		
		// Old rows are cleared and the spinner is shown before each fetch, so a slow reply leaves
		// the spinner up instead of the previous network's friends.
		friends_table.removeAllViews();
		friends_loading.setVisibility(LinearLayout.VISIBLE);
		friends_scroll.setVisibility(LinearLayout.GONE);	
		friends_none.setVisibility(LinearLayout.GONE);
		
		final HashMap<String, Drawable> network_icons = new HashMap<String, Drawable>();
		network_icons.put("facebook", getResources().getDrawable(com.tellenia.android.snapp.R.drawable.checkin_network_facebook_colour));
   		network_icons.put("twitter", getResources().getDrawable(com.tellenia.android.snapp.R.drawable.checkin_network_twitter_colour));
   		network_icons.put("foursquare", getResources().getDrawable(com.tellenia.android.snapp.R.drawable.checkin_network_foursquare_colour));
   		network_icons.put("friendswhere", getResources().getDrawable(com.tellenia.android.snapp.R.drawable.checkin_network_friendswhere_colour));
   		
		// For example, switching to facebook and then quickly to twitter gives ids 1 and 2; when
		// the facebook reply arrives, 1 no longer equals 2 and the reply is dropped.
		final int request_id = ++friends_request;
		new ServerRequest().path("user/invite_network_friends.json").method(ServerRequest.Method.GET).param("ref", ref).listener(new ServerRequest.ServerRequestListener() {
			public void serverRequestDidReceiveResponse(ServerRequest connection, JsonElement obj) {
				if (request_id != friends_request) return;
				LayoutInflater inflater = activity.getLayoutInflater();
				// The reply is read as a JSON array of friend objects, each with a name. An empty
				// array shows the empty panel.
				if (obj.getAsJsonArray().size() != 0) {
					Iterator<JsonElement> networks_iterator = obj.getAsJsonArray().iterator();
					while (networks_iterator.hasNext()) {
						final JsonObject friend = networks_iterator.next().getAsJsonObject();
						
						TableRow row = (TableRow)inflater.inflate(R.layout.find_friends_row,friends_table,false);
						ImageView network_icon = (ImageView)row.findViewById(R.id.network_icon);
						TextView friend_name = (TextView)row.findViewById(R.id.friend_name);
						
						Button btn_invite = (Button)row.findViewById(R.id.btn_invite);
						
						network_icon.setVisibility(ImageView.GONE);
						friend_name.setText(friend.get("name").getAsString());
						friends_table.addView(row);
						
						// The current ref is stored on the friend object. Because stale replies
						// were dropped above, it is the network this request asked for. The click
						// handler reads it back from the button tag.
						friend.add("ref", new JsonPrimitive(ref));
						btn_invite.setTag(friend);
						btn_invite.setOnClickListener(new View.OnClickListener() {	
							public void onClick(View button) {
								JsonObject friend = (JsonObject)button.getTag();
								// The button's parent in the row layout must be a LinearLayout, or
								// this cast throws.
								LinearLayout parent = (LinearLayout)button.getParent();
								
								// Friendswhere friends are invited outside the server. Email is
								// preferred, then an SMS to the phone number through an smsto URI;
								// otherwise a toast says neither is set.
								if (friend.get("ref").getAsString().equals("friendswhere")) {
									if (friend.get("email") != null && !friend.get("email").isJsonNull()) {
										Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
										emailIntent.setType("text/plain");
										emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{friend.get("email").getAsString()});
										emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"snapp! Invitation");
										emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,"Hey, why not try out snapp!... You can check-in, anywhere and see your friends check-in's. - http://www.snapp.example/apps/snapp");
										Toast.makeText(activity,"Please confirm and / or modify the invite and press send", 1000).show();
										startActivity(Intent.createChooser(emailIntent,"Send mail..."));
									} else if (friend.get("phone") != null && !friend.get("phone").isJsonNull()) {
										Uri uri = Uri.parse("smsto:"+friend.get("phone").getAsString());
										Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO, uri);
										smsIntent.putExtra("sms_body", "Hey, why not try out snapp!... You can check-in, anywhere and see your friends check-in's. - http://www.snapp.example/apps/snapp");
										Toast.makeText(activity,"Please confirm and / or modify the invite and press send", 1000).show();
										startActivity(Intent.createChooser(smsIntent,"Send SMS..."));
									} else {
										Toast.makeText(activity,"This user doesn't seem to have a phone number or email set.", 1000).show();
									}
								} else {
									// For other networks the button is removed from its row before
									// the request goes out, so the invite cannot be pressed twice.
									parent.removeView(button);
									Toast.makeText(activity,"Invite sent", 900).show();
									
									// The POST carries ref and remote_userid, plus remote_username
									// when the friend has a non-null one.
									ServerRequest request = new ServerRequest().path("user/invite_network_friend.json").method(ServerRequest.Method.POST).param("ref", friend.get("ref").getAsString()).param("remote_userid", friend.get("id").getAsString());
									if (friend.get("username") != null && !friend.get("username").isJsonNull()) {
										request.param("remote_username", friend.get("username").getAsString());
									}
									request.listener(new ServerRequest.ServerRequestListener() {
										public void serverRequestDidReceiveResponse(ServerRequest connection, JsonElement obj) {
											// The response and both failure callbacks change
											// nothing on screen, so the row keeps no button
											// whatever the outcome.
											if (obj.isJsonPrimitive()) {
												obj.getAsBoolean();
											}
										}
										public void serverRequestDidReceiveError(ServerRequest connection, int status, JsonElement obj) {}
										public void serverRequestDidFail() {}
									}).execute();
								}
							}
						});
					}
					friends_loading.setVisibility(LinearLayout.GONE);
					friends_scroll.setVisibility(LinearLayout.VISIBLE);		
					
				} else {
					friends_none.setVisibility(LinearLayout.VISIBLE);
					friends_loading.setVisibility(LinearLayout.GONE);						
				}
			}
			// Server errors are handled the same way as failures.
			public void serverRequestDidReceiveError(ServerRequest connection, int status, JsonElement obj) {
				serverRequestDidFail();
			}
			public void serverRequestDidFail() {
				// A stale failure is ignored too, so it cannot hide a newer request's results.
				if (request_id != friends_request) return;
				friends_none.setVisibility(LinearLayout.VISIBLE);
				friends_loading.setVisibility(LinearLayout.GONE);
			}
		}).execute();
	}
}
