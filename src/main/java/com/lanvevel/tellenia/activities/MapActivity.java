/*
 * Shows friends' checkins as pins on a street map and can swap to an indoor Bradeto map with its
 * own pin layer and level buttons. Each location result updates the user's pin. The first result,
 * or the first failure, starts loadCheckins, which asks the server on a background thread for
 * checkins inside the visible area. Responses are merged by updateCheckins into indexedCheckins,
 * flattened into checkins and drawn through reloadMap, which makes the overlay library call
 * updateMap with the visible corners. After the first location result, startCheckinSync runs a
 * single Facebook request before it starts a chain of one-shot timers that reload checkins. The
 * same fields (checkins, lastMapRequest, isBradeto, bradetoLoaded) are read and written from timer
 * threads, request callbacks and the UI thread.
 */
package com.lanvevel.tellenia.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.OverlayItem;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bradeto.mapapi.BradetoManager;
import com.bradeto.mapapi.data.AnnotationLayer;
import com.bradeto.mapapi.data.Community;
import com.bradeto.mapapi.data.CommunityChangedListener;
import com.bradeto.mapapi.data.Drawing;
import com.bradeto.mapapi.data.DrawingLevel;
import com.bradeto.mapapi.data.MLatLonPoint;
import com.bradeto.mapapi.data.MapData;
import com.bradeto.mapapi.data.MapObjectInfo;
import com.bradeto.mapapi.data.MarkerIcon;
import com.bradeto.mapapi.data.MarkerOverlay;
import com.bradeto.mapapi.render.MapClickedListener;
import com.bradeto.mapapi.render.BradetoMapView;
import com.fentazo.android.loc8rengine.Loc8rLocation;
import com.tellenia.android.snapp.R;
import com.lanvevel.tellenia.activities.checkin.CheckinActivity;
import com.lanvevel.tellenia.activities.checkin.LocationPickerActivity;
import com.lanvevel.tellenia.activities.map.ManagedOverlayMarker;
import com.lanvevel.tellenia.activities.map.MapOverlay;
import com.lanvevel.tellenia.activities.map.MapOverlayMarker;
import com.lanvevel.tellenia.activities.map.BradetoMapHolder;
import com.lanvevel.tellenia.activities.map.BradetoMapMarker;
import com.lanvevel.tellenia.activities.map.MyManagedOverlay;
import com.lanvevel.tellenia.activities.map.MyMap;
import com.lanvevel.tellenia.lib.Auth;
import com.lanvevel.tellenia.lib.AutoCheckin;
import com.lanvevel.tellenia.lib.DrawableManager;
import com.lanvevel.tellenia.lib.LocationManager;
import com.lanvevel.tellenia.lib.ServerRequest;

import de.android1.overlaymanager.ManagedOverlay;
import de.android1.overlaymanager.ManagedOverlayItem;
import de.android1.overlaymanager.OverlayManager;
import de.android1.overlaymanager.lazyload.LazyLoadCallback;
import de.android1.overlaymanager.lazyload.LazyLoadException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import static com.lanvevel.tellenia.activities.BaseActivity.*;

public class MapActivity extends BaseMapActivity implements CommunityChangedListener {
	/**
	 * Alias for the activity so the many anonymous listeners below can pass it as a Context or
	 * call its methods.
	 */
	final MapActivity context = this;
	/**
	 * Becomes false after the first user pin is drawn, so the map is centred and zoomed to the
	 * user only once. It is separate from _first, which gates the first checkin load.
	 */
	private boolean first = true;
	private LinearLayout buttons = null;
	private LinearLayout info_view = null;
	private LinearLayout photo_view = null;
	private LocationManager location_manager = null;
	private int checkinReloadDuration = 0;
	/**
	 * While true, startCheckinSync cancels the reload timer and schedules no new one, which stops
	 * the periodic checkin chain.
	 */
	public boolean pause_sync = false;
	
    /**
     * Calling this with true stops the chain at once, because startCheckinSync always cancels the
     * pending timer first; with false it restarts the chain. Before the one-time Facebook request
     * has finished, startCheckinSync still runs that request whatever the pause flag says.
     */
    public void pause_sync(boolean should_pause){
    	pause_sync = should_pause;
    	startCheckinSync();
    }
	
	/**
	 * Set once the Facebook checkin request has finished, failed, or been skipped because that
	 * network is off. Once _first is false, regular reloads are scheduled only after this is set.
	 */
	private boolean doneLongRequest = false;

	/**
	 * Overlay for the user's own pin; it is replaced on every location update.
	 */
	private MapOverlay meOverlay = null;
	/**
	 * Overlay for indoor-map venue pins on the street map; it is built once by updateBradetoPins
	 * and then only added or removed as the zoom changes.
	 */
	private MapOverlay bradetoOverlay = null;

	private OverlayManager overlayManager = null;
	private ManagedOverlay friendManagedOverlay = null;
	

	private Loc8rLocation locationStore;
    private Timer checkinTimer;
    private Timer autoCheckinTimer;
    private int autoCheckinInterval;
    private Timer locateTimer;
    private Timer checkinReloadDurationTimer;
    
    /**
     * Latest non-empty "bradeto" array from the checkin response: one object per indoor map with
     * latitude, longitude, type and micelloid.
     */
    private JsonArray bradetoMaps;
    
    
    /**
     * Unix time in seconds of the last successful checkin response, sent as "since" so the server
     * can return only newer checkins. Setting it to 0 makes the next request ask for the full set.
     */
    private int lastMapRequest = 0;
    /**
     * Flat list rebuilt from indexedCheckins after every merge; both updateMap and
     * updateMicellloMap draw from it.
     */
    private JsonArray checkins = null;
    /**
     * Two-level index: network name (or "local") maps to an object that maps network_id (or
     * userid) to that person's latest checkin, so a newer checkin replaces the older one for the
     * same person.
     */
    private JsonObject indexedCheckins = null;
    
    

    private boolean bradetoLoaded = false;
    /**
     * The manager comes from a shared holder, so its map data and listeners can outlive this
     * activity.
     */
    private BradetoManager bradetoManager = BradetoMapHolder.getBradetoManager();
    private BradetoMapView bradetoMap;
    private boolean isBradeto = false;
    private boolean hasBradetoPins = false;
    private int currentBradetoMapLevelIndex;
    private List<DrawingLevel> currentBradetoMapLevels;
    private AlertDialog bradetoAlert = null;
    /**
     * Micelloid of the last nearby indoor map the user was asked about; together with
     * lastBradetoAlert it limits how often the prompt appears.
     */
    private double lastFoundBradetoMapId = 0;
    /**
     * Unix time in seconds of the last indoor-map prompt.
     */
    private int lastBradetoAlert = 0;

    
	/**
	 * Builds the friend overlay, wires its lazy loading to updateMap, sets up the indoor map view,
	 * registers for community changes and starts the location manager. Checkin loading starts
	 * later, from onResume through locateUser.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {	    
	    super.onCreate(savedInstanceState);
	    
	    // set view first, else ui wont init
	    setContentView(R.layout.map);
	    
	    // init overlay manager
        overlayManager = new OverlayManager(this, map);
        
        // init the main managed overlay for friends
        friendManagedOverlay = new MyManagedOverlay(overlayManager, "friends", createDefaultMarker(), this);
        
        // add friend ovarlay
        overlayManager.addOverlay(friendManagedOverlay);
        
        // populate overlay manager, ie make items in overlays readable
        overlayManager.populate();
        
 
        // when the map moves / zooms we want to pass it onto overlay to handle
        friendManagedOverlay.setLazyLoadCallback(new LazyLoadCallback() {
			
			@Override
			public List<? extends ManagedOverlayItem> lazyload(GeoPoint top_left,
					GeoPoint bottom_right, ManagedOverlay arg2)
					throws LazyLoadException {
				// The overlay library calls this with the visible corners whenever the map moves
				// or zooms, and whenever reloadMap calls invokeLazyLoad. The returned items become
				// the friend pins.
				return updateMap(top_left, bottom_right);
			}
		});
        
        
        
        /***************/
        /** MICELLOO **/
        /** ****** **/
        
        // init the bradeto map
        bradetoManager.setApplicationContext(getApplicationContext());
		// The indoor map view is part of the same layout, and showBradeto and closeBradeto switch
		// between it and the street map by toggling visibility.
		bradetoMap = (BradetoMapView) findViewById(R.id.bradeto_mapview);
		
        MapData mapData = bradetoManager.getMapData();
        bradetoMap.init(bradetoManager);
        
        // listen to changes
            
        mapData.addCommunityChangedListener(this);
              
	    if(location_manager == null){
        	location_manager = new LocationManager();
        	// Published through the statically imported location_manager_store so other code can
        	// reach the running manager. onDestroy and close both clear it.
        	location_manager_store = location_manager;
	    }
	    
	    if(!location_manager.isRunning()){
        	location_manager.init(this);
	    }
	    
