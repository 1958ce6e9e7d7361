/*
 * Lets the user edit their profile (name and a camera-taken profile photo), choose which check-in
 * networks are linked, log out or delete the account, all in a scroll view that is pulled up over
 * a map so the map sits off the top of the screen. onCreate removes any leftover ProfilePhoto file
 * on external storage, so a photo preview only appears for a picture taken after this screen
 * opened. Each onResume decodes that file as a small rotated preview, then runs initUI,
 * initNetworks and initDelete in that order, so initUI already knows whether a local preview
 * exists. Saving re-reads the same file, posts the name and a Base64 JPEG to the server, and
 * deletes the file once the server answers. onPause restarts the auto check-in service according
 * to a stored preference.
 */
package com.lanvevel.tellenia.activities.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tellenia.android.snapp.R;
import com.lanvevel.tellenia.AutoCheckinService;
import com.lanvevel.tellenia.KeyboardListener;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.BaseMapActivity;
import com.lanvevel.tellenia.lib.DrawableManager;
import com.lanvevel.tellenia.lib.Network;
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

public class SettingsProfileActivity extends BaseMapActivity {

	/**
	 * Kept so the anonymous listeners below can reach the activity, since inside them this refers
	 * to the listener object.
	 */
	private SettingsProfileActivity context = this;
	
	private ScrollView main;
	private ImageView profile_photo = null;
	/**
	 * Set in onResume when the local photo file decodes; initUI then skips downloading the server
	 * photo so it does not overwrite the fresh preview.
	 */
	private boolean preview_loaded = false;
	private KeyboardListener keyboardListener;
	
	/**
	 * These four flags mirror the database's per-network check-in state, are reloaded in each
	 * initNetworks call, and are flipped by the click handlers; canDisable counts them.
	 */
	private boolean facebook_enabled = false;
	private boolean twitter_enabled = false;
	private boolean foursquare_enabled = false;
	private boolean friendswhere_enabled = false;
	private int countEnabled = 0;
	
	/**
	 * Shared guard for the logout and delete buttons so a second tap does nothing while one action
	 * is under way; it is cleared on resume, on Back in the delete dialog and on a failed delete.
	 */
	private boolean loggingOut = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The settings_profile layout is handed to KeyboardListener, and that view becomes the
		// content view so it can report keyboard show and hide events to the callback registered
		// in onResume.
		keyboardListener = new KeyboardListener(this, null, R.layout.settings_profile);
		setContentView(keyboardListener);
		
		
		// Delete any temp photo
        new File(Environment.getExternalStorageDirectory() + "/ProfilePhoto").delete();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Clears any in-progress flag left from a previous visit so the logout and delete buttons
		// work again.
		loggingOut = false;
		main = (ScrollView)findViewById(R.id.main);
		profile_photo = (ImageView)findViewById(R.id.profile_photo);
		
        // A listener is added on every resume; both callbacks re-apply the negative top margin so
        // the map stays hidden when the keyboard changes the layout.
        keyboardListener.addKeyboardStateChangedListener(new KeyboardListener.IKeyboardChanged() {
        	
            public void onKeyboardShown() { 
            	// The Timer runs its task on a background thread about 10 ms later, after the
            	// keyboard has resized the layout, so the view change is posted back through
            	// runOnUiThread.
            	new Timer().schedule(new TimerTask() {				
    				@Override
    				public void run() {
    	           		context.runOnUiThread(new Runnable() {
    	           		    public void run() {
    	                        LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	                    	// A top margin equal to minus the map height lifts the scroll view
    	                    	// over the map; for a map 240 pixels tall the margin is -240.
    	                    	main_params.setMargins(0, 0-mapview.getHeight(), 0, 0);
    	                    	main.setLayoutParams(main_params);
    	           		    }
    	           		}); 
    				}
    			}, 10);
            }

            // Same adjustment as when the keyboard is shown, so either transition leaves the map
            // pushed off screen.
            public void onKeyboardHidden() { 
            	new Timer().schedule(new TimerTask() {				
    				@Override
    				public void run() {
    	           		context.runOnUiThread(new Runnable() {
    	           		    public void run() {
    	                        LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	                    	main_params.setMargins(0, 0-mapview.getHeight(), 0, 0);
    	                    	main.setLayoutParams(main_params);
    	           		    }
    	           		}); 
    				}
    			}, 10);
            }
        });
        
