/*
 * Draws the user-location marker as a circle showing position error under a tracking-dot icon,
 * both taken from the map theme. loadImage fetches the icon and the paint of the theme's GPS
 * style. draw converts the error in meters to pixels through the current drawing and the zoom.
 * Offset and hit-test calls pass straight to the icon. BradetoLocationManager supplies the error
 * radius and switches the circle on or off.
 */
package com.bradeto.mapapi.standard;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.bradeto.mapapi.BradetoManager;
import com.bradeto.mapapi.data.Drawing;
import com.bradeto.mapapi.data.MStyle;
import com.bradeto.mapapi.data.MapData;
import com.bradeto.mapapi.data.MapTheme;
import com.bradeto.mapapi.render.AnchoredDrawable;
import com.bradeto.mapapi.render.MapViewRegion;

/**
 * Implementation class to handle the drawing of the location marker and error radius given information
 * from the LocationProvider
 */
public class LocationMarker implements AnchoredDrawable
{
    private static final String ICON_NAME = "TrackingDot";
    private static final String ERROR_STYLE = "GPS";

	/**
	 * Map units per meter, taken from the current drawing when its id differs from drawingId.
	 */
	private float mapXYPerMeter;
	
	private int drawingId;
	private AnchoredDrawable icon;
	private Paint errorPaint;
	private MapViewRegion viewRegion;
	private MapData mapData;
	
	/**
	 * Scratch array passed to getMapXYPerMeters.
	 */
	private float[] workingArray;
	private boolean showError;
	private float errorMeters;
	
	public LocationMarker(MapViewRegion viewRegion, MapData mapData)
	{
		this.mapXYPerMeter = 0;
		this.drawingId = 0;
		this.workingArray = new float[2];
        this.showError = true;
        this.errorMeters = 0;
		
		this.viewRegion = viewRegion;
		this.mapData = mapData;
	}

    public void showErrorRadius(boolean show)
    {
        this.showError = show;
    }

	public void setErrorRadiusMeters(float errorMeters)
	{
		this.errorMeters = errorMeters;
	}
	
	@Override
	public boolean isLoaded() {	
		// Reports loaded only once the icon itself is loaded and the error paint has been found.
		return ((icon != null && icon.isLoaded()) && (errorPaint != null));
	}

	@Override
	public boolean loadImage(BradetoManager bradetoManager, MapTheme mapTheme)
	{
		// Each part is fetched once and kept, so repeated calls retry only what is still missing.
		if (icon == null) {
			icon = mapTheme.getMarker(ICON_NAME);
		}
		if (icon != null && !icon.isLoaded()) {
			icon.loadImage(bradetoManager, mapTheme);
		}
		if (errorPaint == null) {
			MStyle style = mapTheme.getStyle(ERROR_STYLE);
			if (style != null) {
				errorPaint = style.getBodyPaint();
			}
		}

		// Unlike isLoaded, this result does not check whether the icon has finished loading.
		return (icon != null) && (errorPaint != null);
	}

	@Override
	public void draw(Canvas canvas, float pixX, float pixY) {
        if (showError && errorPaint != null) {
            Drawing drawing = mapData.getCurrentDrawing();
            if (drawing != null) {
                if (drawingId != drawing.getDrawingId()) {
                    mapXYPerMeter = drawing.getMapXYPerMeters(workingArray);
                }

                // Example: 0.5 map units per meter at total zoom scale 4 with a 10 m error gives a
                // 20 pixel radius.
                float radiusPixels = mapXYPerMeter * viewRegion.getTotalZoomScale() * errorMeters;
                canvas.drawCircle(pixX, pixY, radiusPixels, errorPaint);
            }
        }

		// The circle is drawn first so the icon sits on top of it.
		if (icon != null) {
			icon.draw(canvas, pixX, pixY);
		}
	}

	@Override
	public float getMarkerOffsetX() {
		return icon.getMarkerOffsetX();
	}

	@Override
	public float getMarkerOffsetY() {
		return icon.getMarkerOffsetY();
	}

	@Override
	public boolean hitCheck(float hitX, float hitY, float anchorX, float anchorY, boolean executeHit)
    {
		return icon.hitCheck(hitX, hitY, anchorX, anchorY, executeHit);
	}


}
