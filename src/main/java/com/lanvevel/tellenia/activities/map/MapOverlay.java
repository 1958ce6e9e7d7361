/*
 * An ItemizedOverlay backed by a list: callers add markers with addOverlayItem and then call
 * populateNow, which makes the base class read them through size and createItem. Taps in
 * non-simple mode are forwarded to showInfo when the host is exactly MapActivity. In simple mode
 * taps are not consumed. The shadow pass is never drawn.
 */
package com.lanvevel.tellenia.activities.map;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.lanvevel.tellenia.activities.MapActivity;

import java.util.ArrayList;

public class MapOverlay extends ItemizedOverlay<MapOverlayMarker> {
	private ArrayList<MapOverlayMarker> items = new ArrayList<MapOverlayMarker>();
	private Activity context;
	private boolean simple = false;

	public MapOverlay(Activity context, MapView map, boolean simple) {
		// No default marker is given here, so each item supplies its own marker.
		super(null);
		this.simple = simple;
		this.context = context;
	}

	public MapOverlay(Activity context, MapView map) {
		this(context, map, false);
	}

	public Drawable getMarker(int resource) {
		Drawable marker = context.getResources().getDrawable(resource);
		// boundCenterBottom puts the origin at the drawable's bottom centre, so the pin's tip sits
		// on the point.
		boundCenterBottom(marker); // set bounds and origin of marker
		return marker;
	}

	public void addOverlayItem(MapOverlayMarker item) {
		items.add(item);
	}

	public void populateNow() {
		// Any earlier focus is cleared before the base class re-reads the item list.
		setLastFocusedIndex(-1);
		populate();
	}

	@Override
	protected MapOverlayMarker createItem(int i) {
		return (items.get(i));
	}

	@Override
	public int size() {
		return (items.size());
	}

	@Override
	protected boolean onTap(int index) {
		boolean isRemoved = false;

		if (this.simple) {
			isRemoved = false;
		} else {
			OverlayItem marker = items.get(index);

			// The exact class comparison means a subclass of MapActivity does not receive the tap.
			if(context.getClass().equals(MapActivity.class)){
				((MapActivity) context).showInfo(marker);
			}
			isRemoved = true;
		}
		return (isRemoved);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView,
			boolean shadow) {
		// The shadow argument is replaced with false, so items are never drawn as shadows.
		super.draw(canvas, mapView, false);
	}

}