		// Check profile photo was saved
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    android.graphics.Matrix matrix = new android.graphics.Matrix();
		ExifInterface exif = null;
		try {
			// If the file is missing or unreadable the exception is ignored and exif stays null,
			// which later means no rotation.
			exif = new ExifInterface(Environment.getExternalStorageDirectory() + "/ProfilePhoto");
		} catch(IOException e1) {}
		// Decodes at one eighth of each dimension, enough for a preview; a 3264 by 2448 photo
		// becomes about 408 by 306.
		options.inSampleSize = 8;
		Bitmap imagePreview = null;
		try {
			// When the file does not exist the decode yields null, so nothing below runs and no
			// preview is shown.
			imagePreview = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ProfilePhoto", options);
		} catch (Exception e) {
			
		}
		if (imagePreview != null) {
			
			int rotate = 0;
			int current_rotation = 0;
			if (exif != null) {
				// Defaults to ORIENTATION_NORMAL when the tag is absent.
				current_rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			}
			// Only the three plain rotations are mapped; mirrored or other orientations leave
			// rotate at 0 and the image is shown as decoded.
			if (exif != null && current_rotation != ExifInterface.ORIENTATION_NORMAL) {
			    if (current_rotation == ExifInterface.ORIENTATION_ROTATE_90) { rotate = 90; }
			    else if (current_rotation == ExifInterface.ORIENTATION_ROTATE_180) { rotate = 180; }
			    else if (current_rotation == ExifInterface.ORIENTATION_ROTATE_270) { rotate = 270; } 
			}
			
			Bitmap resizedBitmap;
			if (rotate > 0) {
				matrix.preRotate(rotate);
				// Builds a rotated copy with filtering; for a 90 degree tag a 408 by 306 preview
				// becomes 306 by 408.
				resizedBitmap = Bitmap.createBitmap(imagePreview, 0, 0, imagePreview.getWidth(), imagePreview.getHeight(), matrix, true);
			} else {
				resizedBitmap = imagePreview;
			}
			
			// Must be set before initUI runs, which happens just below.
			preview_loaded = true;
			profile_photo.setImageBitmap(resizedBitmap);
		}
		
		// Order matters: initUI reads preview_loaded, and initNetworks must load the network flags
		// before the click handlers use them.
		initUI();
		initNetworks();
		initDelete();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Send map off screen top
        LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	// Applied again here because the map height is only known once the window has been laid
    	// out; before that it would read as zero and the map would stay visible.
    	main_params.setMargins(0, 0-mapview.getHeight(), 0, 0);
    	main.setLayoutParams(main_params);
    	
