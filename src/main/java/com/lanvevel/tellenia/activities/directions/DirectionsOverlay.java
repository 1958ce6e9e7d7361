/*
 * Map overlay that draws a single 6-pixel dot at one end of a route, chosen by mode; modes other
 * than 1 and 3 draw nothing of their own.
 */
package com.lanvevel.tellenia.activities.directions;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

/**
 * One decoration of a route, drawn where the points project on each draw: mode 1 marks the start
 * at gp1 (green), mode 3 marks the end at gp2 (red).
 */
public class DirectionsOverlay extends Overlay {
	private GeoPoint gp1;
	private GeoPoint gp2;
	private int mode;

	public DirectionsOverlay(GeoPoint gp1, GeoPoint gp2, int mode) {
		this.gp1 = gp1;
		this.gp2 = gp2;
		this.mode = mode;
	}

	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when)
	{
		// Projecting on every draw keeps the dot on its geographic point as the map pans and
		// zooms. Mode 1 reads only gp1, and mode 3 reads only gp2.
		Projection projection = mapView.getProjection();
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Point point = new Point();
		if (mode == 1) {
			projection.toPixels(gp1, point);
			paint.setColor(Color.GREEN);
			canvas.drawCircle(point.x, point.y, 6, paint);
		} else if (mode == 3) {
			projection.toPixels(gp2, point);
			paint.setColor(Color.RED);
			canvas.drawCircle(point.x, point.y, 6, paint);
		}
		return super.draw(canvas, mapView, shadow, when);
	}
}
