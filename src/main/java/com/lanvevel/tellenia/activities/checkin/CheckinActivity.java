/*
 * Shows a form for posting a check-in at a place, or a shout-out that carries only a location,
 * over a map, and sends it as a PUT to checkin.json. onResume reads the type and the place or
 * coordinates from the launching Intent. When these are missing, it fetches them through loadPlace
 * or LocationManager, and the successful routes end in initUI, which builds the map marker,
 * labels, photo, share, comment and submit controls. A camera photo is kept in a fixed file on
 * external storage, previewed in onResume and, on submit, rotated by its EXIF orientation,
 * compressed and sent as Base64. The share_* flags come from the database, are toggled by the
 * share buttons and are joined into the request's share list.
 */
package com.lanvevel.tellenia.activities.checkin;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellenia.android.snapp.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fentazo.android.loc8rengine.Loc8rLocation;
import com.lanvevel.tellenia.KeyboardListener;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.BaseMapActivity;
import com.lanvevel.tellenia.activities.map.MapOverlay;
import com.lanvevel.tellenia.activities.map.MapOverlayMarker;
import com.lanvevel.tellenia.lib.DrawableManager;
import com.lanvevel.tellenia.lib.LocationManager;
import com.lanvevel.tellenia.lib.Network;
import com.lanvevel.tellenia.lib.Place;
import com.lanvevel.tellenia.lib.ServerRequest;
import com.lanvevel.tellenia.lib.network.Network_Facebook;
import com.lanvevel.tellenia.lib.network.Network_Foursquare;
import com.lanvevel.tellenia.lib.network.Network_Friendswhere;
import com.lanvevel.tellenia.lib.network.Network_Twitter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.bouncycastle.util.encoders.Base64;

/**
 * The form sits in a ScrollView drawn over the map. Its top margin is reset to minus a measured
 * height whenever focus or the keyboard changes, which keeps it pulled up.
 */
public class CheckinActivity extends BaseMapActivity {

	/**
	 * The ordinal is the wire value: CHECKIN is 0 and SHOUTOUT is 1, both in the Intent's
	 * checkinType extra and in the request's type param, so reordering the constants changes both.
	 */
	public enum Type {
		CHECKIN, SHOUTOUT
	}
	
	/**
	 * Root view inflated from the checkin layout; it reports the soft keyboard show and hide
	 * events that trigger the margin updates set up in onResume.
	 */
	private KeyboardListener keyboardListener;
	
	/**
	 * Form container whose negative top margin lifts it over the map.
	 */
	private ScrollView main;
	
	private Type type = Type.CHECKIN;
	
	/**
	 * These flags decide which networks the submit step lists in the share param. They are loaded
	 * from the database in initShare and flipped by the share buttons; share_trackpoint stands for
	 * the friendswhere network.
	 */
	private boolean share_facebook = false;
	private boolean share_twitter = false;
	private boolean share_foursquare = false;
	private boolean share_trackpoint = false;
	
	/**
	 * Filled from Intent extras, from loadPlace or, for a shout-out, only the coordinates from the
	 * Intent or LocationManager; 0,0 coordinates are treated as not known.
	 */
	private String checkin_name = null;
	private String checkin_street = null;
	private String checkin_city = null;
	private double checkin_latitude = 0d;
	private double checkin_longitude = 0d;
	private String checkin_placeid = null;
	
	/**
	 * Lets anonymous listeners and timer tasks reach the activity.
	 */
	private CheckinActivity context = this;
	/**
	 * Set in onResume; initComment and the submit handler look up the same view id on their own.
	 */
	private CheckinCommentEditText field_comment;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        keyboardListener = new KeyboardListener(this, null, R.layout.checkin);
		setContentView(keyboardListener);
		
        main = (ScrollView)findViewById(R.id.main);
        
        // Removes any photo left from an earlier form, because onResume previews and submit
        // uploads whatever file exists at this path.
        new File(Environment.getExternalStorageDirectory()+"/CheckinPhoto").delete();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Pull the form up over the map with a negative top margin
		LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		main_params.setMargins(0, 0 - map.getHeight(), 0, 0);
		main.setLayoutParams(main_params);
		
