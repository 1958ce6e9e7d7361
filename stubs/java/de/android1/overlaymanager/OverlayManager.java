// Stand-in for the OverlayManager library (de.android1.overlaymanager), built on the Maps v1 stand-in: it keeps the
// managed overlays of one MapView and puts them on the map.
package de.android1.overlaymanager;

import android.content.Context;

import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

public class OverlayManager {
	private final MapView mapView;
	private final List<ManagedOverlay> overlays = new ArrayList<ManagedOverlay>();

	public OverlayManager(Context context, MapView mapView) {
		this.mapView = mapView;
	}

	MapView getMapView() {
		return mapView;
	}

	public void addOverlay(ManagedOverlay overlay) {
		overlays.add(overlay);
		mapView.getOverlays().add(overlay);
	}

	/** Reads the items of every managed overlay and redraws the map. */
	public void populate() {
		for (ManagedOverlay overlay : overlays)
			overlay.readItems();
		mapView.invalidate();
	}
}
