// Stand-in for Google Maps Android API v1 (com.google.android.maps): converts between map points and view pixels.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Declares only toPixels and fromPixels; the Maps v1 Projection also has metersToEquatorPixels.
 */
public interface Projection {
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