		// A second pass 10 ms later uses the form's own height, e.g. a 600 px map first gives
		// -600, then a 450 px form gives -450. The Timer thread may not touch views, so the change
		// is posted to the UI thread.
		new Timer().schedule(new TimerTask() {
			public void run() {
				context.runOnUiThread(new Runnable() {
					public void run() {
						LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						main_params.setMargins(0, 0 - main.getHeight(), 0, 0);
						main.setLayoutParams(main_params);
					}
				});
			}
		}, 10);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Same view that initComment wires up later.
		field_comment = (CheckinCommentEditText)findViewById(R.id.field_comment);
		
		Intent intent = getIntent();
		// Out-of-range values are ignored below and type keeps its value: 1 selects SHOUTOUT,
		// while 7 leaves a fresh activity on CHECKIN.
		int _type = intent.getIntExtra("checkinType", Type.CHECKIN.ordinal()); 
		
		// mapType 1, also the default, shows satellite tiles; any other value shows the street
		// map.
		map.setSatellite(preferences.getInt("mapType", 1) == 1);
		
		if(_type >= 0 && _type < Type.values().length) type = Type.values()[_type];
		
		// Each keyboard change repeats the two-pass margin update. After 10 ms the margin becomes
		// minus the map height, and 20 ms later minus the form's new height, so the form is pulled
		// up again once the layout has changed.
		keyboardListener.addKeyboardStateChangedListener(new KeyboardListener.IKeyboardChanged() {
			public void onKeyboardShown() {
				new Timer().schedule(new TimerTask() {
                    public void run() {
                    	context.runOnUiThread(new Runnable() {
							public void run() {
								LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								main_params.setMargins(0, 0 - map.getHeight(), 0, 0);
								main.setLayoutParams(main_params);
								
								new Timer().schedule(new TimerTask() {
									public void run() {
										context.runOnUiThread(new Runnable() {
											public void run() {
												LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
												main_params.setMargins(0, 0 - main.getHeight(), 0, 0);
												main.setLayoutParams(main_params);
											}
										});
									}
								}, 20);
							}
						});
                    }
				}, 10);
			}
			public void onKeyboardHidden() {
				new Timer().schedule(new TimerTask() {
                    public void run() {
                    	context.runOnUiThread(new Runnable() {
							public void run() {
								LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								main_params.setMargins(0, 0 - map.getHeight(), 0, 0);
								main.setLayoutParams(main_params);
								
								new Timer().schedule(new TimerTask() {
									public void run() {
										context.runOnUiThread(new Runnable() {
											public void run() {
												LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
												main_params.setMargins(0, 0 - main.getHeight(), 0, 0);
												main.setLayoutParams(main_params);
											}
										});
									}
								}, 20);
							}
						});
                    }
				}, 10);
			}
		});
		
		// A check-in takes its place from the Intent; if none of the place extras arrived, initUI
		// falls back to loadPlace with place_id.
		if(type == Type.CHECKIN) {
			checkin_name = intent.getStringExtra("place_name");
			checkin_street = intent.getStringExtra("place_street");
			checkin_city = intent.getStringExtra("place_city");
			checkin_placeid = intent.getStringExtra("place_id");
			checkin_latitude = intent.getDoubleExtra("place_latitude", 0d);
			checkin_longitude = intent.getDoubleExtra("place_longitude", 0d);
			
			initUI();
		} else if(type == Type.SHOUTOUT) {
			checkin_latitude = intent.getDoubleExtra("checkinLatitude", 0d);
			checkin_longitude = intent.getDoubleExtra("checkinLongitude", 0d);
			
			LinearLayout section_name = (LinearLayout)findViewById(R.id.section_name);
			LinearLayout name_sep1 = (LinearLayout)findViewById(R.id.sep1_name);
			LinearLayout name_sep2 = (LinearLayout)findViewById(R.id.sep2_name);
			section_name.setVisibility(View.GONE);
			name_sep1.setVisibility(View.GONE);
			name_sep2.setVisibility(View.GONE);
			
			// Without coordinates from the Intent, the current location is looked up. The loading
			// overlay appears only when LocationManager has no wifidialog, and on failure the
			// loading is hidden without building the form.
			if(checkin_latitude == 0 && checkin_longitude == 0) {
				if(LocationManager.instance().wifidialog == null) showLoading();
				LocationManager.instance().locate(new LocationManager.LocationManagerListener() {
					public void didDetectLocation(Loc8rLocation location) {
						Log.d("XD", "got location");
						checkin_latitude = location.getLatitude();
						checkin_longitude = location.getLongitude();
						
						initUI();
					}
					public void failedToDetectLocation() {
						hideLoading();
					}
				});
			} else initUI();
		}
		
