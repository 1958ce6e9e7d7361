// Stand-in for the OverlayManager library (de.android1.overlaymanager.lazyload): supplies the items of the visible area.
package de.android1.overlaymanager.lazyload;

import com.google.android.maps.GeoPoint;

import de.android1.overlaymanager.ManagedOverlay;
import de.android1.overlaymanager.ManagedOverlayItem;

import java.util.List;

public interface LazyLoadCallback {
	/** The items between the map's visible top-left and bottom-right corners. */
	List<? extends ManagedOverlayItem> lazyload(GeoPoint topLeft, GeoPoint bottomRight, ManagedOverlay overlay) throws LazyLoadException;
}
