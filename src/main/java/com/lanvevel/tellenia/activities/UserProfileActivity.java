/*
 * Shows one user's profile header and a paged table of their recent check-ins or shoutouts,
 * fetched from "user/profile.json". onCreate reads the user id and builds two tabs that share one
 * content view. Tab clicks, onResume and the load-more button each set type, offset and reset,
 * then call loadUser. The response listener fills the header only while reset is true, then either
 * rebuilds the table or appends a page under the earlier rows, and clears reset so later pages
 * append. A tracking button opens UserTrackingActivity with an id taken from the profile.
 */
package com.lanvevel.tellenia.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tellenia.android.snapp.R;
import com.lanvevel.tellenia.TelleNia;
import com.lanvevel.tellenia.lib.DrawableManager;
import com.lanvevel.tellenia.lib.DrawableManager.DrawableLoadedListener;
import com.lanvevel.tellenia.lib.ServerRequest;
import com.lanvevel.tellenia.lib.ServerRequest.Method;
import com.lanvevel.tellenia.lib.ServerRequest.ServerRequestListener;

import java.util.Iterator;

/**
 * User Profile Activity
 * 
 * Displays a selected user's information and recent check-ins
 * using a tab view to split up the types of checkins
 */
public class UserProfileActivity extends BaseActivity {
	/**
	 * Raw id from the launching intent; loadUser splits a value containing "-" into a network user
	 * id and network name, and sends any other value as a plain userid.
	 */
	private String user_id;
	
	/**
	 * Lets the anonymous listeners below reach the activity.
	 */
	final UserProfileActivity context = this;
	
	/**
	 * Page step added to offset by the load-more button: the first page uses offset 0, the second
	 * 20, the third 40.
	 */
	private int total = 20;
	private int offset = 0;
	
	/**
	 * True makes the next response replace the header and clear the table; each successful
	 * response sets it back to false so further pages append.
	 */
	private boolean reset = true;
	
	/**
	 * Moved into checkin_table after the last row of each page, and taken out again before a new
	 * page is appended so it stays at the bottom.
	 */
	private Button load_more_button;
	
	private TabHost tabhost;
	/**
	 * Selected tab index, sent as the "type" parameter and passed to setCurrentTab, so 0 must stay
	 * the checkins tab and 1 the shoutouts tab.
	 */
	private int type = 0;
	private int prevTab = 1;
	
	/*
	 * Create the user profile activity view
	 * loads the stored user_id variable passed from the previous view
	 * Builds and sets the tab elements
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_profile);
		
		// May be null, in which case loadUser sends neither userid nor network parameters.
		user_id = getIntent().getStringExtra("user_id");
		reset = true;
		
		load_more_button = ((Button)context.findViewById(R.id.load_more));
		
		tabhost = (TabHost)findViewById(R.id.my_tabhost);
		// Needed before adding tabs because this TabHost is found by id rather than hosted by a
		// TabActivity.
		tabhost.setup();
		
		TabSpec tab_checkins = tabhost.newTabSpec("checkins");
        TabSpec tab_shoutouts = tabhost.newTabSpec("shoutouts");
		
		tab_checkins.setIndicator("Checkins", getResources().getDrawable(R.drawable.profile_tab_checkins));
		// Both tabs use the same content view, so a tab switch only changes the query type and
		// reloads that one table.
		tab_checkins.setContent(R.id.content);
		
		tab_shoutouts.setIndicator("Shoutouts", getResources().getDrawable(R.drawable.profile_tab_shoutout));
		tab_shoutouts.setContent(R.id.content);
		
		tabhost.addTab(tab_checkins);
		tabhost.addTab(tab_shoutouts);
		
		// A click listener on the tab view takes over its click, so the selected tab changes only
		// through setCurrentTab below, and clicking the tab already selected does nothing.
		tabhost.getTabWidget().getChildAt(0).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
				{
					if(type != 0)
					{
						offset = 0;
						type = 0;
						reset = true;
						loadUser(user_id);
						// The request is asynchronous, so the tab indicator switches at once while
						// the rows are still loading.
						tabhost.setCurrentTab(type);
					}
				}
		});
		
		tabhost.getTabWidget().getChildAt(1).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
				{
					if(type != 1)
					{
						offset = 0;
						type = 1;
						reset = true;
						loadUser(user_id);
						tabhost.setCurrentTab(type);
					}
				}
		});
	}
	
	/*
	 * Loads the user profile
	 * calls the loadUser method after setting the reset variable to true
	 */
	@Override
	public void onResume() {
		// Also runs right after onCreate, so the first load happens here.
		super.onResume();
		// Reset makes the response rebuild the header and the table. The offset restarts at 0 and
		// the tab type keeps its current value.
		reset = true;
		offset = 0;
		
		loadUser(user_id);
	}
	
