/*
 * Shows the user's position and, optionally, the compass heading on the map. After connect, the
 * provider set by setLocationProvider reports fixes through onLocationChanged. Each fix moves a
 * marker overlay, which draws a LocationMarker image, inside a dedicated annotation layer. The
 * enabled flags record what the caller asked for. GPS listening, layer membership and sensor
 * registration only run while a map view is attached, so setMapView starts or stops them as views
 * come and go. Compass readings rotate the shared view region, and turning the compass off resets
 * that rotation to zero.
 */
package com.bradeto.mapapi.standard;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.bradeto.mapapi.MapViewListener;
import com.bradeto.mapapi.BradetoManager;
import com.bradeto.mapapi.data.AnnotationLayer;
import com.bradeto.mapapi.data.Drawing;
import com.bradeto.mapapi.data.MLatLonPoint;
import com.bradeto.mapapi.data.MapData;
import com.bradeto.mapapi.data.MarkerOverlay;
import com.bradeto.mapapi.location.MLocationProvider;
import com.bradeto.mapapi.render.MapViewRegion;
import com.bradeto.mapapi.render.BradetoMapView;

public class BradetoLocationManager implements SensorEventListener, MapViewListener
{
    private static final String LOCATION_ICON_NAME = "TrackingDot";

    public static final String LOCATION_LAYER_NAME = "MIC_LOC";
    private static final String LOCATION_LAYER_TITLE = "User Location";
	
	private Context context;
	private BradetoManager bradetoManager;
    private BradetoMapView mapView;
	/**
	 * Created once in the constructor and reused: activateLocation adds this same layer to the map
	 * data and deactivateLocation removes it.
	 */
	private AnnotationLayer locationLayer;
	private LocationMarker locationMarker;
	private MarkerOverlay locationMarkerOverlay;
	private MLocationProvider locationProvider;
	/**
	 * Tracks whether the overlay is already in locationLayer, so the first fix adds it and later
	 * fixes only update it; a null location removes it and clears this flag.
	 */
	private boolean markerAdded = false;
    /**
     * Kept here so a setting made before connect is applied to the marker that connect creates.
     */
    private boolean showError = true;
	
	/**
	 * locationEnabled and compassEnabled hold the caller's requests, while compassListenerActive
	 * records whether this object is actually registered with the sensor service, which happens
	 * only while a map view is attached.
	 */
	private boolean locationEnabled = false;
	private boolean compassEnabled = false;
	private boolean compassListenerActive = false;
	
