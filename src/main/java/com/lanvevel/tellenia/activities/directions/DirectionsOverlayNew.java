/*
 * Draws a route on a map as a green, 3-pixel, anti-aliased line joining the geographic points
 * given to the constructor. On each draw pass the points are turned into screen pixels using the
 * map's current projection, so the line follows panning and zooming.
 */
package com.lanvevel.tellenia.activities.directions;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;

public class DirectionsOverlayNew extends Overlay {
	protected ArrayList<GeoPoint> geoPoints;

	/*
	 * Define a constructor for the class and pass the ArrayList of GeoPoints
	 * that will be plotted on the map
	 */

	public DirectionsOverlayNew(ArrayList<GeoPoint> geoPoints) {
		this.geoPoints = geoPoints;
	}

	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when)
	{
		Projection projection = mapView.getProjection();
		Path path = new Path();
		// Each pass adds one separate segment from point z to point z+1 and stops at the last
		// index, so n points give n-1 segments and zero or one point draws nothing.
		for (int z = 0; z < geoPoints.size(); z++)
		{
			if (z != geoPoints.size() - 1) {
				Point first = new Point();
				Point second = new Point();
				projection.toPixels(geoPoints.get(z), first);
				projection.toPixels(geoPoints.get(z+1), second);
				path.moveTo(first.x, first.y);
				path.lineTo(second.x, second.y); 
			} else {
				break;
			}
		}
		Paint mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.GREEN);
		mPaint.setStrokeWidth(3);
		mPaint.setAntiAlias(true);
		canvas.drawPath(path, mPaint);

		return super.draw(canvas, mapView, shadow, when);
	}
}