	/*
	 * LoadUser method to fetch the user's info from the server
	 * based on the specified user id
	 */
	private void loadUser(final String user_id) {
		// Paired with hideLoading at the end of the success handler.
		showLoading();
		ServerRequest request = new ServerRequest()
			.method(Method.GET)
			.path("user/profile.json");
		String network = null;
		if (user_id != null) {
			// For example "123-facebook" sends network_userid "123" and network "facebook", while
			// "123" sends userid "123"; with "a-b-c" only the first two parts are used.
			String[] userid_split = user_id.split("-");
			if (userid_split.length > 1) {
				request.param("network_userid", userid_split[0]);
				request.param("network", userid_split[1]);
				network = userid_split[1];
			} else {
				request.param("userid", user_id);
			}
		}
		
		// Final copy so the listener can read it; it keeps the load-more button off for foursquare
		// users.
		final String fnetwork = network;
		request.param("type", type+"");
		request.param("offset", offset+"");
		
		request.listener(new ServerRequestListener() {
			public void serverRequestDidReceiveResponse(ServerRequest request, JsonElement response) {
				JsonObject user = response.getAsJsonObject(); 
				JsonObject profile;
				
				if (user.get("profile") != null && !user.get("profile").isJsonNull()) {
					profile = user.get("profile").getAsJsonObject();
				} else {
					profile = null;
				}
				
				// Tabs are hidden when network is a string other than "facebook"; a missing or
				// JSON-null network leaves them visible.
				if (user.get("network") != null && user.get("network").isJsonPrimitive() && !user.get("network").getAsString().equals("facebook")) {
					tabhost.setVisibility(LinearLayout.GONE);
				} else {
					tabhost.setVisibility(LinearLayout.VISIBLE);
				}
				
				// The header is built only on reset, so appending a page does not fetch the photo
				// again.
				if (reset && profile != null) {
					final ImageView profile_photo = ((ImageView)context.findViewById(R.id.profile_photo));
					TextView lbl_name = ((TextView)context.findViewById(R.id.lbl_name));
				
					profile_photo.setScaleType(ScaleType.CENTER_CROP);
					
					String profile_photo_url = null;
					
					// An empty or null URL counts as missing, so the default photo is used
					// instead.
					if (profile.get("profile_photo_url") != null && !profile.get("profile_photo_url").isJsonNull() && !profile.get("profile_photo_url").getAsString().equals("")) {
						profile_photo_url = profile.get("profile_photo_url").getAsString();
					}
					
					if (profile_photo_url != null) {
						// Loads the photo off the main thread; on failure the Tellenia default
						// photo is shown whatever the network.
						new DrawableManager().fetchDrawableOnThread(profile_photo_url, profile_photo, new DrawableLoadedListener() {
							
							public void drawableLoadFailed() {
								profile_photo.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_tellenia_profilephoto));
							}
							
							public void drawableDidLoad(Bitmap drawable) {
								profile_photo.setImageBitmap(drawable);
							}
						});
					} else {
						if (user.get("network") != null && user.get("network").isJsonPrimitive() && user.get("network").getAsString().equals("friendswhere")) {
							profile_photo.setImageDrawable(getResources().getDrawable(R.drawable.default_friendswhere_profilephoto));
						} else {
							profile_photo.setImageDrawable(getResources().getDrawable(R.drawable.default_tellenia_profilephoto));
						}
					}
					
					// Each present part is followed by a space, so "Ann" and "Lee" give "Ann Lee
					// "; with neither, the label becomes empty.
					String name = "";
					if (profile.get("firstname") != null && !profile.get("firstname").isJsonNull()) {
						name+=profile.get("firstname").getAsString() + " ";
					}
					if (profile.get("lastname") != null && !profile.get("lastname").isJsonNull()) {
						name+=profile.get("lastname").getAsString() + " ";
					}
					lbl_name.setText(name);
					
				} else {
					Log.d("xd", "profile null");
				}
				
				// The total check-in count is hidden for facebook and friendswhere; for other
				// networks the label is only set when total_checkins is present, else it keeps its
				// earlier text.
				if (user.get("network") != null && !user.get("network").isJsonNull() && (user.get("network").getAsString().equals("facebook") || user.get("network").getAsString().equals("friendswhere"))) {
					LinearLayout totalcheckins_container = ((LinearLayout)context.findViewById(R.id.totalcheckins_container));
					totalcheckins_container.setVisibility(LinearLayout.GONE);
				} else {
					if (user.get("total_checkins") != null && !user.get("total_checkins").isJsonNull()) {
						TextView lbl_totalcheckins = ((TextView)context.findViewById(R.id.lbl_total_checkins));
						lbl_totalcheckins.setText(user.get("total_checkins").getAsString());
					}
				}
				
				// Without recent_checkins the table and the load-more button are left as they
				// were.
				if (user.get("recent_checkins") != null && !user.get("recent_checkins").isJsonNull()) {
					JsonArray recent_checkins = user.get("recent_checkins").getAsJsonArray();
					
					Iterator<JsonElement> recent_checkin_iterator = recent_checkins.iterator();
					
					
					TableLayout table = ((TableLayout)(context).findViewById(R.id.checkin_table));
					LayoutInflater inflater = context.getLayoutInflater();
					
					// On reset every row, the button included, is cleared; otherwise only the
					// button is removed so the new rows follow the earlier pages.
					if (reset)
						table.removeAllViews(); //remove all views to rebuild
					else
						table.removeView(load_more_button);
					
					while (recent_checkin_iterator.hasNext()) {
						final JsonObject recent_checkin = recent_checkin_iterator.next().getAsJsonObject();
						
						final TableRow row = (TableRow)inflater.inflate(R.layout.location_row, table, false);
						TextView lbl_name = (TextView)row.findViewById(R.id.lbl_firstname);
						TextView lbl_place = (TextView)row.findViewById(R.id.lbl_place);
						TextView lbl_comment = (TextView)row.findViewById(R.id.lbl_checkin_comment);
						TextView lbl_stamp = (TextView)row.findViewById(R.id.lbl_stamp);
						TextView lbl_checkin = (TextView)row.findViewById(R.id.lbl_checkin);
						
						ImageView checkin_photo = (ImageView)row.findViewById(R.id.checkin_photo);
						
						// Type 1 rows read "shouted out"; other rows keep the layout's text.
						if (recent_checkin.get("type") != null && recent_checkin.get("type").getAsInt() == 1) {
							lbl_checkin.setText("shouted out");
						}
						
						String _firstname = "";
						String _place = "";
						String _comment = "";
						int stamp = 0;
						
						// Every row shows the profile's first name, not a name from the check-in
						// itself.
						if (profile != null && profile.get("firstname") != null && !profile.get("firstname").isJsonNull()) {
							_firstname = profile.get("firstname").getAsString();
						}
						
						// For friendswhere users the place label is hidden and _place stays empty.
						if (user.get("network") != null && user.get("network").isJsonPrimitive() && user.get("network").getAsString().equals("friendswhere")) {
							lbl_place.setVisibility(LinearLayout.GONE);
						} else {
							if (recent_checkin.get("name") != null && !recent_checkin.get("name").isJsonNull()) {
								_place = recent_checkin.get("name").getAsString();
							}
						}
						
						// The time is passed to TelleNia.timesince, and a missing time falls
						// back to 0.
						if (recent_checkin.get("time") != null && !recent_checkin.get("time").isJsonNull()) {
							stamp = recent_checkin.get("time").getAsInt();
						}
						
						// The comment label is hidden when the comment is missing, not a
						// primitive, or empty.
						if (recent_checkin.get("comment") != null && recent_checkin.get("comment").isJsonPrimitive()) {
							if (recent_checkin.get("comment").getAsString().equals("")) {
								lbl_comment.setVisibility(LinearLayout.GONE);
							} else {
								_comment = recent_checkin.get("comment").getAsString();
							}
						} else { 
							lbl_comment.setVisibility(LinearLayout.GONE);
						}
						
						lbl_name.setText(_firstname);
						lbl_place.setText(_place);
						lbl_comment.setText(_comment);
						lbl_stamp.setText(TelleNia.timesince(stamp));
						
						// The check-in id is kept in the view tag so the shared click handler can
						// read which check-in to open; the thumbnail URL takes the form base_url +
						// "checkin/42/photo.json?size=thumbnail&token=" plus the stored apiToken.
						if (recent_checkin.get("photos") != null && !recent_checkin.get("photos").isJsonNull()) {
							checkin_photo.setTag(recent_checkin.get("id").getAsString());
							new DrawableManager().fetchDrawableOnThread(ServerRequest.base_url() + "checkin/" + recent_checkin.get("id").getAsString() + "/photo.json?size=thumbnail&token=" + preferences.getString("apiToken", null), checkin_photo);
							checkin_photo.setTag(recent_checkin.get("id").getAsString());
							checkin_photo.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									String checkinid = (String)v.getTag();
									
									Intent photo_intent = new Intent(context, PhotoViewActivity.class);
									photo_intent.putExtra("checkinid", checkinid);
									startActivityForResult(photo_intent, 0);
								}
							});
						} else {
							checkin_photo.setVisibility(LinearLayout.GONE);
						}
						
						table.addView(row);
					}
					