	public BradetoLocationManager(Context context)
	{
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be NULL");
        }
        // Only the application context is kept; it is used to reach the window and sensor
        // services.
        this.context = context.getApplicationContext();
        this.locationLayer = new AnnotationLayer(LOCATION_LAYER_NAME, LOCATION_LAYER_TITLE, true, true);
	}

    /**
     * Must be called before setMapView, enableCompass or onLocationChanged, because all of them
     * use bradetoManager or the marker created here.
     */
    public void connect(BradetoManager bradetoManager)
    {
        this.bradetoManager = bradetoManager;

        this.locationMarkerOverlay = new MarkerOverlay();
        MapViewRegion viewRegion = bradetoManager.getViewRegion();
        MapData mapData = bradetoManager.getMapData();
        this.locationMarker = new LocationMarker(viewRegion, mapData);
        locationMarker.showErrorRadius(showError);
        this.locationMarkerOverlay.setImageCustom(locationMarker);

        // Registering as a map view listener is what delivers setMapView calls, which start the
        // GPS and compass listening that the enable methods defer when no view is attached.
        bradetoManager.addMapViewListener(this);
    }

    public void disconnect(BradetoManager bradetoManager)
    {
        // Runs while bradetoManager is still set, because disableCompass reads the view region
        // through it.
        disableLocation();
        disableCompass();
        bradetoManager.removeMapViewListener(this);
        this.bradetoManager = null;
    }

    public void showErrorRadius(boolean showError)
    {
        this.showError = showError;
        // Before connect there is no marker yet; the stored flag is applied when connect creates
        // one.
        if (locationMarker != null) {
            locationMarker.showErrorRadius(showError);
        }
    }

	public void setLocationProvider(MLocationProvider provider)
	{
		this.locationProvider = provider;
		// Gives the provider a back-reference so it can report fixes; passing null throws a
		// NullPointerException here.
		this.locationProvider.setLocationManager(this);
	}
	
	@Override
	public synchronized void setMapView(BradetoMapView mapView) {
		
		// Attaching a view starts whatever was enabled earlier, and detaching stops it while
		// leaving the enabled flags set, so the next attached view restarts the same features.
		this.mapView = mapView;
		if (this.mapView != null) {
			if (locationEnabled) {
				activateLocation();
			}
			if (compassEnabled) {
				compassListenerActivated();
			}
		}
		else {
			if (locationEnabled) {
				// Passes false where disableLocation passes true, because location stays enabled
				// and is restarted when a view returns.
				deactivateLocation(false);
			}
			if (compassEnabled) {
				compassListenerDeactivated(false);

                // Reset the map rotation once the compass no longer drives it
                MapViewRegion viewRegion = bradetoManager.getViewRegion();
                viewRegion.setAngleDegrees(0);
			}
		}
	}
	
	public MLatLonPoint getCurrentLocation()
	{
		// Null when no provider has been set.
		return (locationProvider != null) ? locationProvider.getLastKnownLocation() : null;
	}
	
	public void enableLocation()
	{
		if (!locationEnabled) {
			// Without a view only the flag is set, and setMapView activates location once a view
			// arrives.
			if (mapView != null) {
				activateLocation();
			}
			locationEnabled = true;
		}
	}
	
	public void disableLocation()
	{
		if (locationEnabled) {
			// Deactivation runs even without an attached view; deactivateLocation does nothing
			// when no provider is set.
			deactivateLocation(true);
			locationEnabled = false;
		}
	}
	
	public boolean locationEnabled()
	{
		return locationEnabled;
	}
	
	public void enableCompass()
	{
		if (!compassEnabled) {
			compassEnabled = true;
			// Without a view the sensor stays unregistered until setMapView supplies one.
			if (mapView != null) {
				compassListenerActivated();
			}
		}
	}
	
	public void disableCompass()
	{
		if (compassEnabled) {
			compassEnabled = false;
			compassListenerDeactivated(true);

            // Reset the map rotation once the compass no longer drives it
            MapViewRegion viewRegion = bradetoManager.getViewRegion();
            viewRegion.setAngleDegrees(0);
            if (mapView != null) {
                mapView.redrawMap();
            }
		}
	}
	
	public boolean compassEnabled()
	{
		return compassEnabled;
	}
	
	public void onLocationChanged(MLatLonPoint location, float errorMeters)
	{
		// A null location removes the marker whether or not location is enabled, while a non-null
		// location is ignored while location is disabled.
		if (location == null) {
            locationLayer.removeAnnotation(locationMarkerOverlay);
            markerAdded = false;
		}
		else if (locationEnabled) {
            locationMarkerOverlay.setLocation(location);
            // The radius goes to the shared LocationMarker, which reads it on its next draw.
            locationMarker.setErrorRadiusMeters(errorMeters);
            if (!markerAdded) {
                locationLayer.addAnnotation(locationMarkerOverlay);
                markerAdded = true;
            }
            else {
                locationLayer.updateAnnotation(locationMarkerOverlay);
            }
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// ignore
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		Log.d("GPS", "sensorChanged (" + event.values[0] + ", " + event.values[1] + ", " + event.values[2] + ")");
		
		// values[0] of the orientation sensor is the azimuth in degrees; it is used only while the
		// listener is active.
		float angleDeg = event.values[0];
		if (compassListenerActive) {
			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int rotation = display.getOrientation();
			float screenAngleDeg;
			// Maps the display rotation constant to degrees; ROTATION_270 becomes -90 rather than
			// 270, which gives the same orientation in the subtraction below.
			switch (rotation) {
			case Surface.ROTATION_90:
				screenAngleDeg = 90; break;
				
			case Surface.ROTATION_180:
				screenAngleDeg = 180; break;
				
			case Surface.ROTATION_270:
				screenAngleDeg = -90; break;
				
			default:
				screenAngleDeg = 0; break;	
			}
			
			MapViewRegion viewRegion = bradetoManager.getViewRegion();
			MapData mapData = bradetoManager.getMapData();
			Drawing drawing = mapData.getCurrentDrawing();
			// Without a current drawing the view angle is left unchanged.
			if (drawing != null) {
				float baseAngleDeg = (float) Math.toDegrees(drawing.getOffsetAngleRad());
				// Example: display at ROTATION_90, drawing offset 0.5 rad (about 28.6 degrees) and
				// azimuth 10 give -90 - 28.6 - 10 = -128.6 degrees.
				viewRegion.setAngleDegrees(-screenAngleDeg - baseAngleDeg - angleDeg);
			}
		}
		
	}

	private void activateLocation()
	{
		// Without a provider nothing starts, and the layer is not added either.
		if (locationProvider != null) {
			locationProvider.gpsListenerActivated();
			MapData mapData = bradetoManager.getMapData();
			mapData.addLayer(locationLayer);
			locationLayer.show();
		}
	}
	
	private void deactivateLocation(boolean cancelUpdate)
	{
		if (locationProvider != null) {
			locationProvider.gpsListenerDeactivated(cancelUpdate);
			MapData mapData = bradetoManager.getMapData();
			mapData.removeLayer(locationLayer);

		}
	}
	
	private void compassListenerActivated()
	{
		// The guard keeps the listener from being registered twice when both enableCompass and
		// setMapView reach this method.
		if (!compassListenerActive) {
			compassListenerActive = true;
			SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			Sensor orientationSensor = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
			sm.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
	private void compassListenerDeactivated(boolean cancel)
	{
		if (compassListenerActive) {
			compassListenerActive = false;
			SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			sm.unregisterListener(this);

		}
	}
}