	    // Only wires the level up and down buttons here; the list of levels arrives later in
	    // onCommunityChanged.
	    preInitBradetoLevels();
    
	}
	
	/**
	 * Whenever the activity restores, ie comes out of exception, like gps being activated etc
	 *  we must reload the checkins
	 */
	@Override
	public void onResume(){
		// Every resume re-arms location lookups, restarts the sync chain (except on the very first
		// resume), reapplies map settings and preferences, and rebuilds all UI listeners.
		super.onResume();
		// Lets the indoor map library show errors against this activity while it is in front;
		// onPause clears it again.
		bradetoManager.getErrorMonitor().setActivityContext(this);
		
		if(this.getIntent().getBooleanExtra("logoutProcess", false))
		{
			// A logoutProcess extra skips all the setup below.
			this.logout();
		}
		else{
			locateUser();
			// On the first resume the first checkin load comes from the location callback in
			// locateUser instead, so the sync is not started here.
			if(!_first) startCheckinSync();
			
			// add zoom controls
			map.setBuiltInZoomControls(true);
	        
			// track movement of map
			map.listener = new MyMap.MyMapMovedListener() {
				
				@Override
				public void mapDidMove() {
					
					// Shows or hides the indoor-venue pins as the map moves, because their
					// visibility depends on the zoom level.
					updateBradetoPins();

				}
			};
	        
			// Setting this listener takes over the zoom buttons, so the zoom step is applied here.
			// updateBradetoPins runs before that step and sees the previous zoom level.
			map.getZoomButtonsController().setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
				
				@Override
				public void onVisibilityChanged(boolean arg0) {
					
				}
				
				@Override
				public void onZoom(boolean arg0) {
					// The zoom level is checked before the change, so pins switch at the zoom step
					// after crossing level 10.
					updateBradetoPins();
					if(arg0){
        				map.getController().zoomIn();
        			}
        			else{
        				map.getController().zoomOut();
        			}
				}
			});
	        
	        // The source filters are read from preferences on each resume before initUI, which
	        // dims the filter buttons according to these flags.
	        loadFoursquareCheckins = preferences.getBoolean("loadFoursquareCheckins", true);
	        loadFacebookCheckins = preferences.getBoolean("loadFacebookCheckins", true);
	        loadTelleniaCheckins = preferences.getBoolean("loadTelleniaCheckins", true);
	        loadFriendswhereCheckins = preferences.getBoolean("loadFriendswhereCheckins", true);

	        // init the ui controls
	        initUI();
	        
	        // The default value 1 means satellite view when the preference has never been saved.
	        if(preferences.getInt("mapType", 1) == 1){
	        	map.setSatellite(true);
		    }
		    else{
		    	map.setSatellite(false);
		    }
	        
	        // show the checkin info when a friend pin on the bradeto map is clicked
	        bradetoMap.setMapClickedListener(new MapClickedListener() {
				
				@Override
				public void onMapClicked(float arg0, float arg1, final MapObjectInfo pin) {

					// Indoor taps are only handled while the indoor map is showing.
					if(pin != null && isBradeto){

						// The user's own indoor pin carries a String detail rather than a
						// JsonObject, so the class check on the next line drops it. Only friend
						// pins, which get their checkin attached by updateMicellloMap, reach
						// showInfo.
						if(pin.getDetailObject() != null && (!pin.getDetailObject().getClass().equals(String.class) || !pin.getDetailObject().equals("you"))){
							if(pin.getDetailObject().getClass().equals(JsonObject.class)){
				 				
				 				// showInfo changes views, so the work is posted to the UI thread.
				 				context.runOnUiThread(new Runnable() {
				 				    public void run() {
				 				    	showInfo(null, (JsonObject) pin.getDetailObject());
										showBradetoDirections((JsonObject)pin.getDetailObject());
				 				    }
				 				});
							}
						}
					}
					
				}
			});
	        
	        // determine enable auto checkins
	        if(preferences.getString("enableAutoCheckinStr", "no").equals("no"))
	        {
	        	stopLocalAutoCheckins();
	        }
	        
	        else{
		        initLocalAutoCheckins();
	        }

	        // setup message handler for enabling / disabling local autocheckins when user saves options
	        autocheckinMessenger = new Messenger(new AutoCheckinHandler());
		}
        
        
	}
	
	/**
	 * Handles start and stop requests for local auto checkins. It is created in onResume, so
	 * messages run on that thread. Any other what value is ignored.
	 */
	class AutoCheckinHandler extends Handler{
		
		public void handleMessage(Message msg){
			switch (msg.what){
				// start auto checkins
				case 1:
					Log.d("xd", "MapActivity START AUTO CHECKIN");
					initLocalAutoCheckins();
				break;
				
				// stop auto checkins
				case 2:
					Log.d("xd", "MapActivity STOP AUTO CHECKIN");
					stopLocalAutoCheckins();
				break;
			}
		}
	}
	
	
	@Override
	public void onPause(){
		super.onPause();
		// Stops the checkin reload timer while the activity is not visible; onResume starts it
		// again. The user locate timer is not cancelled here.
		cancelCheckinSync();
		bradetoManager.getErrorMonitor().setActivityContext(null);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// The shared manager would otherwise keep calling this destroyed activity through
		// onCommunityChanged.
		bradetoManager.getMapData().removeCommunityChangedListener(this);
		cancelCheckinSync();
		stopLocalAutoCheckins();
		cancelUserLocate();
        if(bradetoMap != null){
        	bradetoMap=null;
        }
        if(location_manager != null){
        	location_manager.close();
        	location_manager_store = null;
        }
	}
	
	/**
	 * Handle hardware key press - menu / back etc
	 */
    public boolean onKeyDown( int keyCode, KeyEvent event){
    	// Back is consumed and handled by handleBack, so the system never finishes the activity
    	// from this key. Home clears the GPS notification flag so the notification can show again.
    	boolean gobacker = false;
    	if( keyCode == KeyEvent.KEYCODE_BACK ){
    		handleBack();
    		gobacker = true;
    	}
    	
    	else if( keyCode == KeyEvent.KEYCODE_HOME ){
    		LocationManager.gpsNotificationDisplayed = false;
    	}
    	
    	if(gobacker){
    		return true;
    	}
    	
    	else{
	    	return super.onKeyDown(keyCode, event);
    	}
    }
    
    /**
     * Back button pressed
     */
    public void onBackPressed(){
    	// Routes the newer back callback to the same layered back handling as onKeyDown.
    	handleBack();
    }
	
    /***
     * Starts local auto checkins
     */
    private void initLocalAutoCheckins(){
    	// Any running timer is stopped first, so repeated starts never leave two auto checkin
    	// timers.
    	stopLocalAutoCheckins();

        autoCheckinTimer = new Timer();

        // The first run comes one interval after the start, then runs repeat at a fixed rate. With
        // the default 60000 ms, runs happen at 60 s, 120 s and so on, on the timer's own thread.
        autoCheckinInterval = preferences.getInt("autocheckinInterval",	60000);
    	final AutoCheckin autoCheckin = new AutoCheckin(context);
    	autoCheckinTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				autoCheckin.run();
			}}, autoCheckinInterval, autoCheckinInterval);
    }
    
    /**
     * Stops and cleans up any local auto checking
     */
    private void stopLocalAutoCheckins(){
    	// Safe to call when nothing is running; the field is nulled so initLocalAutoCheckins can
    	// start a new timer.
    	if (autoCheckinTimer != null) {
			autoCheckinTimer.purge();
			autoCheckinTimer.cancel();
			autoCheckinTimer = null;
		}
    }
    
    /**
     * Stops any pending checkin reload and drops the timer so a new one can be created.
     */
    private void cancelCheckinSync(){
    	if (checkinTimer != null) {
			checkinTimer.cancel();
			checkinTimer.purge();
			checkinTimer = null;
		}
    }
    
    /**
     * Each reload is a one-shot timer. Every outcome of loadCheckins (response, error, failure, or
     * no auth token) calls back here, which forms the periodic chain. With the default 60000 ms,
     * the next load starts 60 s after the previous request ended, not after it began.
     */
    private void startCheckinSync(){
    	// clear current timer
    	
    	cancelCheckinSync();
    	
    	// check we have fb checkins
    	
    	if(!doneLongRequest && !_first){
    		// After the first location result, the first reload is not scheduled until the
    		// Facebook request calls back here with doneLongRequest set.
    		processLongRequest();
    	}
    	
    	else{
    		if(!pause_sync){
        		Log.d("XD", "Start checkin sync");
            	checkinTimer = null;
            	checkinTimer = new Timer();
            	checkinTimer.schedule(new TimerTask() {
    				@Override
    				public void run() {
    					context.loadCheckins();
    				}
    			}, preferences.getInt("checkinReloadInterval", 60000));	
        	}

    	}
    }
    
	private void cancelUserLocate(){
    	if(locateTimer != null){
    		locateTimer.cancel();
    		locateTimer.purge();
    		locateTimer = null;
    	}
    }
	
	/**
	 * A one-shot timer that calls locateUser, which re-arms it, so location lookups repeat. With
	 * the default 60000 ms interval the delay is 55000 ms while LocationManager.first is set and
	 * 57500 ms after that.
	 */
	private void startUserLocate(){
		Log.d("XD", "Start user locate timer");

		cancelUserLocate();
    	// Whatever cancelUserLocate left behind, a fresh Timer is needed here because a cancelled
    	// Timer cannot schedule again.
    	locateTimer = null;
    	locateTimer = new Timer();
		    		
		int refresh_time = preferences.getInt("checkinReloadInterval", 60000);
		// locate the user a little before the next checkin reload
		
		if(LocationManager.first){
			refresh_time = refresh_time - 5000;
		}
		else{
			refresh_time = refresh_time - 2500;
		}
		
    	Log.d("XD", "Start user locate timer");

    	locateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				context.locateUser();
		}}, refresh_time);
	}
	
	/**
	 * Stops location updates and clears the shared reference, the same as onDestroy does.
	 */
	public void close(){
		if(location_manager != null){
			location_manager.close();
			location_manager_store = null;
		}
	}
	
	/***
	 * Handles the back button action
	 */
	private void handleBack(){
		// Back closes the topmost layer first: the full photo, then the info panel, then the
		// indoor map. Only when none is open is the task sent to the background.
		if(photo_view != null){
			photo_view.setVisibility(View.GONE);
			map.setVisibility(View.VISIBLE);
			photo_view = null;
		}
		else if(info_view != null){
			info_view.setVisibility(View.GONE);
			buttons.setVisibility(View.VISIBLE);
			info_view = null;
			// The info panel turned the zoom controls off; they are turned back on when it closes.
			map.setBuiltInZoomControls(true);
		}
		else{
			if(isBradeto){
				closeBradeto();
				
			}
			else{
				// The task moves behind other apps instead of finishing, so the activity and its
				// timers keep their state.
				moveTaskToBack(true);
			}
		}
	}
	
	private boolean closeBradetoOnFail = false;
	
	/**
	 * The level controls are always hidden. The swap back to the street map and the flag resets
	 * also happen when the community never loaded; only a loaded community is cleared.
	 */
	public void closeBradeto(){
		LinearLayout bradetoLevelControls = (LinearLayout) findViewById(R.id.bradetoLevelControls);
		bradetoLevelControls.setVisibility(View.GONE);
		if(isBradeto){
			MapData mapData = bradetoManager.getMapData();
			// clearCommunity is only called when a community finished loading.
			if(bradetoLoaded) mapData.clearCommunity();
        	isBradeto = false;
        	// Makes the next checkin request ask for the full set on the street map.
        	lastMapRequest = 0;
   
        	// swap visibility out
        	map.setVisibility(View.VISIBLE);
        	bradetoMap.setVisibility(View.GONE);
        	bradetoLoaded = false;
		}
	}
	
	/**
	 * isBradeto is set at once, before the community loads; bradetoLoaded waits for
	 * onCommunityChanged.
	 */
	public void showBradeto(int bradetoId){
		MapData mapData = bradetoManager.getMapData();
		isBradeto = true;
		// Loading is asynchronous; onCommunityChanged reports when the community is ready.
		mapData.openCommunity(bradetoId);
    	
    	// swap visibility
    	map.setVisibility(View.GONE);
    	bradetoMap.setVisibility(View.VISIBLE);
	}

	/**
	 * commit writes all four filter flags at once and synchronously, so they are saved before the
	 * next onResume reads them.
	 */
	private void saveFilters(){
		preferences.edit()
    	.putBoolean("loadTelleniaCheckins", loadTelleniaCheckins)
    	.putBoolean("loadFacebookCheckins", loadFacebookCheckins)
    	.putBoolean("loadFoursquareCheckins", loadFoursquareCheckins)
    	.putBoolean("loadFriendswhereCheckins", loadFriendswhereCheckins)
    	.commit();
	}
	
	/**
	 * Initialise UI components
	 */
	private void initUI(){
		
		
		
		// Runs on every resume and attaches fresh listeners to the same views each time.
		LinearLayout btn_locate_container = (LinearLayout) findViewById(R.id.btn_locate_container);
		
		final LinearLayout btn_filter_container = (LinearLayout) findViewById(R.id.btn_filter_container);
		final ImageButton btn_filter = (ImageButton) findViewById(R.id.btn_filter);
		final LinearLayout filter = (LinearLayout) findViewById(R.id.filter);
		final ImageButton filter_tellenia = (ImageButton) findViewById(R.id.btn_filter_tellenia);
		final ImageButton filter_facebook = (ImageButton) findViewById(R.id.btn_filter_facebook);
		final ImageButton filter_foursquare = (ImageButton) findViewById(R.id.btn_filter_foursquare);
		final ImageButton filter_friendswhere = (ImageButton) findViewById(R.id.btn_filter_friendswhere);
		
		btn_locate_container.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					if(locationStore != null){
						MapController map_controller = map.getController();
						// GeoPoint uses integer micro-degrees; for example latitude 51.5 becomes
						// 51500000.
						GeoPoint this_location = new GeoPoint((int)(locationStore.getLatitude()*1e6), (int)(locationStore.getLongitude()*1e6));
						map_controller.animateTo(this_location);
						map_controller.setZoom(18);
					}
			}
		});
		
		btn_filter_container.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Flips the filter panel and swaps the icon to match; the state lives only in
				// filterVisible.
				if(filterVisible){
					filterVisible = false;
					filter.setVisibility(View.GONE);
					btn_filter.setImageResource(R.drawable.map_filter_icon);
				}
				else{
					filterVisible = true;
					filter.setVisibility(View.VISIBLE);
					btn_filter.setImageResource(R.drawable.map_filter_icon_active);
				}
			}
		});
        
		// turn off if load_ is false
		
		if(!loadTelleniaCheckins){
			// An alpha of 76 out of 255 dims the button to show that this source is hidden.
			filter_tellenia.setAlpha(76);
		}
        
        filter_tellenia.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(loadTelleniaCheckins){
					loadTelleniaCheckins = false;
					filter_tellenia.setAlpha(76);
					// reloadMap only re-runs the lazy load over the cached checkins, so a filter
					// change shows at once without a server request.
					reloadMap();
					saveFilters();
					map.invalidate();
					
				}
				else{
					loadTelleniaCheckins = true;
					filter_tellenia.setAlpha(255);
					reloadMap();
					saveFilters();
					map.invalidate();
				}
			}
		});
        
		if(!loadFacebookCheckins){
			filter_facebook.setAlpha(76);
		}
		
		filter_facebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(loadFacebookCheckins){
					loadFacebookCheckins = false;
					filter_facebook.setAlpha(76);
					reloadMap();
					saveFilters();
				}
				else{
					loadFacebookCheckins = true;
					filter_facebook.setAlpha(255);
					reloadMap();
					saveFilters();
				}
			}
		});
		
		if(!loadFoursquareCheckins){
			filter_foursquare.setAlpha(76);
		}
		filter_foursquare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(loadFoursquareCheckins){
					loadFoursquareCheckins = false;
					filter_foursquare.setAlpha(76);
					reloadMap();
					saveFilters();
				}
				else{
					loadFoursquareCheckins = true;
					filter_foursquare.setAlpha(255);
					reloadMap();
					saveFilters();
				}
			}
		});
		
		
		if(!loadFriendswhereCheckins){
			filter_friendswhere.setAlpha(76);
		}
		filter_friendswhere.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(loadFriendswhereCheckins){
					loadFriendswhereCheckins = false;
					filter_friendswhere.setAlpha(76);
					reloadMap();
					saveFilters();
				}
				else{
					loadFriendswhereCheckins = true;
					filter_friendswhere.setAlpha(255);
					reloadMap();
					saveFilters();
				}
			}
		});
		
		final Button button_shoutout = (Button) findViewById(R.id.button_shoutout);
		final Button button_checkin = (Button) findViewById(R.id.button_checkin);
		
		button_shoutout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both entry points need a location to pass as the checkin coordinates.
				if(latestLocation == null){
					Toast.makeText(context, "Still trying to locate you. Hang tight!", 1100).show();
				}
				else{
					Intent checkin_intent = new Intent(context, CheckinActivity.class);
					// The type is passed as an enum ordinal; the receiving activity decodes it the
					// same way.
					checkin_intent.putExtra("checkinType", CheckinActivity.Type.SHOUTOUT.ordinal());
					checkin_intent.putExtra("checkinLatitude", latestLocation.getLatitude());
					checkin_intent.putExtra("checkinLongitude", latestLocation.getLongitude());
					startActivityForResult(checkin_intent, 0);
				}
			}
		});
		
		button_checkin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(latestLocation == null){
					Toast.makeText(context, "Still trying to locate you. Hang tight!", 1100).show();
				}
				else{
					Intent checkin_intent = new Intent(context, LocationPickerActivity.class);
					checkin_intent.putExtra("checkinType", CheckinActivity.Type.CHECKIN.ordinal());
					checkin_intent.putExtra("checkinLatitude", latestLocation.getLatitude());
					checkin_intent.putExtra("checkinLongitude", latestLocation.getLongitude());
					// The result comes back with request code 0.
					hideLoading();
					startActivityForResult(checkin_intent, 0);
				}
			}
		});
	}
	
	/**
	 * True while a locate request is outstanding, so a second call does not start another request
	 * and only re-arms the timer.
	 */
	private boolean updatingLocation = false;
	private void locateUser(){
		if(updatingLocation){
			startUserLocate();
		}
		else{
			updatingLocation = true;
			// The same listener handles both outcomes; each clears updatingLocation so the next
			// timed call can locate again.
			location_manager.locate(new LocationManager.LocationManagerListener() {
				
				@Override
				public void didDetectLocation(Loc8rLocation location) {
					// latestLocation is what the checkin and directions buttons use; locationStore
					// is what the pins and the request coordinates use.
					latestLocation = location;
					
					// always update the map
					
					locationStore = location;
					if(bradetoLoaded){
						// Redraws the user's own indoor pin at the new position once an indoor map
						// has loaded.
						updateMicellloMap();
					}
					
					updateUserPin();
					
					// if first time this has been triggered, lets load the checkins
					
					if(_first){
						// The first result, whether a fix or a failure, starts the first checkin
						// load. Clearing _first then lets startCheckinSync run the Facebook
						// request and the regular chain.
						loadCheckins();
						_first = false;
					}
					updatingLocation = false;
				}
				
				@Override
				public void failedToDetectLocation() {
					
					updatingLocation = false;
					
					// if first time this has been triggered, lets load the checkins
					
					if(_first){
						loadCheckins();
						_first = false;
					}
					else{
						// if location active by user, then display error msg, ortherwise finish silently
						if(location_manager != null && location_manager.isRunning()){
							// After the first attempt, the error is shown only while the location
							// manager is running.
							Toast.makeText(context, "Failed to get your location", 1000).show();
						}
					}
					
				}
			});
			// Re-arms the periodic lookup right after the request starts, not when it completes.
			startUserLocate();
		}
	}
	
	/**
	 * Update the current checkins with a delta of new checkins
	 * @param new_checkins
	 */
	private void updateCheckins(JsonArray new_checkins){
		// Merges a batch into indexedCheckins, then rebuilds checkins from the whole index. An
		// empty batch still rebuilds the list from what is already there.
		Iterator<JsonElement> checkin_iterator = new_checkins.iterator();
		
		if(indexedCheckins == null){
			indexedCheckins = new JsonObject();
		}
		
		
		while(checkin_iterator.hasNext()){
			JsonObject checkin = checkin_iterator.next().getAsJsonObject();
			
			String network_ref;
			
			// A checkin without a network is filed under "local"; for example two checkins with
			// userid 7 and no network both land at local/7, and the later one replaces the first.
			if(checkin.get("network") == null || checkin.get("network").isJsonNull()){
				network_ref = "local";
			}
			
			else{
				network_ref = checkin.get("network").getAsString();
			}
			
			JsonObject networkArray;
			
			if(indexedCheckins.get(network_ref) == null){
				networkArray = new JsonObject();
			}
			
			else{
				networkArray = indexedCheckins.get(network_ref).getAsJsonObject();
			}
			
			String network_ref_id;
			
			// Each checkin must carry either network_id or userid to be indexed.
			if(checkin.get("network_id") != null && !checkin.get("network_id").isJsonNull()){
				network_ref_id = checkin.get("network_id").getAsString();
			}
			else{
				network_ref_id = checkin.get("userid").getAsString();
			}
			
			// JsonObject.add replaces any member with the same key, which is how a newer checkin
			// displaces the older one.
			networkArray.add(network_ref_id, checkin);
			
			// Needed when the network object was just created; for an existing one it puts back
			// the same object.
			indexedCheckins.add(network_ref, networkArray);
		}
		
		// put deltas into main checkin array
		
		Iterator<Map.Entry<String, JsonElement>> indexedNetworkCheckins = indexedCheckins.entrySet().iterator();
		
		// A new array, so the list replaces the old one rather than adding to it.
		checkins = new JsonArray();
		
		while (indexedNetworkCheckins.hasNext()) {
			Map.Entry<String, JsonElement> networkCheckins = indexedNetworkCheckins.next();
			
			Iterator<Map.Entry<String, JsonElement>> indexNetworkUserCheckins = networkCheckins.getValue().getAsJsonObject().entrySet().iterator();
			
			while (indexNetworkUserCheckins.hasNext()) {
				Map.Entry<String, JsonElement> userCheckins = indexNetworkUserCheckins.next();
				
				JsonObject checkin = userCheckins.getValue().getAsJsonObject();
				
				checkins.add(checkin);
			}
		}

		
	}
	
	/**
	 * Updates user pin on map, called each time the user's location is detected
	 */
    private void updateUserPin(){
    	// Only called after a location has been stored, since locationStore is read without a null
    	// check.
    	GeoPoint location_point = new GeoPoint((int) (locationStore.getLatitude() * 1e6), (int) (locationStore.getLongitude() * 1e6));

	    if(meOverlay != null){
	    	// The old overlay is removed so only one "you" pin is on the map.
	    	map.getOverlays().remove(meOverlay);
	    }
	    
	    meOverlay = new MapOverlay(context, map);
	    Drawable marker_you = meOverlay.getMarker(R.drawable.map_user_you);
	    
	    // The "you" snippet is what showInfo checks to open the user's own profile.
	    meOverlay.addOverlayItem(new MapOverlayMarker(location_point, "you", "you", marker_you, null, context, null, null));
	    
	    // The overlay's items are made ready before it is attached, so the pin draws on the next
	    // invalidate.
	    meOverlay.populateNow();
	    
	    map.getOverlays().add(meOverlay);
	    map.invalidate();
	    
	    if(first){
	        MapController map_controller = map.getController();
	        map_controller.setCenter(location_point);
	        map_controller.setZoom(16);
	        first = false;
	    }
    }
    
	/**
	 * True until the first locate result, success or failure, arrives. It gates the first checkin
	 * load and the start of periodic syncing.
	 */
	private boolean _first = true;
	private boolean filterVisible = false;
	private boolean loadTelleniaCheckins = true;
	private boolean loadFacebookCheckins = true;
	private boolean loadFoursquareCheckins = true;
	private boolean loadFriendswhereCheckins = true;
	
	/**
	 * The checkin request in flight; every callback clears it.
	 */
	ServerRequest checkinRequest = null;
 
    /**
     * Runs the request on a new thread. Every outcome ends in startCheckinSync, which keeps the
     * reload chain going.
     */
    private void loadCheckins(){
    	// Redraws the indoor pins right away from the cached checkins, before the new data
    	// arrives.
    	if(bradetoLoaded){
    		updateMicellloMap();
    	}
    	

    	Log.d("XD", "Load checkins");
    
    	new Thread(new Runnable() {
    	    public void run() {
    	    	// if not auth, just schedule next, no point in processing 
    	    	if(Auth.instance().token() == null){
    	    		// Without a token no request is made and the next attempt is simply scheduled.
    	    		startCheckinSync();
    	    	}
    	    	else{
	    	    	// Bounding box from the map centre and spans in micro-degrees. For example,
	    	    	// centre latitude 51500000 and span 20000 give maxlat 51510000, sent as
	    	    	// "51.51".
	    	    	Integer latspan = map.getLatitudeSpan();
	    	        Integer lonspan = map.getLongitudeSpan();
	    	        GeoPoint map_center = map.getMapCenter();
	    	        Integer maxlat = map_center.getLatitudeE6() + (latspan/2);
	    	        Integer maxlon = map_center.getLongitudeE6() + (lonspan/2);
	    	        Integer minlat = map_center.getLatitudeE6() - (latspan/2);
	    	        Integer minlon = map_center.getLongitudeE6() - (lonspan/2);
	    	    
	    	    	checkinRequest = new ServerRequest()
	    	    	.path("checkin.json")
	                .method(ServerRequest.Method.GET)
	                .param("maxlat", Double.toString(maxlat/1E6))
	                .param("maxlon", Double.toString(maxlon/1E6))
	                .param("minlat", Double.toString(minlat/1E6))
	                .param("minlon", Double.toString(minlon/1E6))
	                .param("since", "" + lastMapRequest)
	                .param("zoom", "" + map.getZoomLevel());
	    	    	
	
	    	    	if(locationStore != null){
	    	    		checkinRequest.param("lat", Double.toString(locationStore.getLatitude()));
	    	    		checkinRequest.param("lng", Double.toString(locationStore.getLongitude()));
	    	    	}
	    	
	    		    // get bradeto maps until we have some
	    		    if(!hasBradetoPins){
	    		    	// The server is asked for indoor venue pins until a non-empty list has
	    		    	// arrived once.
	    		    	checkinRequest.param("load_bradeto", "1");
	    		    }
	    	    	
		            // enable tracking
	    	    	if(preferences.getBoolean("enableTracking", false)){
	    	    		checkinRequest.param("tracking_enabled", "1");
		            }
	    	    	
	    	    	
	
	    	    	checkinRequest.listener(new ServerRequest.ServerRequestListener() {
	    	    		
		    	    	@Override
		    	    	public void serverRequestDidReceiveResponse(ServerRequest request, JsonElement response) {
			            	
		    	    		// Only a JSON object response is processed; the reload is scheduled
		    	    		// and the since stamp advanced only inside this branch.
		    	    		if(response.isJsonObject()){
		    	    			JsonObject _response = response.getAsJsonObject();
		    	    			
		    	    			if(_response.get("checkins") != null && _response.get("checkins").isJsonArray()){
			    					updateCheckins(_response.get("checkins").getAsJsonArray());	
		    	    			}
		    	    			
		    	    			
		    	                
		    			        if(_response.get("bradeto") != null && _response.get("bradeto").isJsonArray()){
		    			        	// process the bradeto items!
		    			        	if(_response.get("bradeto").getAsJsonArray().size() > 0){
		    				        	bradetoMaps = _response.get("bradeto").getAsJsonArray();
		    				        	hasBradetoPins = true;
		    			        	}
		    			        	
		    			        }
		    			        
		    			        // check for nearby bradeto
		    			        if(_response.get("nearby_bradeto") != null && _response.get("nearby_bradeto").isJsonObject()){
		    			        	// perform the alert to ask if you want to show bradeto map

		    			        	if(bradetoAlert == null && (_response.get("nearby_bradeto").getAsJsonObject().get("micelloid").getAsInt() != lastFoundBradetoMapId || (System.currentTimeMillis()/1000 - lastBradetoAlert) > 86400)){
			    			        	// The found micelloid is also kept in preferences as
			    			        	// lastFoundBradetoMapId.
			    			        	preferences.edit()
				    					.putInt("lastFoundBradetoMapId", _response.get("nearby_bradeto").getAsJsonObject().get("micelloid").getAsInt())
				    					.commit();
			    			        	
			    			        	lastFoundBradetoMapId = _response.get("nearby_bradeto").getAsJsonObject().get("micelloid").getAsInt();
			    			        	lastBradetoAlert = (int) (System.currentTimeMillis()/1000);
			    			        	
			    			        	
		    			        		bradetoAlert = new AlertDialog.Builder(context).setMessage("We found you "+_response.get("nearby_bradeto").getAsJsonObject().get("name").getAsString()+". Do you wish to view an indoor map?")
			    			        	.setTitle("Indoor Map")
			    			        	.setPositiveButton("View Map", new DialogInterface.OnClickListener() {
			    			        	     public void onClick(DialogInterface dialog, int which) {
			    			        	    	 // Resetting the since stamp and loading again fills
			    			        	    	 // the indoor view with the full checkin set.
			    			        	    	 lastMapRequest = 0;
			    		    			        	showBradeto((int) lastFoundBradetoMapId);
			    		    			        	loadCheckins();
			    		    			        	bradetoAlert = null;
			    			        	     }
			    			        	})
			    			        	.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
			    			        	     public void onClick(DialogInterface dialog, int which) {
			    			        	    	 // Clearing the dialog field lets a later response
			    			        	    	 // prompt again under the rule above.
			    			        	    	 bradetoAlert = null;
			    			        	     }
			    			        	})
			    			        	.show();
		    			        	}
		    			        }
		    			        
		    			        if(bradetoLoaded){
		    			        	updateMicellloMap();
		    			        }
		    			        
		    			        // load the map
		    				    reloadMap();
		    				    // May build the venue pin overlay now that bradetoMaps could be
		    				    // set.
		    				    updateBradetoPins();

		    	    			startCheckinSync();
		    	    			
			            		// The since stamp is the time the response was handled, not the
			            		// time the request was sent.
			            		lastMapRequest = (int) (System.currentTimeMillis()/1000);
			            		checkinRequest = null;
			            	}
		            	}
	            	
	    	    		@Override
	    	    		public void serverRequestDidReceiveError(ServerRequest request, int code, JsonElement response)
	    	    		{
	    	    			// On the very first error an empty list is set, so the map shows
	    	    			// nothing instead of waiting. Later errors keep the cached checkins.
	    	    			if(checkins == null){
	    	    				checkins = new JsonArray();
	    	    				
	    	    				if(bradetoLoaded){
	    	    					updateMicellloMap();
	    	    				}
	    	    				else{
    		    					reloadMap();
	    	    				}
	    	    			}
	    					checkinRequest = null;
	    					startCheckinSync();
	    	    		}
	    	    		
	    	    		@Override
	    	    		public void serverRequestDidFail()
	    	    		{
	    	    			checkinRequest = null;
	    	    			Log.d("xd", "request failed");
	    	    			// closeBradetoOnFail makes a failed request also leave the indoor map,
	    	    			// and is then reset.
	    	    			if(closeBradetoOnFail){
	    	    				closeBradeto();
	    	    				closeBradetoOnFail = false;
	    	    			}
	    					startCheckinSync();
	    	    		}
	    	        });
	    	    	
	    	    	checkinRequest.execute();
    	    	}
    	    }
    	  }).start();
    }
    
    private boolean doingLongRequest = false;
    /**
     * Facebook request cant be part of the local request
     */
    private void processLongRequest(){
    	// doingLongRequest blocks a second request while one is in flight. Every outcome sets
    	// doneLongRequest, so this request is attempted only once per activity.
    	if(!doingLongRequest){
    		doingLongRequest = true;
    		// With Facebook off the step is skipped, and the regular sync chain starts at once.
    		if(!db.networkEnabled("facebook")){
    			doneLongRequest = true;
    			startCheckinSync();
    		}
    		else{
		    	new Thread(new Runnable() {
		    	    public void run() {
		    	    	ServerRequest request = new ServerRequest()
		    	    	.path("network_checkins.json")
		                .method(ServerRequest.Method.GET)
		                .param("ref", "facebook");
	
		    	    	request.listener(new ServerRequest.ServerRequestListener() {
		            	
		    	    		@Override
		    	    		public void serverRequestDidReceiveResponse(ServerRequest arg0, JsonElement arg1)
		    	    		{
		    	    			doneLongRequest = true;
		    	    			doingLongRequest = false;
		    	    			if(arg1.isJsonArray()){
		    	    				// Facebook checkins go through the same merge, so they share
		    	    				// the index with checkins from the regular request.
		    	    				updateCheckins(arg1.getAsJsonArray());
		    	    				reloadMap();
		    	    			}
		    	    			startCheckinSync();
		    	    		}
		    	    		
		    	    		@Override
		    	    		public void serverRequestDidReceiveError(ServerRequest arg0, int arg1, JsonElement arg2)
		    	    		{
		    	    			doingLongRequest = false;
		    	    			doneLongRequest = true;
				    			startCheckinSync();
		    	    		}
		
		    	    		@Override
		    	    		public void serverRequestDidFail()
		    	    		{
		    	    			doingLongRequest = false;
		    	    			doneLongRequest = true;
		    	    			startCheckinSync();
		    	    		}
		    	        });
		    	    	
		    	    	request.execute();
		    	    }
		    	  }).start();
    		}
    	}
    }
    
    private void showBradetoDirections(JsonObject destinationCheckin){
    }
    
    /**
     * A ScaleAnimation that also slides the view's bottom margin from a start to an end offset
     * each frame, and can hide the view at the end. It needs the view to sit in a LinearLayout and
     * to have been laid out so its height is known.
     */
    public class MyScaler extends ScaleAnimation{

        private View mView;
        private boolean mVanishAfter = false;
        private LinearLayout.LayoutParams mLayoutParams;
        private int mMarginBottomFromY, mMarginBottomToY;

        public MyScaler(float fromX, float toX, float fromY, float toY, int duration, View view, boolean vanishAfter){
            super(fromX, toX, fromY, toY);

            setDuration(duration);
            mView = view;
            mVanishAfter = vanishAfter;
            mLayoutParams = (LinearLayout.LayoutParams)view.getLayoutParams();
            // calculate marginBottom parameters
            int height = mView.getHeight();
            // With height 100, fromY 1, toY 0 and a bottom margin of 0, the margin starts at 100*1
            // + 0 - 100 = 0 and ends at -(0 + 0) - 100 = -100.
            mMarginBottomFromY = (int) (height * fromY) + mLayoutParams.bottomMargin - height;
            mMarginBottomToY = (int) (0 - ((height * toY) + mLayoutParams.bottomMargin)) - height;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // The margin is interpolated on every frame but the last. Halfway through, the example
            // above sets a margin of 0 + (-100 - 0) * 0.5 = -50.
            if (interpolatedTime < 1.0f) {

                int newMarginBottom = mMarginBottomFromY + (int) ((mMarginBottomToY - mMarginBottomFromY) * interpolatedTime);
                mLayoutParams.setMargins(mLayoutParams.leftMargin, mLayoutParams.topMargin, mLayoutParams.rightMargin, newMarginBottom);
                // The parent must lay out again for the new margin to take effect.
                mView.getParent().requestLayout();
            }
            else if (mVanishAfter) {
                // On the final frame the view is hidden when vanishAfter was set.
                mView.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Removes every layer from the indoor map data.
     */
    private void clearBradetoMap(){
    	
    	MapData mapData = bradetoManager.getMapData();
    	
		try{
			// The layer list is copied first, so removing layers does not change the list being
			// iterated.
			List<AnnotationLayer> layers = new ArrayList<AnnotationLayer>(mapData.getLayerList());
		    Iterator<AnnotationLayer> layer_iterator = layers.iterator();
		    
		    while(layer_iterator.hasNext()){
		    	
				final AnnotationLayer layer = layer_iterator.next();
				Log.d("XD", "Bradeto Layer: " + layer.getName());
		    	
				mapData.removeLayer(layer);
		    }
		}
		catch(Exception _e){
			// no layers - huh ?
		}
    }
    
    /**
     * Name given to the single pin layer that updateMicellloMap rebuilds.
     */
    private final String BRADETO_FRIEND_PIN_LAYER = "BradetoFriendPinLayer";
    /**
     * Rebuilds the indoor pin layer with the user's own pin (once there is a fix) followed by one
     * pin per checkin. Every checkin must have a latitude and longitude. The new
     * layer is filled first; clearBradetoMap then removes every existing layer before it is added,
     * so only one pin layer is shown.
     */
    private void updateMicellloMap(){
    	// Called from location updates, from checkin loads and responses, and once when a
    	// community first loads.
    	MapData mapData = bradetoManager.getMapData();

	    AnnotationLayer annotationLayer = new AnnotationLayer(BRADETO_FRIEND_PIN_LAYER, "you");
	    
	    final MarkerOverlay overlay = new MarkerOverlay();
	    
	    // add ourself
	    if(locationStore != null){
	    final MLatLonPoint point = new MLatLonPoint(locationStore.getLatitude(),
	    		locationStore.getLongitude());
	    
	    
	    final MarkerIcon drawable = new MarkerIcon(context.getResources().getDrawable(R.drawable.map_user_you), 27, 75);
	    	
	    // detail type 6 holds the pin's payload
	    overlay.setDetail(6,"user");
	    overlay.setImageCustom(drawable);
	    overlay.setLocation(point);
	    annotationLayer.addAnnotation(overlay);
	    }
	    
	    
	    // add friends
	    if(checkins != null){
	    	
			Iterator<JsonElement> checkin_iterator = checkins.iterator();
			
			while(checkin_iterator.hasNext()){
				JsonObject checkin = checkin_iterator.next().getAsJsonObject();
				
				JsonObject user = null;
				if(checkin.get("user") != null && !checkin.get("user").isJsonNull()){
					user = checkin.get("user").getAsJsonObject();
				}
	
				JsonObject profile = null;
				if(user != null && user.get("profile") != null && !user.get("profile").isJsonNull()){
					profile = user.get("profile").getAsJsonObject();
				}
				
				String photo = null;
				if(profile != null && profile.get("profile_photo_url") != null && !profile.get("profile_photo_url").isJsonNull()){
					photo = profile.get("profile_photo_url").getAsString();
				}
				
				// add the checkin to the bradeto map
				
		    	final MarkerOverlay overlay_pin = new MarkerOverlay();
		    	// The photo URL may be null when the checkin has no profile photo.
		    	final BradetoMapMarker pin_user = new BradetoMapMarker(context, photo);
		    
		    	final MLatLonPoint point_pin = new MLatLonPoint(checkin.get("latitude").getAsDouble(),
		        		checkin.get("longitude").getAsDouble());
	
		    	// The whole checkin is attached, so a tap on this pin can open the info panel
		    	// without a server request.
		    	overlay_pin.setDetail(6, checkin);
		    	overlay_pin.setImageCustom(pin_user);
		    	overlay_pin.setLocation(point_pin);
		    	annotationLayer.addAnnotation(overlay_pin);
			}
	    }
	    
	    // replace any existing layers with the new one
	    clearBradetoMap();
    	
	    // The old layers are cleared before the new one is added, so one pin layer is shown.
	    mapData.addLayer(annotationLayer);
	    annotationLayer.show();
    }
    
    /**
     * The buttons move within currentBradetoMapLevels and never pass its first or last entry. The
     * list is set only when a community first loads, and the controls are shown only once
     * isBradeto is true.
     */
    private void preInitBradetoLevels(){
    	ImageButton bradetoLevelUpBtn = (ImageButton) findViewById(R.id.bradetoLevelUpBtn);
    	ImageButton bradetoLevelDownBtn = (ImageButton) findViewById(R.id.bradetoLevelDownBtn);

    	bradetoLevelUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // go up a level if possible
                if(currentBradetoMapLevelIndex != currentBradetoMapLevels.size() -1){
                	currentBradetoMapLevelIndex++;
                	// Changing the level triggers onCommunityChanged with flag 0x10, which sets
                	// the index from the level actually shown.
                	bradetoManager.getMapData().setLevel(currentBradetoMapLevels.get(currentBradetoMapLevelIndex).getLevelId());
                }
            }
    			
        });
    	
    	bradetoLevelDownBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // go down a level if possible
                if(currentBradetoMapLevelIndex != 0){
                	currentBradetoMapLevelIndex--;
                	bradetoManager.getMapData().setLevel(currentBradetoMapLevels.get(currentBradetoMapLevelIndex).getLevelId());
                }
            }
        });
    }
    
    
    /**
     * Shows the level buttons only while the indoor map is active. It runs through runOnUiThread
     * from onCommunityChanged.
     */
    private void initBradetoLevels(){
    	    	

    	if(isBradeto){
	    	// show the controls
	    	LinearLayout bradetoLevelControls = (LinearLayout) findViewById(R.id.bradetoLevelControls);
	    	bradetoLevelControls.setVisibility(View.VISIBLE);

    	}
    }
    
    /**
     * The server's numeric "type" is compared with these ordinals, so the order matters: Default
     * is 0, Airport 1, Shopping 2.
     */
    private enum BradetoPinType {
    	Default, Airport, Shopping;
    }
    
    /**
     * Tracks whether bradetoOverlay is attached to the map, so it is not added or removed twice.
     */
    private boolean pinsAdded = false;
    /**
     * Venue pins show only at zoom level 10 and above. Below that an existing overlay is detached
     * but kept, and it is reattached when the user zooms back in.
     */
    private void updateBradetoPins(){

    	if(bradetoMaps != null){
	    	
			// At zoom 9 the pins are removed; at zoom 10 or more they are shown.
			if(map.getZoomLevel() < 10){
				// remove pins from map if toggled on
				if(bradetoOverlay != null && pinsAdded){
					map.getOverlays().remove(bradetoOverlay);
					pinsAdded = false;
				}
			}
			
			else{
			    
			    // add pins from map if toggled off
			    if(bradetoOverlay != null && !pinsAdded){
			    	map.getOverlays().add(bradetoOverlay);
			    	pinsAdded = true;
			    }
				
				// The overlay is built only once; bradeto arrays received later do not rebuild it.
				if(bradetoOverlay == null){

					Iterator<JsonElement> pin_iterator = bradetoMaps.iterator();
					
					MapOverlay newBradetoOverlay = new MapOverlay(context, map);
				    Drawable marker_bradeto = newBradetoOverlay.getMarker(R.drawable.bradeto_pin_generic);
				    Drawable marker_bradeto_airport = newBradetoOverlay.getMarker(R.drawable.bradeto_pin_airport);
				    Drawable marker_bradeto_shopping = newBradetoOverlay.getMarker(R.drawable.bradeto_pin_shop_mall);

				    // add a pin for each bradeto map
				    while(pin_iterator.hasNext()){
				    	JsonObject pin = pin_iterator.next().getAsJsonObject();
				    	
				    	Drawable pin_image = marker_bradeto;
				    	
				    	// Any type other than the Shopping or Airport ordinal, including 0, gets
				    	// the generic pin.
				    	if(pin.get("type").getAsInt() == BradetoPinType.Shopping.ordinal()){
				    		pin_image = marker_bradeto_shopping;
				    	}
				    	else if(pin.get("type").getAsInt() == BradetoPinType.Airport.ordinal()){
				    		pin_image = marker_bradeto_airport;
				    	}

					    // Title "bradeto" and the micelloid snippet are what showInfo uses to open
					    // this venue's indoor map.
					    newBradetoOverlay.addOverlayItem(new MapOverlayMarker(new GeoPoint(
					    		(int) (pin.get("latitude").getAsDouble()*1e6),
					    		(int) (pin.get("longitude").getAsDouble()*1e6)),
					    		"bradeto",
					    		pin.get("micelloid").getAsString(),
					    		pin_image,
					    		null,
					    		context,
					    		null,
					    		null));
				    }
				    
				    
				    newBradetoOverlay.populateNow();
				    if(bradetoOverlay != null){
					    map.getOverlays().remove(bradetoOverlay);
				    }
				    bradetoOverlay = newBradetoOverlay;
				    map.getOverlays().add(bradetoOverlay);
				    pinsAdded = true;
				    map.invalidate();
				    // Only a hint to the VM after several marker drawables were created.
				    System.gc();
				    
				}
			    
			}
    	}
    }
    /** RELOAD MAP 
     * 
     */
    private void reloadMap(){
    	// Makes the overlay library call updateMap again for the current view, so the pins are
    	// rebuilt from the cached checkins.
    	friendManagedOverlay.invokeLazyLoad(0);
    }
    
    /**
     * Populates the map in a lazy manner
     */
    private List<ManagedOverlayItem> updateMap(GeoPoint top_left, GeoPoint bottom_right){
    	// Builds the friend pins for the visible area. With no cached checkins it returns an empty
    	// list.
    	final List<ManagedOverlayItem> items = new ArrayList<ManagedOverlayItem>();
    	
    	// items is final so the photo listeners below can add to it.
    	if(checkins != null && checkins.size() != 0){
	
    		Iterator<JsonElement> checkin_iterator = checkins.iterator();
    		
    		MapOverlay newFriendOverlay = new MapOverlay(context, map);
    		final Drawable marker = newFriendOverlay.getMarker(R.drawable.pin_background);
    		
			// The fallback photos are decoded once per call and shared by every pin that needs
			// them.
			final Bitmap defaultTelleniaProfilephoto = BitmapFactory.decodeResource(getResources(), R.drawable.default_tellenia_profilephoto);
			final Bitmap defaultFriendswhereProfilephoto = BitmapFactory.decodeResource(getResources(), R.drawable.default_friendswhere_profilephoto);
			
    		while(checkin_iterator.hasNext()){
    			
    			JsonObject checkin;
    			try {
    				checkin = checkin_iterator.next().getAsJsonObject();
    			}
    			
    			catch (Exception e) {
    				// The first element that is not an object ends the loop, and the pins
    				// collected so far are returned.
    				break;
    			}
    			
    			if(checkin == null){
    				break;
    			}
    			int lat = (int) (checkin.get("latitude").getAsDouble() *1e6);
    			int lon = (int) (checkin.get("longitude").getAsDouble() *1e6);
    			
        		
    			// skip the plotting of the pin if its not between the lat / long
    			if(map.getZoomLevel() <= 2 || (lat <= top_left.getLatitudeE6() && lat >= bottom_right.getLatitudeE6() && lon >= top_left.getLongitudeE6() && lon <= bottom_right.getLongitudeE6())){
    			
        			// checkin filter checks
            		
        			// start off with true
        			boolean _continue = true;
        			
        			// determine hte source of this checkin
        			
        			if(loadTelleniaCheckins && (checkin.get("checkin_network") == null || checkin.get("checkin_network").isJsonNull())){
        				_continue = false;
        			}
        			
        			if(loadFacebookCheckins && checkin.get("checkin_network") != null && checkin.get("checkin_network").isJsonPrimitive() && checkin.get("checkin_network").getAsString().equals("facebook")){
        				_continue = false;
        			}
        			
        			if(loadFoursquareCheckins && checkin.get("checkin_network") != null && checkin.get("checkin_network").isJsonPrimitive() && checkin.get("checkin_network").getAsString().equals("foursquare")){
        				_continue = false;
        			}
        			
        			if(loadFriendswhereCheckins && checkin.get("checkin_network") != null && checkin.get("checkin_network").isJsonPrimitive() && checkin.get("checkin_network").getAsString().equals("friendswhere")){
        				_continue = false;
        			}
    			
        		
	    			if(!_continue){
					
	    				JsonObject user = null;
						if(checkin.get("user") != null && !checkin.get("user").isJsonNull()){
							user = checkin.get("user").getAsJsonObject();
						}
		
						JsonObject profile = null;
						if(user != null && user.get("profile") != null && !user.get("profile").isJsonNull()){
							profile = user.get("profile").getAsJsonObject();
						}
						final GeoPoint checkin_point = new GeoPoint((int)(checkin.get("latitude").getAsDouble()*1e6), (int)(checkin.get("longitude").getAsDouble()*1e6));
						String _profile_photo = null;
						if(profile != null && profile.get("profile_photo_url") != null && !profile.get("profile_photo_url").isJsonNull()){
							_profile_photo = profile.get("profile_photo_url").getAsString();
						}
						
						final String profile_photo = _profile_photo;
						// Without a profile photo URL the pin uses the tellenia default photo,
						// whatever its network.
						if(profile_photo == null){

							// The id is the marker snippet, and a null id is passed through as
							// null.
							items.add(
							    new ManagedOverlayMarker(checkin_point,
							    	"title",
							    	(checkin.get("id") == null || checkin.get("id").isJsonNull() ? null : checkin.get("id").getAsString()),
							    	marker,
							    	checkin,
							    	context ,
							    	null,
							    	defaultTelleniaProfilephoto));
						}
						
						else{
							
							// The pin is added from the listener once the photo has loaded or
							// failed, not here.
							BaseActivity.drawableManager().fetchDrawableOnThread(profile_photo, null, new DrawableManager.DrawableLoadedListener() {
								
								@Override
								public void drawableDidLoad(Bitmap photo) {
								    items.add(
									    new ManagedOverlayMarker(checkin_point,
									    	"title",
									    	(checkin.get("id") == null || checkin.get("id").isJsonNull() ? null : checkin.get("id").getAsString()),
									    	marker,
									    	checkin,
									    	context,
									    	null,
									    	photo));
								}
								
								@Override
								public void drawableLoadFailed() {
									// The fallback photo is chosen by the "network" field, while
									// the filter above uses "checkin_network".
									if(checkin.get("network") != null &&  !checkin.get("network").isJsonNull() && checkin.get("network").getAsString().equals("friendswhere")){
								    	items.add(
											new ManagedOverlayMarker(checkin_point,
											"title",
											    checkin.get("id") == null || checkin.get("id").isJsonNull() ? null : checkin.get("id").getAsString(),
											    marker,
											    checkin,
											    context,
											    null,
											    defaultFriendswhereProfilephoto));
									}
									else{
										// This branch reads the checkin id with no null check, so
										// the checkin needs an id here.
										items.add(
											new ManagedOverlayMarker(checkin_point,
											"title",
											    checkin.get("id").getAsString(),
											    marker,
											    checkin,
											    context,
											    null,
										    	defaultTelleniaProfilephoto));
									}
								}
							});
						}
	    			}
    			}
  
    		}
	
    		// Stops the timer and logs the duration once the pins have been built.
    		if(checkinReloadDurationTimer != null){
    			checkinReloadDurationTimer.cancel();
    			checkinReloadDurationTimer = null;
    			Log.d("XD", "FINISH CHECKIN RELOAD - " + checkinReloadDuration + " / " + checkinReloadDuration/1000);
    		}
	    	
    	}
    	return items;
    }
   
    /**
     * Street-map taps arrive here with no checkin; the indoor map listener calls the two-argument
     * form with a checkin and no item.
     */
    public void showInfo(OverlayItem item){
    	this.showInfo(item, null);
    }
    
    /**
     * Decides what a tap opens: a venue pin opens its indoor map, the "you" pin opens the profile,
     * a friend pin with an attached checkin opens the info panel, and any other pin fetches its
     * checkin from the server by id.
     */
    public void showInfo(OverlayItem item, JsonObject checkin){
        // check if what has been pressed is a user
    	
    	if(item != null && item.getTitle() == "bradeto"){
			// The snippet is parsed as a double and then cast, so both "42" and "42.0" give venue
			// 42.
			showBradeto(((int)Double.parseDouble(item.getSnippet())));
			// The next checkin load asks for the full set for the indoor view.
			lastMapRequest = 0;
    	}
    	else if(item != null && item.getSnippet() == "you"){
    		// show profile screen
    		Intent profile_intent = new Intent(this, UserProfileActivity.class);
    		// Request code 1 is used for profile and location screens; checkin screens use 0.
    		startActivityForResult(profile_intent, 1);
    	}
    	else if(item != null && item.getClass().equals(ManagedOverlayMarker.class) && ((ManagedOverlayMarker)item).info.getClass().equals(JsonObject.class)){
    		// Managed markers built by updateMap carry their checkin as info, so no request is
    		// needed.
    		checkin = ((ManagedOverlayMarker)item).info;
    		displayInfo(checkin);
    	}
    	
    	else{
    		if(checkin != null){
    			displayInfo(checkin);
    		}
    		else{
	    		String id_checkin;
	    		if(item == null){
	    			id_checkin = checkin.get("id").getAsString();
	    		}
	    		else{
	    			id_checkin = item.getSnippet();
	    		}
	    		
	        	// Fetches the full checkin by id; errors and failures leave the screen unchanged.
	        	new ServerRequest().method(ServerRequest.Method.GET).path("checkin/"+id_checkin+"/info.json").listener(new ServerRequest.ServerRequestListener() {
						
					@Override
					public void serverRequestDidReceiveResponse(ServerRequest arg0, JsonElement arg1) {
						
						JsonObject checkin = arg1.getAsJsonObject();
						displayInfo(checkin);
		
					}
					
					@Override
					public void serverRequestDidReceiveError(ServerRequest arg0, int arg1, JsonElement arg2) {

					}
					
					@Override
					public void serverRequestDidFail() {

					}
					
				}).execute();
    		}
    	}
    	
    }
    
	/**
	 * Fills the info panel from a checkin and wires its buttons. It needs user and user.profile
	 * objects and a type that is a valid Type ordinal, and everything is set synchronously except
	 * the photos.
	 */
	private void displayInfo(final JsonObject checkin){
		// show the result, replace map virtually
		map.setBuiltInZoomControls(false);
		// Setting info_view is what makes the next back press close the panel.
		info_view = (LinearLayout) findViewById(R.id.info);
		buttons = (LinearLayout) findViewById(R.id.buttons);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		if(info_view.getVisibility() == View.GONE){
			info_view.setVisibility(View.VISIBLE);
			buttons.setVisibility(View.GONE);
		}
		
		Button btn_locationinfo = (Button) findViewById(R.id.btn_locationinfo);
		
		// show loading
		final LinearLayout info_loading = (LinearLayout) findViewById(R.id.info_loading);
		final LinearLayout info_content = (LinearLayout) findViewById(R.id.info_content);
		info_loading.setVisibility(LinearLayout.VISIBLE);
		info_content.setVisibility(LinearLayout.GONE);
		
		JsonObject user = checkin.get("user").getAsJsonObject();
		JsonObject user_profile = user.get("profile").getAsJsonObject();		
		
		TextView name = (TextView)  context.findViewById(R.id.lbl_name);
		TextView latest_place = (TextView) context.findViewById(R.id.lbl_latestcheckin_place);
		
		TextView lbl_lastcheckin_comment = (TextView) context.findViewById(R.id.lbl_lastcheckin_coment);
		
		ImageView photo_thumb = (ImageView) context.findViewById(R.id.lastcheckin_photo);
		final ImageView user_photo = (ImageView) context.findViewById(R.id.lastcheckin_user_photo);
		// Clears the previous person's photo so it does not show while the new one loads.
		user_photo.setImageResource(android.R.color.transparent);
		
		Button btn_getdirections = (Button) context.findViewById(R.id.btn_getdirections);
		Button btn_viewprofile = (Button) context.findViewById(R.id.btn_viewprofile);
		Button btn_checkin = (Button) context.findViewById(R.id.btn_checkin);
		Button btn_shoutout = (Button) context.findViewById(R.id.btn_shoutout);

		// A missing or null type becomes ordinal 0, that is values()[0].
		CheckinActivity.Type type = CheckinActivity.Type.values()[(checkin.get("type") == null || checkin.get("type").isJsonNull() ? 0 : checkin.get("type").getAsInt())];
		
		String _name = "";
		String _place_name = "";
		String _comment = "";
		
		if(user_profile.get("firstname") != null && !user_profile.get("firstname").isJsonNull()){
			_name = _name + user_profile.get("firstname").getAsString();
		}
		
		if(user_profile.get("lastname") != null && !user_profile.get("lastname").isJsonNull()){
			// A firstname "A" and lastname "B" give "A B"; with only a lastname the result is "
			// B".
			_name = _name + " " + user_profile.get("lastname").getAsString();
		}
		
		if(type == CheckinActivity.Type.CHECKIN && checkin.get("name") != null && !checkin.get("name").isJsonNull()){
			_place_name = _place_name + checkin.get("name").getAsString();
		}
		
		if(checkin.get("comment") != null && !checkin.get("comment").isJsonNull()){
			_comment = _comment + checkin.get("comment").getAsString();
		}
		
		
        ImageView icon_foursquare = (ImageView) context.findViewById(R.id.network_icon_foursquare);
        ImageView icon_facebook = (ImageView) context.findViewById(R.id.network_icon_facebook);
        ImageView icon_friendswhere = (ImageView) context.findViewById(R.id.network_icon_friendswhere);
        ImageView icon_tellenia = (ImageView) context.findViewById(R.id.network_icon_tellenia);

        
        TextView lbl_at = (TextView) findViewById(R.id.place_at);

        icon_facebook.setVisibility(View.GONE);
		icon_foursquare.setVisibility(View.GONE);
		icon_friendswhere.setVisibility(View.GONE);
		icon_tellenia.setVisibility(View.GONE);

        
		// A checkin without checkin_network shows the tellenia icon, and an unrecognised network
		// shows none.
		if(checkin.get("checkin_network") != null && checkin.get("checkin_network").isJsonPrimitive()){
			String network = checkin.get("checkin_network").getAsString(); 
		
			if(network.equals("facebook")){
	            icon_facebook.setVisibility(View.VISIBLE);
			}
		
			else if(network.equals("foursquare")){
				icon_foursquare.setVisibility(View.VISIBLE);
			}
    		else if(network.equals("friendswhere")){
    			icon_friendswhere.setVisibility(View.VISIBLE);
    		}
		}
		else{
			icon_tellenia.setVisibility(View.VISIBLE);
		}

		name.setText(_name);
		// && binds tighter than ||: the place line is hidden for any shoutout, or for a checkin
		// whose network is friendswhere.
		if(type == CheckinActivity.Type.SHOUTOUT || checkin.get("network") != null && checkin.get("network").isJsonPrimitive() && checkin.get("network").getAsString().equals("friendswhere")){
			lbl_at.setVisibility(View.GONE);
			latest_place.setVisibility(View.GONE);
		}
		else{
			lbl_at.setVisibility(View.VISIBLE);
			latest_place.setVisibility(View.VISIBLE);
			latest_place.setText(_place_name);
		}
		lbl_lastcheckin_comment.setText(_comment);
		
		photo_thumb.setVisibility(View.VISIBLE);
		
		// With a photo URL the image loads into the view; when it fails, a default photo is chosen
		// by checkin_network.
		if(user_profile.get("profile_photo_url") != null && !user_profile.get("profile_photo_url").isJsonNull()){
			user_photo.setVisibility(View.VISIBLE);
			DrawableManager _dm = new DrawableManager();
			
			_dm.fetchDrawableOnThread(user_profile.get("profile_photo_url").getAsString(), user_photo, new DrawableManager.DrawableLoadedListener() {
				
				@Override
				public void drawableDidLoad(Bitmap image) {
					
				}
				
				@Override
				public void drawableLoadFailed() {
					if(checkin.get("checkin_network") != null && checkin.get("checkin_network").isJsonPrimitive() && checkin.get("checkin_network").getAsString().equals("friendswhere")){
						user_photo.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_friendswhere_profilephoto));
					}
					else{
						user_photo.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_tellenia_profilephoto));
					}
				}
			});
		}
		
		else{
			if(checkin.get("checkin_network") != null && checkin.get("checkin_network").isJsonPrimitive() && checkin.get("checkin_network").getAsString().equals("friendswhere")){
				user_photo.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_friendswhere_profilephoto));
			}
			else{
				user_photo.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_tellenia_profilephoto));
			}
		}
		

		
		btn_getdirections.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if(latestLocation == null){
					Toast.makeText(context, "Still trying to locate you. Hang tight!", 1100).show();
				}
				else{
					// Directions go from the latest known location to the checkin's coordinates.
					// setClassName restricts the intent to the Google Maps app, so startActivity
					// throws ActivityNotFoundException when that app is missing.
					Intent intent=new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr="+latestLocation.getLatitude()+","+latestLocation.getLongitude()+"&daddr="+checkin.get("latitude").getAsDouble()+","+checkin.get("longitude").getAsDouble()));
					intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");

					try{
						context.startActivity(intent);
					}catch(ActivityNotFoundException ex){
						Toast.makeText(context, "please install Google Maps.", 0).show();
					}
				}
			}
				});
		
		// Server photos are shown as a thumbnail fetched with the stored API token. The tag keeps
		// the checkin id so a tap can load the larger "network" size.
		if(checkin.get("photos") != null && !checkin.get("photos").isJsonNull()){
			photo_thumb.setTag(checkin.get("id").getAsString());
			
			drawableManager.fetchDrawableOnThread(ServerRequest.base_url()+"checkin/"+checkin.get("id").getAsString()+"/photo.json?size=thumbnail&token=" + preferences.getString("apiToken", null), photo_thumb);
			photo_thumb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					photo_view = (LinearLayout) context.findViewById(R.id.photo_view);
					ImageView photo_view_photo = (ImageView) context.findViewById(R.id.photo);

					map.setVisibility(View.GONE);
					photo_view.setVisibility(View.VISIBLE);

					String checkinid = (String) v.getTag();

					DrawableManager _dm = new DrawableManager();

					// show larger version of photo
					_dm.fetchDrawableOnThread(ServerRequest.base_url()+"checkin/"+checkinid+"/photo.json?size=network&token=" + preferences.getString("apiToken", null), photo_view_photo);
				}
					});
		}
		
		else if(checkin.get("photo_url") != null && checkin.get("photo_url").isJsonPrimitive()){
			// For a plain photo URL the tag holds the URL itself, and a tap loads it again into
			// the full-size view.
			photo_thumb.setTag(checkin.get("photo_url").getAsString());
			
			drawableManager.fetchDrawableOnThread(checkin.get("photo_url").getAsString(), photo_thumb);
			photo_thumb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					photo_view = (LinearLayout) context.findViewById(R.id.photo_view);
					ImageView photo_view_photo = (ImageView) context.findViewById(R.id.photo);

					map.setVisibility(View.GONE);
					photo_view.setVisibility(View.VISIBLE);

					String checkinid = (String) v.getTag();

					DrawableManager _dm = new DrawableManager();

					_dm.fetchDrawableOnThread(checkinid, photo_view_photo);
				}
					});
		}
		
			else{
				photo_thumb.setVisibility(View.GONE);
		}
		
		if(type == CheckinActivity.Type.SHOUTOUT || checkin.get("network") != null && checkin.get("network").isJsonPrimitive() && checkin.get("network").getAsString().equals("friendswhere")){
			btn_locationinfo.setVisibility(View.GONE);
			Log.d("xd", "mapinfo hide location is shoutout");
		}
		else{
            if(checkin.get("placeid") == null || !checkin.get("placeid").isJsonPrimitive()){
            	btn_locationinfo.setVisibility(View.GONE);
    			Log.d("xd", "mapinfo hide location no placeid");
            }
			else{
				// A missing idnetwork defaults to "Foursquare". The tag is network-placeid split
				// on "-", so only the part of the place id up to any further dash reaches
				// place_id.
				String place_network = (checkin.get("idnetwork") != null ? checkin.get("idnetwork").getAsString() : "Foursquare");
	            btn_locationinfo.setVisibility(View.VISIBLE);
	            btn_locationinfo.setTag(place_network+"-"+checkin.get("placeid").getAsString());
	
	            btn_locationinfo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						
						String[] tag = ((String) v.getTag()).split("-");
			
						// show location info	
						Intent location_intent = new Intent(context, LocationActivity.class);
						location_intent.putExtra("place_network", tag[0]);
						location_intent.putExtra("place_id", tag[1]);
						context.startActivityForResult(location_intent, 1);
					}
				});
			}
		}

		if(checkin.get("network") != null && checkin.get("network").isJsonPrimitive()){
			// The tag is network_id-network for network checkins, or the plain userid. When
			// neither field is present the tag keeps whatever an earlier call set.
			btn_viewprofile.setTag(checkin.get("network_id").getAsString()+"-"+checkin.get("network").getAsString());
		}
		else if(checkin.get("userid") != null && checkin.get("userid").isJsonPrimitive()){
			btn_viewprofile.setTag(checkin.get("userid").getAsString());
		}
		btn_viewprofile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// show user profile
				Intent profile_intent = new Intent(context, UserProfileActivity.class);
				String userid = (String) v.getTag();
				profile_intent.putExtra("user_id", userid);
				context.startActivityForResult(profile_intent, 1);
			}
		});
        

        boolean fb_enabled = db.networkEnabled("facebook");
        //0 if checkin place network is Foursquare; 1 if it is Facebook
        int checkin_network = (checkin.get("idnetwork") != null && checkin.get("idnetwork").getAsString().equals("Facebook") ? 1:0);
		// Without a saved preference, the user's place network is 1 when Facebook is enabled and 0
		// otherwise.
		int place_network = preferences.getInt("placeNetwork", (fb_enabled ? 1:0));
        
		String id_or_location;
		
		if(checkin.get("placeid") != null && checkin.get("placeid").isJsonPrimitive()){
			// A place id is passed on only when it belongs to the user's place network; otherwise
			// the checkin's coordinates are used, for example "51.5,-0.1".
			if(place_network==checkin_network){
				id_or_location = checkin.get("placeid").getAsString();
			}
			else{
				id_or_location = checkin.get("latitude").getAsString() + "," + checkin.get("longitude").getAsString();
			}
		}
		else{
			id_or_location = checkin.get("latitude").getAsString() + "," + checkin.get("longitude").getAsString();
		}

        btn_checkin.setVisibility(View.VISIBLE);
        btn_checkin.setTag(id_or_location);
        btn_checkin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// One part means a place id, which opens CheckinActivity directly; two parts are
				// coordinates, which open the location picker at that spot.
				String[] tag = ((String) v.getTag()).split(",");
				// show the checkin screen with touch of location
				Intent checkin_intent = new Intent(context, tag.length == 1 ? CheckinActivity.class : LocationPickerActivity.class);
				checkin_intent.putExtra("checkinType", CheckinActivity.Type.CHECKIN.ordinal());
				
				if(tag.length == 1){
					checkin_intent.putExtra("place_id", tag[0]);
				}
				else{
					checkin_intent.putExtra("checkinLatitude", Double.parseDouble(tag[0]));
					checkin_intent.putExtra("checkinLongitude", Double.parseDouble(tag[1]));
				}
				
				startActivityForResult(checkin_intent, 0);
			}
		});

        btn_shoutout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// show the checkin screen with touch of location
				Intent checkin_intent = new Intent(context, CheckinActivity.class);
				checkin_intent.putExtra("checkinType", CheckinActivity.Type.SHOUTOUT.ordinal());
				// A shoutout from the panel is placed at the friend's checkin coordinates, not at
				// the user's.
				checkin_intent.putExtra("checkinLatitude", checkin.get("latitude").getAsDouble());
				checkin_intent.putExtra("checkinLongitude", checkin.get("longitude").getAsDouble());
				startActivityForResult(checkin_intent, 0);
			}
		});
        
		// The loading state is swapped out only after every field above has been filled.
		info_loading.setVisibility(LinearLayout.GONE);
		info_content.setVisibility(LinearLayout.VISIBLE);
    }
    
	/**
	 * Receives download and level-change events from the shared manager and keeps the level picker
	 * in step.
	 */
	@Override
	public void onCommunityChanged(Community community, Drawing drawing,
			DrawingLevel drawingLevel, int flags) {
	    
		Log.d("XD","Bradeto community changed");
	    // Flag 1 marks the first full download. The level list is taken and the index reset to 0
	    // before the pins are drawn. bradetoLoaded is set only after that, and from then on
	    // location updates redraw the indoor pins.
	    if ((flags & 1) != 0) {
	    	// This flag indicates that the bradeto map has been downloaded the
	    	// first time and is ready to be viewed.
	    	currentBradetoMapLevels = drawing.getLevels();
	    	currentBradetoMapLevelIndex = 0;
	    	updateMicellloMap();
	    	bradetoLoaded = true;
	    }
	    
	    if ((flags & 0x10) != 0) {
	    	// the user changed drawing levels, keep the level picker index in sync
	    	currentBradetoMapLevelIndex = currentBradetoMapLevels.indexOf(drawingLevel);
	    }
	    // initBradetoLevels changes view visibility, so it goes through runOnUiThread whatever
	    // thread this callback arrives on.
	    context.runOnUiThread(new Runnable() {
	    	
		    public void run() {
		    	initBradetoLevels();
		    }
	    });
	    
	}

	/**
	 * Any community error shows a toast and leaves the indoor map on the UI thread, which also
	 * restores the street map view.
	 */
	@Override
	public void onCommunityError(int community, int errorType, int errorCode,
			int arg3, int arg4) {
		// Bradeto has failed
		
		context.runOnUiThread(new Runnable() {
		    public void run() {
				Toast.makeText(context, "This Bradeto map is currently not available.", 1000).show();
				closeBradeto();
		    }
		});
	}
	
	/**
	 * Default marker for the friend overlay: a 16 by 16 bitmap holding a translucent blue circle
	 * of radius 8 at its centre, drawn at alpha 50 out of 255.
	 */
	protected Drawable createDefaultMarker() {
		// empty bitmap
	    Bitmap bitmap = Bitmap.createBitmap(16, 16,  Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    
	    // simply draw round bitmap
	    Paint p = new Paint();
	    p.setColor(Color.BLUE);
	    p.setAlpha(50);
	    p.setAntiAlias(true);
	    canvas.drawCircle(8, 8, 8, p);
	    
	    BitmapDrawable bd = new BitmapDrawable(bitmap);
	    // Bounds are set to the bitmap's own size so the overlay can position the marker.
	    bd.setBounds(0, 0, bd.getIntrinsicWidth(), bd.getIntrinsicHeight());
		return bd;
	}
}