		// Clears the auto check-in notification (id 1000) whenever the form is shown.
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(1000);
		
		// The preview starts hidden and is shown only when a photo decodes; onResume also runs on
		// return from the camera app, which is how a new photo appears.
		ImageView photo_preview = (ImageView)findViewById(R.id.photo_preview);
		photo_preview.setVisibility(View.GONE);
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		Matrix matrix = new Matrix();
		ExifInterface exif = null;
		
		// A failed EXIF read leaves exif null, which counts as normal orientation below.
		try {
			exif = new ExifInterface(Environment.getExternalStorageDirectory() + "/CheckinPhoto");
        } catch (IOException e) { }
		
		// The preview is decoded at reduced scale; a missing or unreadable file gives null and the
		// preview stays hidden.
		options.inSampleSize = 8;
		Bitmap imagePreview = null;
		try { imagePreview = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/CheckinPhoto", options); } catch(Exception e) { }
		
		if(imagePreview != null) {
			int rotate = 0;
	        
	        int orientation = ExifInterface.ORIENTATION_NORMAL;
	        
	        if(exif != null) {
	        	orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	        }
	        
	        // Only the three plain rotations are handled; any other orientation tag leaves rotate
	        // at 0 and the bitmap as decoded.
	        if(exif != null && orientation != ExifInterface.ORIENTATION_NORMAL){
	            if(orientation == ExifInterface.ORIENTATION_ROTATE_90) {
	            	rotate = 90;
	            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
	            	rotate = 180;
	            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
	            	rotate = 270;
	            }
	        }
			
			
	        Bitmap resizedBitmap = imagePreview;
			// createBitmap with the rotation matrix builds a new bitmap, so a 90 degree tag on a
			// 400x300 decode gives a 300x400 preview.
			if(rotate > 0) {
		        matrix.preRotate(rotate);
		        
		        resizedBitmap = Bitmap.createBitmap(imagePreview, 0, 0, imagePreview.getWidth(), imagePreview.getHeight(), matrix, true);
			}
			
			photo_preview.setImageBitmap(resizedBitmap);
			photo_preview.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Fetches a place by id from the network picked by the placeNetwork preference (an index into
	 * PlaceNetwork.values(), default 0), stores its fields and rebuilds the UI. It reads two JSON
	 * shapes: a venue object with address, lat and lng, or top-level name with location holding
	 * street, latitude and longitude.
	 */
	private void loadPlace(final String placeid) {
		showLoading();
		
		new Place().network(Place.PlaceNetwork.values()[preferences.getInt("placeNetwork", 0)]).id(placeid).listener(new Place.PlaceListener() {
			public void didLoadPlace(JsonObject place) {
				CheckinActivity.this.context.hideLoading();
				
				String name = null;
				String street = null;
				String city = null;
				double lat = 0d;
				double lon = 0d;
				
				// Every key is checked both for absence and for JSON null; a missing value leaves
				// the text null or the coordinate 0.
				if(place.get("venue") != null && !place.get("venue").isJsonNull()) {
					JsonObject venue = place.get("venue").getAsJsonObject();
					if(venue.get("name") != null && !venue.get("name").isJsonNull()) name = venue.get("name").getAsString();
					if(venue.get("location") != null && !venue.get("location").isJsonNull()) {
						JsonObject location = venue.get("location").getAsJsonObject();
						if(location.get("address") != null && !location.get("address").isJsonNull()) street = location.get("address").getAsString();
						if(location.get("city") != null && !location.get("city").isJsonNull()) city = location.get("city").getAsString();
						if(location.get("lat") != null && !location.get("lat").isJsonNull()) lat = location.get("lat").getAsDouble();
						if(location.get("lng") != null && !location.get("lng").isJsonNull()) lon = location.get("lng").getAsDouble();
					}
				} else {
					if(place.get("name") != null && !place.get("name").isJsonNull()) name = place.get("name").getAsString();
					if(place.get("location") != null && !place.get("location").isJsonNull()) {
						JsonObject location = place.get("location").getAsJsonObject();
						if(location.get("street") != null && !location.get("street").isJsonNull()) street = location.get("street").getAsString();
						if(location.get("city") != null && !location.get("city").isJsonNull()) city = location.get("city").getAsString();
						if(location.get("latitude") != null && !location.get("latitude").isJsonNull()) lat = location.get("latitude").getAsDouble();
						if(location.get("longitude") != null && !location.get("longitude").isJsonNull())lon = location.get("longitude").getAsDouble();
					}
				}
				
				checkin_name = name;
				checkin_street = street;
				checkin_city = city;
				checkin_latitude = lat;
				checkin_longitude = lon;
				checkin_placeid = placeid;
				
				// initUI touches views, so it is posted to the UI thread whichever thread runs
				// this listener.
				context.runOnUiThread(new Runnable() {
					public void run() {
						initUI();
					}
				});
			}
		}).execute();
	}
	
	/**
	 * For a check-in with no name, street, city or coordinates, the place is loaded first and
	 * loadPlace calls back here; without a place id nothing is built. Otherwise every section is
	 * set up and the loading overlay is hidden. A shout-out always takes the second branch.
	 */
	private void initUI() {
		if(type == Type.CHECKIN && checkin_name == null && checkin_street == null && checkin_city == null && checkin_latitude == 0 && checkin_longitude == 0) {
			if(checkin_placeid != null) loadPlace(checkin_placeid);
		} else {
			initMap();
			initAddress();
			initPhoto();
			initShare();
			
			hideLoading();
			
			initComment();
			initSubmit();
		}
	}
	
	/**
	 * Puts one user marker at the check-in point and animates to it at zoom 17; coordinates become
	 * integer microdegrees, e.g. 52.370216 becomes 52370216.
	 */
	private void initMap() {
		MapController map_controller = mapview.getController();
		
		GeoPoint map_center = new GeoPoint((int)(checkin_latitude * 1E6), (int)(checkin_longitude * 1E6));
		
		MapOverlay overlay = new MapOverlay(this, map, true);
        Drawable marker = overlay.getMarker(com.tellenia.android.snapp.R.drawable.map_user);
        overlay.addOverlayItem(new MapOverlayMarker(map_center, "title", checkin_placeid, marker, null, context, null, null));
        overlay.populateNow();
        
        map.getOverlays().add(overlay);
		
		// Shift the centre south so the marker stays visible above the form
		GeoPoint map_center_off = new GeoPoint(map_center.getLatitudeE6() - (type == Type.SHOUTOUT ? 2800 : 3300), map_center.getLongitudeE6());
		
		// With the check-in offset, a point at 52370216 is centred at 52366916, 0.0033 degrees
		// south; the marker stays at the true point.
		map_controller.animateTo(map_center_off);
		map_controller.setZoom(17);
	}
	
	/**
	 * Only check-ins show a name and address. Street and city are joined with a comma, e.g.
	 * "Harbour Road 4" and "Oslo" give "Harbour Road 4, Oslo"; a city alone gives "Oslo", and
	 * neither gives an empty line.
	 */
	private void initAddress() {
		if(type == Type.CHECKIN) {
			TextView label_name = (TextView)findViewById(R.id.label_name);
			TextView label_address = (TextView)findViewById(R.id.label_address);
			
			// The local copy shadows the field, so the join leaves the stored street unchanged.
			String checkin_street = this.checkin_street != null ? this.checkin_street : "";
			if(checkin_city != null) {
				checkin_street += (!checkin_street.equals("") ? ", " : "") + checkin_city;
			}
			
			label_name.setText(checkin_name);
			label_address.setText(checkin_street);
		}
	}
	
	/**
	 * Without mounted external storage the photo file cannot be written, so a dialog is shown
	 * instead of opening the camera.
	 */
	private void initPhoto() {
		ImageButton btn_photo = (ImageButton)findViewById(R.id.btn_photo);
		
		btn_photo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					new AlertDialog.Builder(context)
						.setTitle("Attach Photo")
						.setMessage("It seems you don't have an SD card and we aren't able to save your photo's without one.")
						.show();
				} else {
					Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
					
					// The camera app writes to the same CheckinPhoto path that onResume previews
					// and the submit handler uploads; the remaining extras are passed to the
					// capture app as they are.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "CheckinPhoto")));
					intent.putExtra("return-data", true);
					
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("scale", "true");
					intent.putExtra("outputX", 700);
					
					startActivityForResult(intent, 0);
				}
			
			}
		});
	}
	
	/**
	 * Loads the profile photo when the shared profile JSON holds a non-null profile_photo_url. It
	 * also makes the comment field drop focus when its keyboard closes or Enter is pressed.
	 */
	private void initComment() {
		if(BaseActivity.profile != null) {
			String profile_photo_url = null;
			
			if(BaseActivity.profile.get("profile_photo_url") != null && !BaseActivity.profile.get("profile_photo_url").isJsonNull()) profile_photo_url = BaseActivity.profile.get("profile_photo_url").getAsString();
			
	    	if(profile_photo_url != null) {
	    		ImageView view = (ImageView)findViewById(R.id.profile_photo);
		        DrawableManager dmgr = new DrawableManager();
		        dmgr.fetchDrawableOnThread(profile_photo_url, view);
	    	}
	    }
		
		TextView view = (TextView)findViewById(R.id.label_comment_count);
		
		final CheckinCommentEditText field_comment = (CheckinCommentEditText)findViewById(R.id.field_comment);
		
		field_comment.setListener(new CheckinCommentEditText.CheckinKeyboardClosedListener() {
			public void keyboardDidClose() {
				field_comment.clearFocus();
			}
		});
		
		field_comment.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View arg0, int keyCode, KeyEvent event) {
				Log.d("xd", "onkey");
				// Only the key-down of Enter acts, so the key-up does not repeat it; returning
				// false leaves the event unconsumed for default handling.
				if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					field_comment.clearFocus();
					InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(field_comment.getWindowToken(), 0);
				}
				return false;
			}
		});
	}
	
	/**
	 * Sets each share button from the per-network check-in setting and wires it as a toggle. The
	 * database is read on a background thread and the results are applied on the UI thread; until
	 * then the flags keep their earlier values. Enabled buttons are drawn at full alpha and the
	 * others dimmed.
	 */
	private void initShare() {
		final ImageButton button_share_facebook = (ImageButton)findViewById(R.id.btn_share_facebook);
		final ImageButton button_share_twitter = (ImageButton)findViewById(R.id.btn_share_twitter);
		final ImageButton button_share_foursquare = (ImageButton)findViewById(R.id.btn_share_foursquare);
		final ImageButton button_share_trackpoint = (ImageButton)findViewById(R.id.btn_share_trackpoint);
		
		Log.d("xd", "enable share buttons");
		new Thread(new Runnable() {
			public void run() {
				Log.d("xd", "check for enabled networks");
				final boolean facebook_enabled = BaseActivity.db.networkCheckinEnabled("facebook");
				final boolean twitter_enabled = BaseActivity.db.networkCheckinEnabled("twitter");
				final boolean foursquare_enabled = BaseActivity.db.networkCheckinEnabled("foursquare");
				final boolean friendswhere_enabled = BaseActivity.db.networkCheckinEnabled("friendswhere");
				
				context.runOnUiThread(new Runnable() {
					public void run() {
						button_share_facebook.setAlpha(facebook_enabled ? 255 : 76);
						button_share_twitter.setAlpha(twitter_enabled ? 255 : 76);
						button_share_foursquare.setAlpha(foursquare_enabled ? 255 : 76);
						button_share_trackpoint.setAlpha(friendswhere_enabled ? 255 : 76);
						
						share_facebook = facebook_enabled;
						share_twitter = twitter_enabled;
						share_foursquare = foursquare_enabled;
						share_trackpoint = friendswhere_enabled;
					}
				});
			}
		}).start();
		
		button_share_facebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Turning sharing on runs the network's enable flow, after initFacebook for
				// Facebook. Only the success callback sets the flag and brightens the button; a
				// failure shows a dialog unless it is suppressed.
				if(!share_facebook) {
					BaseActivity.initFacebook();
					(new Network_Facebook()).enable(new Network.NetworkListener() {
						public void networkDidEnable(String reference, JsonObject userinfo) {
							Log.d("xd", "did enabled");
							button_share_facebook.setAlpha(255);
							share_facebook = true;
						}
						public void networkDidNotEnable(boolean supress) {
							Log.d("xd", "did not enabled: " + supress);
							if(!supress) new AlertDialog.Builder(context)
								.setTitle("Facebook Login")
								.setMessage("There was a problem logging you in with Facebook. Please try again.")
								.setNegativeButton("OK", null)
								.show();
						}
					}, false);
				} else {
					// Turning sharing off updates the flag and button at once and writes the
					// disabled setting to the database off the UI thread.
					share_facebook = false;
					button_share_facebook.setAlpha(75);
					new Thread(new Runnable() {
						public void run() {
							BaseActivity.db.networkCheckinDisable("facebook");
						}
					}).start();
				}
			}
		});
		button_share_twitter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Same toggle as for Facebook, without the initFacebook step.
				if(!share_twitter) {
					(new Network_Twitter()).enable(new Network.NetworkListener() {
						public void networkDidEnable(String reference, JsonObject userinfo) {
							button_share_twitter.setAlpha(255);
							share_twitter = true;
						}
						public void networkDidNotEnable(boolean supress) {
							if(!supress) new AlertDialog.Builder(context)
								.setTitle("Twitter Login")
								.setMessage("There was a problem logging you in with Twitter. Please try again.")
								.setNegativeButton("OK", null)
								.show();
						}
					}, false);
				} else {
					share_twitter = false;
					button_share_twitter.setAlpha(75);
					new Thread(new Runnable() {
						public void run() {
							BaseActivity.db.networkCheckinDisable("twitter");
						}
					}).start();
				}
			}
		});
		button_share_foursquare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Same toggle for Foursquare.
				if(!share_foursquare) {
					(new Network_Foursquare()).enable(new Network.NetworkListener() {
						public void networkDidEnable(String reference, JsonObject userinfo) {
							button_share_foursquare.setAlpha(255);
							share_foursquare = true;
						}
						public void networkDidNotEnable(boolean supress) {
							if(!supress) new AlertDialog.Builder(context)
								.setTitle("Foursquare Login")
								.setMessage("There was a problem logging you in with Foursquare. Please try again.")
								.setNegativeButton("OK", null)
								.show();
						}
					}, false);
				} else {
					share_foursquare = false;
					button_share_foursquare.setAlpha(75);
					new Thread(new Runnable() {
						public void run() {
							BaseActivity.db.networkCheckinDisable("foursquare");
						}
					}).start();
				}
			}
		});
		button_share_trackpoint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The trackpoint button toggles friendswhere, the name used in the database and in
				// the share list.
				if(!share_trackpoint) {
					(new Network_Friendswhere()).enable(new Network.NetworkListener() {
						public void networkDidEnable(String reference, JsonObject userinfo) {
							button_share_trackpoint.setAlpha(255);
							share_trackpoint = true;
						}
						public void networkDidNotEnable(boolean supress) {
							if(!supress) new AlertDialog.Builder(context)
								.setTitle("Friendswhere Login")
								.setMessage("There was a problem logging you in with Friendswhere. Please try again.")
								.setNegativeButton("OK", null)
								.show();
						}
					}, false);
				} else {
					share_trackpoint = false;
					button_share_trackpoint.setAlpha(75);
					new Thread(new Runnable() {
						public void run() {
							BaseActivity.db.networkCheckinDisable("friendswhere");
						}
					}).start();
				}
			}
		});
	}
	
	/**
	 * Wires the submit button: it validates the form, builds the request from the form and share
	 * flags, attaches the photo if one decodes, and on success hands the place id back to the
	 * caller.
	 */
	private void initSubmit() {
		Button btn_checkin = (Button)findViewById(R.id.btn_checkin);
        if(type == Type.SHOUTOUT) {
        	btn_checkin.setText("Shout Out");
        }
        
        btn_checkin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText field_comment = (EditText)context.findViewById(R.id.field_comment);
				// Shout-outs need a non-empty comment; a comment of only spaces passes this check,
				// and check-ins may be sent with none.
				if(type == Type.SHOUTOUT && field_comment.getText().toString().equals("")) {
					new AlertDialog.Builder(context)
						.setTitle("Shout Out")
						.setMessage("A Comment is required for Shout Outs")
						.setNeutralButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
				} else {
					context.showLoading(type == Type.CHECKIN ? "Checking in..." : "Shouting out...");
					
					// Builds a comma list in a fixed order, e.g. Facebook and Foursquare on gives
					// "facebook,foursquare", and nothing on gives an empty string; the last entry
					// sets no separator since nothing follows it.
					String share = "";
					String seperator = "";
					if(share_facebook) { share += seperator + "facebook"; seperator = ","; }
					if(share_twitter) { share += seperator + "twitter"; seperator = ","; }
					if(share_foursquare) { share += seperator + "foursquare"; seperator = ","; }
					if(share_trackpoint) { share += seperator + "friendswhere"; }
					
					// A request without a photo gets a 50000 timeout; a photo raises it to 100000
					// below.
					int imageTimeout = 50000;
					byte[] bytes = null;
					
					Bitmap checkinPhoto = null;
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 6;
					
					// A missing file is the no-photo case: the exception is printed, checkinPhoto
					// stays null and no photo param is sent.
					try {
						FileInputStream fileInputStream = new FileInputStream(new File(Environment.getExternalStorageDirectory()+"/CheckinPhoto"));
						checkinPhoto = BitmapFactory.decodeStream(fileInputStream, null, options);
						fileInputStream.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					if(checkinPhoto != null) {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
					    
					    Matrix matrix = new Matrix();
						ExifInterface exif = null;
						
						try {
							exif = new ExifInterface(Environment.getExternalStorageDirectory() + "/CheckinPhoto");
				        } catch (IOException e) { }
						
						int rotate = 0;
				        
				        int orientation = ExifInterface.ORIENTATION_NORMAL;
				        
				        if(exif != null) {
				        	orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				        }
				        
				        // Same EXIF rotation as the preview in onResume, applied here to the image
				        // that is uploaded.
				        if(exif != null && orientation != ExifInterface.ORIENTATION_NORMAL){
				        	
				            if(orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				            	rotate = 90;
				            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				            	rotate = 180;
				            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				            	rotate = 270;
				            }
				        }
				        
				        Bitmap resizedBitmap = checkinPhoto;
						if(rotate > 0) {
					        matrix.preRotate(rotate);
					        resizedBitmap = Bitmap.createBitmap(checkinPhoto, 0, 0, checkinPhoto.getWidth(), checkinPhoto.getHeight(), matrix, true);
						}
				        
				        // The image is compressed as JPEG at quality 50, and the bytes are Base64
				        // encoded into the photo param below.
				        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
					    
					    bytes = bos.toByteArray();
					    imageTimeout = 100000;
					}
					
					// idnetwork is "Facebook" only when Facebook is enabled and placeNetwork is 1;
					// Facebook enabled with placeNetwork 0, or Facebook disabled, both send
					// "Foursquare".
					boolean fb_enabled = BaseActivity.db.networkEnabled("facebook");
					
					// type is the enum ordinal, and coordinates use Java's default double text,
					// e.g. "52.370216". In the shout-out path onResume never sets placeid or name,
					// so the fields' current values are sent.
					ServerRequest request = new ServerRequest()
					.path("checkin.json")
					.method(ServerRequest.Method.PUT)
					.param("type", "" + type.ordinal())
					.param("placeid", checkin_placeid)
					.param("latitude", "" + checkin_latitude)
					.param("longitude", "" + checkin_longitude)
					.param("comment", field_comment.getText().toString())
					.param("name", checkin_name)
					.param("share", share)
					.param("idnetwork", fb_enabled ? (preferences.getInt("placeNetwork", 0) == 1 ? "Facebook" : "Foursquare") : "Foursquare" )
					;
					
					// An empty compression result sends no photo param.
					if(bytes != null && bytes.length > 0) {
						request.param("photo", new String(Base64.encode(bytes)));
					}
					
					request.timeout = imageTimeout;
					request.listener(new ServerRequest.ServerRequestListener() {
						// Stores the place id as last_placeId, removes the photo and syncs auto
						// check-ins. It then confirms with a toast and returns RESULT_OK with
						// backToMapProcess and newLastPlaceId before finishing.
						public void serverRequestDidReceiveResponse(ServerRequest request, JsonElement response) {
							
							Log.d("xd", "new placeid: "+checkin_placeid);
							preferences.edit().putString("last_placeId", checkin_placeid).commit();
							Log.d("Xd", "check placeid: "+preferences.getString("last_placeId", null));
							
							context.hideLoading();
							// The photo is deleted once it has been sent, so a failed request can be
							// tried again with it.
							new File(Environment.getExternalStorageDirectory()+"/CheckinPhoto").delete();
							
							BaseActivity.syncAutocheckins();
														
							Toast.makeText(context, 
									(type == Type.CHECKIN ? "You have successfully checked in at " + checkin_name : "You have successfully shouted out"), 
									1000).show();
							
							Intent map_intent = new Intent();
							Log.d("xd", "auto check back placeid: "+checkin_placeid);
							map_intent.putExtra("backToMapProcess", true);
							map_intent.putExtra("newLastPlaceId",checkin_placeid);
							setResult(RESULT_OK,map_intent);
							context.finish();
						}
						// An error status hides the loading and shows a retry message; the form
						// and photo file stay, so pressing the button again re-reads and resends
						// both.
						public void serverRequestDidReceiveError(ServerRequest request, int status, JsonElement response) {
							context.hideLoading();
							new AlertDialog.Builder(context)
								.setTitle(type == Type.CHECKIN ? "Checkin" : "Shout Out")
								.setMessage(type == Type.CHECKIN ? "Unfortunatley, your checkin failed. Please try again." : "Unfortunatley your shout out failed. Please try again.")
								.setNegativeButton("OK", null)
								.show();
						}
						public void serverRequestDidFail() {
							Log.d("XD", "CHECKIN / SHOUTOUT FAILED");
							context.hideLoading();
							new AlertDialog.Builder(context)
								.setTitle(type == Type.CHECKIN ? "Checkin" : "Shout Out")
								.setMessage(type == Type.CHECKIN ? "Unfortunatley, your checkin failed. Please try again." : "Unfortunatley your shout out failed. Please try again.")
								.setNegativeButton("OK", null)
								.show();
						}
					}).execute();
				}
			}
		});
	}
}