    	if (BaseActivity.latestLocation != null) {
    		MapController map_controller = mapview.getController();
        	// The maps library works in microdegrees, so a latitude of 51.5 becomes 51500000;
        	// without a stored location the map keeps its current centre.
        	GeoPoint center = new GeoPoint((int)(BaseActivity.latestLocation.getLatitude()  * 1E6), (int)(BaseActivity.latestLocation.getLongitude() * 1E6));
            map_controller.setCenter(center);
            map_controller.setZoom(18);
    	}
	}
	
	private void initUI() {
		
		LinearLayout opt_profilephoto = (LinearLayout)findViewById(R.id.opt_profilephoto);
		EditText field_name = (EditText)findViewById(R.id.field_name);
		
		opt_profilephoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {		
				// The camera writes its result to external storage, so without mounted storage
				// only a notice is shown and no capture starts.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {					
					new AlertDialog.Builder(context)
					.setTitle("Profile Photo")
					.setMessage("It seems you don't have an SD card and we aren't able to save your photo's without one.")
					.show();					
				} else {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera app writes the full picture to the ProfilePhoto file, the same
					// path onResume and the save handler read.
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "ProfilePhoto")));
					// Extra hints passed to the camera app; how it uses them is up to that app.
					intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 100);
					intent.putExtra("return-data", true);
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("scale", "true");
					intent.putExtra("outputX", 50);
					// Nothing is read from the result here; returning to this activity triggers
					// onResume, which picks up the new file.
					startActivityForResult(intent, 0);			
				}
			}
		});
		
		// Populate profile info
		if (BaseActivity.profile != null) {
			
			String profile_photo_url = null;
			// The remote photo URL is used only when no local preview was decoded and the profile
			// has a non-null value for it.
			if (!preview_loaded && BaseActivity.profile.get("profile_photo_url") != null && !BaseActivity.profile.get("profile_photo_url").isJsonNull()) {
				profile_photo_url = BaseActivity.profile.get("profile_photo_url").getAsString();					
			}
			if (profile_photo_url != null) {
				DrawableManager dmrg = new DrawableManager();
				// The image is fetched off the UI thread and placed into profile_photo when it
				// arrives.
				dmrg.fetchDrawableOnThread(profile_photo_url, profile_photo);
			}
			String name = "";
			if (BaseActivity.profile.get("firstname") != null && !BaseActivity.profile.get("firstname").isJsonNull()) name += BaseActivity.profile.get("firstname").getAsString();
			// Joins the two parts with a space only when a first name exists; firstname "Ann" and
			// lastname "Lee" give "Ann Lee", a missing first name gives just "Lee".
			if (BaseActivity.profile.get("lastname") != null && !BaseActivity.profile.get("lastname").isJsonNull()) name += (!name.equals("") ? " " : "") + BaseActivity.profile.get("lastname").getAsString();
			field_name.setText(name);
		}
		field_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
            public void onFocusChange(View arg0, boolean arg1) {
				
				// Only on devices reporting no hardware keyboard, where focusing the field brings
				// up the on-screen keyboard, is the margin re-applied so the map stays hidden.
				if (getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS) {
					Log.d("xd", "focus changed listener");
					LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					main_params.setMargins(0, 0-mapview.getHeight(), 0, 0);
					main.setLayoutParams(main_params);
				}
				
            }
        });
		
		Button btn_save_changes = (Button)findViewById(R.id.btn_save_changes);
		btn_save_changes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The loading state is cleared in each of the three request callbacks below.
				context.showLoading("Saving your profile...");
				
				// Load profile photo if exists
				byte[] bytes = (byte[])null;
				Bitmap checkinPhoto = null;
				
				// Decode the profile photo at reduced size
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 6 shrinks each dimension before upload, so the file is read
				// again rather than reusing the smaller preview from onResume.
				options.inSampleSize = 6;
				try {
					FileInputStream fileInputStream = new FileInputStream(new File(Environment.getExternalStorageDirectory() + "/ProfilePhoto"));
			    	checkinPhoto = BitmapFactory.decodeStream(fileInputStream, null, options);
					fileInputStream.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// With no photo file the decode fails, bytes stays null and only the name is sent.
				if (checkinPhoto != null) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					android.graphics.Matrix matrix = new android.graphics.Matrix();
					ExifInterface exif = null;
					try {
						exif = new ExifInterface(Environment.getExternalStorageDirectory() + "/ProfilePhoto");
					} catch(IOException e1) {}
					int current_rotation = 0;
					if (exif != null) {
						current_rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);					    
					}
					int rotate = 0;
					// Same orientation mapping as in onResume, so the uploaded photo matches the
					// preview.
					if (exif != null && current_rotation != ExifInterface.ORIENTATION_NORMAL) {
					    if (current_rotation == ExifInterface.ORIENTATION_ROTATE_90) { rotate = 90; }
					    else if (current_rotation == ExifInterface.ORIENTATION_ROTATE_180) { rotate = 180; }
					    else if (current_rotation == ExifInterface.ORIENTATION_ROTATE_270) { rotate = 270; } 
					}
					Bitmap resizedBitmap;
					if (rotate > 0) {
						matrix.preRotate(rotate);
						resizedBitmap = Bitmap.createBitmap(checkinPhoto, 0, 0, checkinPhoto.getWidth(), checkinPhoto.getHeight(), matrix, true);
					} else {
						resizedBitmap = checkinPhoto;
					}
					
					// JPEG at quality 50 keeps the upload small.
					resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
					bytes = bos.toByteArray();					
				}
				
				// Splits at the first space only: "Ann Marie Lee" gives firstname "Ann" and
				// lastname "Marie Lee"; "Ann" gives firstname "Ann" and a null lastname; an empty
				// field gives an empty firstname.
				String[] name = field_name.getText().toString().split(" ", 2);
				
				ServerRequest request = new ServerRequest().path("user/profile.json")
					.method(ServerRequest.Method.POST)
					.param("firstname", (name.length > 0 ? name[0] : null))
					.param("lastname", (name.length > 1 ? name[1] : null));
				// The photo parameter is added only when a non-empty JPEG was produced.
				if (bytes != null && bytes.length > 0) {
					Log.d("xd","attach photo");
					// Base64 grows the data by about a third, so a 30000 byte JPEG is sent as a
					// 40000 character string.
					request.param("photo", new String(Base64.encode(bytes)));
				}
					
				request.listener(new ServerRequest.ServerRequestListener() {
						@Override
						public void serverRequestDidReceiveResponse(ServerRequest request, JsonElement response) {
							
							// Delete any temp photo
							new File(Environment.getExternalStorageDirectory() + "/ProfilePhoto").delete();
							
							// The response fields are copied into the local database so the
							// profile shown elsewhere reflects what the server saved; a null or
							// absent photo URL or last name is stored as null.
							JsonObject _response = response.getAsJsonObject();
							
							BaseActivity.db.storeProfile(
								(_response.get("profile_photo_url") == null || _response.get("profile_photo_url").isJsonNull()) ? null : _response.get("profile_photo_url").getAsString(),
								_response.get("firstname").getAsString(),
								(_response.get("lastname") == null || _response.get("lastname").isJsonNull()) ? null : _response.get("lastname").getAsString()
							);
							
							context.hideLoading();
							
						}
						@Override
						public void serverRequestDidReceiveError(ServerRequest request, int status, JsonElement response) { context.hideLoading(); }
						@Override
						public void serverRequestDidFail() { context.hideLoading(); }						
				}).execute();
			}
		});
	}
	
	/**
	 * Returns true only when at least two networks are enabled, so the last connected network can
	 * never be switched off from this screen.
	 */
	private boolean canDisable() {		
		int count = 0;
		if (facebook_enabled) count++;
		if (twitter_enabled) count++;
		if (foursquare_enabled) count++;
		if (friendswhere_enabled) count++;
		return count <= 1 ? false : true;
	}
	
	private void initNetworks() {
		
		// Load enabled networks
		facebook_enabled = BaseActivity.db.networkCheckinEnabled("facebook");
		twitter_enabled = BaseActivity.db.networkCheckinEnabled("twitter");
		foursquare_enabled = BaseActivity.db.networkCheckinEnabled("foursquare");
		friendswhere_enabled = BaseActivity.db.networkCheckinEnabled("friendswhere");
		
		// UI nodes
		LinearLayout opt_network_facebook = (LinearLayout)findViewById(R.id.opt_network_facebook);
		LinearLayout opt_network_twitter = (LinearLayout)findViewById(R.id.opt_network_twitter);
		LinearLayout opt_network_foursquare = (LinearLayout)findViewById(R.id.opt_network_foursquare);
		LinearLayout opt_network_friendswhere = (LinearLayout)findViewById(R.id.opt_network_friendswhere);
		ImageView tick_facebook = (ImageView)findViewById(R.id.tick_facebook);
		ImageView tick_twitter = (ImageView)findViewById(R.id.tick_twitter);
		ImageView tick_foursquare = (ImageView)findViewById(R.id.tick_foursquare);
		ImageView tick_friendswhere = (ImageView)findViewById(R.id.tick_friendswhere);
		TextView label_facebook = (TextView)findViewById(R.id.lbl_facebook);
		TextView label_twitter = (TextView)findViewById(R.id.lbl_twitter);
		TextView label_foursquare = (TextView)findViewById(R.id.lbl_foursquare);
		TextView label_friendswhere = (TextView)findViewById(R.id.lbl_friendswhere);
		
		// Show / hide enabled networks
		if (!facebook_enabled) {
			// A disabled network is drawn with the dark background, a semi-transparent label and
			// no tick; the enable callbacks restore the lighter background, opaque white text and
			// the tick.
			opt_network_facebook.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_gradient_dark));
			label_facebook.setTextColor(0x70ffffff);
			tick_facebook.setVisibility(View.GONE);
		}
		
		opt_network_facebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Display error message if not internet connection
				if (!ServerRequest.hasConnection(false)) {
					new AlertDialog.Builder(context)
					.setTitle("Facebook Network")
					.setMessage("You currently have no network connection, which is required for adding / removing networks from your account.")
					.setNegativeButton("OK", null)
					.show();
				} else {
					// Called before either branch whenever a connection is present, so the
					// Facebook setup has run before disable or enable is used.
					BaseActivity.initFacebook();
					if (facebook_enabled) {
						
						// Refuses when Facebook is the only enabled network.
						if (!canDisable()) {
							
							// Display warning
							new AlertDialog.Builder(context)
							.setTitle("Disable Facebook")
							.setMessage("You need atleast one network connected to your account")
							.setNegativeButton("OK", null)
							.show();
							
						} else {
							
							Network_Facebook fb = new Network_Facebook();			
							// The disable call is made first and the UI and flag are updated
							// straight away, without waiting for any result.
							fb.disable();
							
							opt_network_facebook.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_gradient_dark));
							tick_facebook.setVisibility(View.GONE);
							// If the stored placeNetwork value is 1 it is reset to 0 when Facebook
							// is turned off; other values are left as they are.
							if (preferences.getInt("placeNetwork", 0) == 1) {
								preferences.edit().putInt("placeNetwork", 0).commit();
							}
							label_facebook.setTextColor(0x80ffffff);
							facebook_enabled = false;
							
						}
						
					} else {
						
						Network_Facebook fb = new Network_Facebook();				
						// Enabling is asynchronous; the flag and styling change only in
						// networkDidEnable, so a failed or cancelled login leaves the network
						// shown as disabled.
						fb.enable(new Network.NetworkListener() {
							@Override
							public void networkDidEnable(String ref, JsonObject userInfo) {
								opt_network_facebook.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_gradient_alpha));
								tick_facebook.setVisibility(View.VISIBLE);
								label_facebook.setTextColor(0xffffffff);
								facebook_enabled = true;
							}
							@Override
							public void networkDidNotEnable(boolean supressDialogs) {
								// The network code can ask for the error dialog to be skipped by
								// passing true.
								if (!supressDialogs) {
									new AlertDialog.Builder(context)
									.setTitle("Facebook Login")
									.setMessage("There was a problem logging you in with Facebook. Please try again.")
									.setNegativeButton("OK", null)
									.show();						
								}
							}					
						}, false);
					}
				}
			}
		});
		
		// Twitter follows the same pattern as Facebook, without the initialisation call or the
		// placeNetwork reset.
		if (!twitter_enabled) {
			opt_network_twitter.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_gradient_dark));
			tick_twitter.setVisibility(View.GONE);
			label_twitter.setTextColor(0x80ffffff);
		}
		opt_network_twitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Display error message if not internet connection
				if (!ServerRequest.hasConnection(false)) {
					new AlertDialog.Builder(context)
					.setTitle("Twitter Network")
					.setMessage("You currently have no network connection, which is required for adding / removing networks from your account.")
					.setNegativeButton("OK", null)
					.show();
				} else {
					if (twitter_enabled) {
						
						if (!canDisable()) {
							
							// Display warning
							new AlertDialog.Builder(context)
							.setTitle("Disable Twitter")
							.setMessage("You need atleast one network connected to your account")
							.setNegativeButton("OK", null)
							.show();
							
						} else {				
							Network_Twitter tw = new Network_Twitter();
							tw.disable();
							
							opt_network_twitter.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_gradient_dark));
							tick_twitter.setVisibility(View.GONE);
							label_twitter.setTextColor(0x80ffffff);
							twitter_enabled = false;
							
						}
						
					} else {
						
						Network_Twitter tw = new Network_Twitter();
						tw.enable(new Network.NetworkListener() {
							@Override
							public void networkDidEnable(String ref, JsonObject userInfo) {
								opt_network_twitter.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_gradient_alpha));
								tick_twitter.setVisibility(View.VISIBLE);
								label_twitter.setTextColor(0xffffffff);
								twitter_enabled = true;
							}
							@Override
							public void networkDidNotEnable(boolean supressDialogs) {
								if (!supressDialogs) {
									new AlertDialog.Builder(context)
									.setTitle("Twitter Login")
									.setMessage("There was a problem logging you in with Twitter. Please try again.")
									.setNegativeButton("OK", null)
									.show();
								}
							}					
						}, false);
						
					}
				}
			}
		});
		
		// Foursquare follows the same enable and disable pattern.
		if (!foursquare_enabled) {
			opt_network_foursquare.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_gradient_dark));
			tick_foursquare.setVisibility(View.GONE);
			label_foursquare.setTextColor(0x80ffffff);
		}
		opt_network_foursquare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Display error message if not internet connection
				if (!ServerRequest.hasConnection(false)) {
					new AlertDialog.Builder(context)
					.setTitle("Foursquare Network")
					.setMessage("You currently have no network connection, which is required for adding / removing networks from your account.")
					.setNegativeButton("OK", null)
					.show();
				} else {
					if (foursquare_enabled) {
						
						if (!canDisable()) {
							
							// Display warning
							new AlertDialog.Builder(context)
							.setTitle("Disable Foursquare")
							.setMessage("You need atleast one network connected to your account")
							.setNegativeButton("OK", null)
							.show();
							
						} else {
							Network_Foursquare fs = new Network_Foursquare();
							fs.disable();
							opt_network_foursquare.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_gradient_dark));
							tick_foursquare.setVisibility(View.GONE);
							label_foursquare.setTextColor(0x80ffffff);
							foursquare_enabled = false;
							
						}
						
					} else {
						
						Network_Foursquare fs = new Network_Foursquare();
						fs.enable(new Network.NetworkListener() {
							@Override
							public void networkDidEnable(String ref, JsonObject userInfo) {
								opt_network_foursquare.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_gradient_alpha));
								tick_foursquare.setVisibility(View.VISIBLE);
								label_foursquare.setTextColor(0xffffffff);
								foursquare_enabled = true;
							}
							@Override
							public void networkDidNotEnable(boolean supressDialogs) {
								// Prepares a message loop when the callback runs on a thread that
								// lacks one, since building the dialog needs a Looper on the
								// current thread.
								if (Looper.myLooper() == null) Looper.prepare();
								if (!supressDialogs) {
									new AlertDialog.Builder(context)
									.setTitle("Foursquare Login")
									.setMessage("There was a problem logging you in with Foursquare. Please try again.")
									.setNegativeButton("OK", null)
									.show();
								}
							}					
						}, false);
						
					}
				}
			}
		});
		
		// Friendswhere follows the same enable and disable pattern.
		if (!friendswhere_enabled) {
			opt_network_friendswhere.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_gradient_dark));
			tick_friendswhere.setVisibility(View.GONE);
			label_friendswhere.setTextColor(0x80ffffff);
		}
		opt_network_friendswhere.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Display error message if not internet connection
				if (!ServerRequest.hasConnection(false)) {
					new AlertDialog.Builder(context)
					.setTitle("Friendswhere Network")
					.setMessage("You currently have no network connection, which is required for adding / removing networks from your account.")
					.setNegativeButton("OK", null)
					.show();
				} else {
					if (friendswhere_enabled) {
						
						if (!canDisable()) {
							
							// Display warning
							new AlertDialog.Builder(context)
							.setTitle("Disable Friendswhere")
							.setMessage("You need atleast one network connected to your account")
							.setNegativeButton("OK", null)
							.show();
							
						} else {
							
							Network_Friendswhere fw = new Network_Friendswhere();
							fw.disable();
							opt_network_friendswhere.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_gradient_dark));
							tick_friendswhere.setVisibility(View.GONE);
							label_friendswhere.setTextColor(0x80ffffff);
							friendswhere_enabled = false;
							
						}
						
					} else {
						
						Network_Friendswhere fw = new Network_Friendswhere();				
						fw.enable(new Network.NetworkListener() {
							@Override
							public void networkDidEnable(String ref, JsonObject userInfo) {
								opt_network_friendswhere.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_gradient_alpha));
								tick_friendswhere.setVisibility(View.VISIBLE);
								label_friendswhere.setTextColor(0xffffffff);
								friendswhere_enabled = true;
							}
							@Override
							public void networkDidNotEnable(boolean supressDialogs) {
								if (!supressDialogs) {
									new AlertDialog.Builder(context)
									.setTitle("Friendswhere Login")
									.setMessage("There was a problem logging you in with Friendswhere. Please try again.")
									.setNegativeButton("OK", null)
									.show();						
								}
							}					
						}, false);
					}
					
				}
			}
		});
	}
	
	/**
	 * Wires the logout and delete buttons, both guarded by loggingOut so one tap cannot start a
	 * second action.
	 */
	private void initDelete() {
		
		Button btn_logout = (Button)findViewById(R.id.btn_logout);
		btn_logout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (!loggingOut) {
					loggingOut = true;
					// loggingOut stays true after this call; it is cleared again only when the
					// activity resumes.
					logout();
				}
			}
		});
		
		Button btn_delete_account = (Button)findViewById(R.id.btn_delete_account);
		btn_delete_account.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				if (!loggingOut) {
					loggingOut = true;					
					// The positive button is labelled Back and cancels, the negative one is
					// labelled Continue and performs the deletion.
					new AlertDialog.Builder(context)
						.setTitle("Delete Account")
						.setMessage("This function deletes your account and all data associated with it. That includes your profile, networks, checkins, photo's and all preferences. Once deleted, they can not be retreived so make sure you are absolutely certain it's what you want to do before continuing.")
					    .setPositiveButton("Back", new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int whichButton) {
					        	// Cancelling re-enables both buttons.
					        	loggingOut = false;
					        }
					    }).setNegativeButton("Continue", new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int whichButton) {
					        	// Display loading screen
						    	context.showLoading("Please wait whilst we delete your account and log you out...");
			    				new ServerRequest().path("user/account_delete.json").method(ServerRequest.Method.POST).listener(new ServerRequest.ServerRequestListener() {
			    					@Override
			    					public void serverRequestDidReceiveResponse(ServerRequest request, JsonElement response) {
			    						// All stored preferences are wiped before logging out,
			    						// because the account they belong to no longer exists.
			    						preferences.edit().clear().commit();
			    						context.logout(true);
			    					}
			    					@Override
			    					public void serverRequestDidReceiveError(ServerRequest request, int status, JsonElement response) {
			    						// A failed delete clears the guard so the user can retry,
			    						// and shows a generic message.
			    						loggingOut = false;
			    			    		new AlertDialog.Builder(context)
			    						.setTitle("Delete Account")
			    						.setMessage("An unknown error occured. Please try again.")
			    						.setPositiveButton("Back", null)
			    						.show();
			    					}
			    					@Override
			    					public void serverRequestDidFail() {
			    						loggingOut = false;
			    			    		new AlertDialog.Builder(context)
			    						.setTitle("Delete Account")
			    						.setMessage("An unknown error occured. Please try again.")
			    						.setPositiveButton("Back", null)
			    						.show();
			    					}
			    				}).execute();
					        }
					    }).show();
				}
			}
		});
		
	}
	
	
	/**
	 * The auto check-in service is stopped every time the screen is left and started again only
	 * when the stored flag is the string "yes"; a missing preference counts as "no", so the
	 * service stays stopped.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Restart the auto checkin service if it is enabled
		context.stopService(new Intent(context, AutoCheckinService.class));
		if (preferences.getString("enableAutoCheckinStr", "no").equals("yes")) {
			Intent autocheckin_intent = new Intent(context, AutoCheckinService.class);
			context.startService(autocheckin_intent);
		}
	}
	
}
