// Stand-in for Google Maps Android API v1 (com.google.android.maps): an overlay of markers, each drawn with its
// bounds around the item's point, hit-tested on taps (topmost first).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private List<Item> items = new ArrayList<Item>();
	private int lastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Puts the origin at the centre of the bottom edge, so the marker stands on its point. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items through size() and createItem(); until then the overlay shows the earlier ones. */
	protected final void populate() {
		List<Item> fresh = new ArrayList<Item>();
		for (int i = 0; i < size(); i++)
			fresh.add(createItem(i));
		items = fresh;
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	protected void setLastFocusedIndex(int index) {
		lastFocusedIndex = index;
	}

	protected boolean onTap(int index) {
		return false;
	}

	private Drawable marker(Item item, int index) {
		Drawable marker = item.getMarker(index == lastFocusedIndex ? 1 : 0);
		return marker != null ? marker : defaultMarker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// No shadow is drawn on the shadow pass, whereas the real overlay draws a skewed shadow
		// for each marker.
		if (shadow)
			return;
		Projection projection = mapView.getProjection();
		Point p = new Point();
		List<Item> shown = items;
		for (int i = 0; i < shown.size(); i++) {
			Drawable marker = marker(shown.get(i), i);
			if (marker == null)
				continue;
			projection.toPixels(shown.get(i).getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(GeoPoint tapped, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(tapped, null);
		Point p = new Point();
		List<Item> shown = items;
		for (int i = shown.size() - 1; i >= 0; i--) {
			Drawable marker = marker(shown.get(i), i);
			if (marker == null)
				continue;
			projection.toPixels(shown.get(i).getPoint(), p);
			if (marker.getBounds().contains(tap.x - p.x, tap.y - p.y)) {
				lastFocusedIndex = i;
				return onTap(i);
			}
		}
		return false;
	}

	public int getLatSpanE6() {
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (Item item : items) {
			min = Math.min(min, item.getPoint().getLatitudeE6());
			max = Math.max(max, item.getPoint().getLatitudeE6());
		}
		return items.isEmpty() ? 0 : max - min;
	}

	public int getLonSpanE6() {
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (Item item : items) {
			min = Math.min(min, item.getPoint().getLongitudeE6());
			max = Math.max(max, item.getPoint().getLongitudeE6());
		}
		return items.isEmpty() ? 0 : max - min;
	}
}
