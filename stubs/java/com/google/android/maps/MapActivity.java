// Stand-in for Google Maps Android API v1 (com.google.android.maps): the activity base that hosts a MapView.
package com.google.android.maps;

import android.app.Activity;

/**
 * Adds no map setup of its own, whereas the real base class manages the MapView's lifecycle and
 * the services behind it.
 */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