					// The button is appended only when this page held at least one row and the
					// network is not foursquare; an empty page leaves it off, which ends paging.
					if (recent_checkins.size() > 0 && (fnetwork == null || !fnetwork.equals("foursquare"))) {
						table.addView(load_more_button);
						load_more_button.setVisibility(LinearLayout.VISIBLE);
						// Replaces the previous page's listener; each click moves offset on by
						// total and reloads with reset false, so the next page is appended.
						load_more_button.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								offset+=total;
								loadUser(user_id);
							}
						});
					}
				}
				
				Button btn_tracking = (Button)findViewById(R.id.btn_tracking);
				// The tag is either a plain userid such as "15" or "network-facebook-999", built
				// from the response's network and the profile's networkid.
				if (profile != null && profile.get("userid") != null) {
					btn_tracking.setTag(profile.get("userid").getAsString());
				} else {
					if (profile != null && profile.get("networkid") != null) {
						btn_tracking.setTag("network-" + user.get("network").getAsString() + "-" + profile.get("networkid").getAsString());
					}
				}
				
				btn_tracking.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						String tag_value = (String)v.getTag();
						// One part becomes the userid extra, three parts become network and
						// networkid, and any other count starts the activity with no id extras.
						String[] tag = tag_value != null ? tag_value.split("-") : new String[0];
						
						Intent tracking_intent = new Intent(context, UserTrackingActivity.class);
						if (tag.length == 1) {
							tracking_intent.putExtra("userid", tag[0]);
						} else if (tag.length == 3){
							tracking_intent.putExtra("network", tag[1]);
							tracking_intent.putExtra("networkid", tag[2]);
						}
						startActivityForResult(tracking_intent, 0);
						
						
					}
				});
				
				// Cleared only after a successful response, so the next pages append instead of
				// rebuilding.
				reset = false;
				context.hideLoading();
			}
			
			public void serverRequestDidReceiveError(ServerRequest request, int status, JsonElement response) {
				// The dialog's only button finishes the activity, leaving the profile screen.
				new AlertDialog.Builder(context)
				.setTitle("User Profile")
		    	.setMessage("There was a problem loading the user. Please try again")
		    	.setNegativeButton("Back", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface arg0, int arg1) {
	    				context.finish();
	    			}
	    		}).show();
			}

			public void serverRequestDidFail() {
				// A failed request shows the same dialog as a server error.
				new AlertDialog.Builder(context)
				.setTitle("User Profile")
		    	.setMessage("There was a problem loading the user. Please try again")
		    	.setNegativeButton("Back", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface arg0, int arg1) {
	    				context.finish();
	    			}
	    		}).show();
			}
			
		}).execute();
	}
}
