// Stand-in for Google Maps Android API v1 (com.google.android.maps): something drawn over the map that may take taps.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/** Called with the tapped point; true consumes the tap. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
