// Stand-in for the OverlayManager library (de.android1.overlaymanager): an item of a ManagedOverlay.
package de.android1.overlaymanager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class ManagedOverlayItem extends OverlayItem {
	public ManagedOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}
}
