// Stand-in for Google Maps Android API v1 (com.google.android.maps): one marker of an ItemizedOverlay.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private final String snippet;
	private Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	/** The item's own marker, or null for the overlay's default one. */
	public Drawable getMarker(int stateBitset) {
		if (marker != null)
			setState(marker, stateBitset);
		return marker;
	}

	/** Bit 0 focused, bit 1 selected, bit 2 pressed. */
	public static void setState(Drawable drawable, int stateBitset) {
		int[] states = new int[3];
		int n = 0;
		if ((stateBitset & 1) != 0) states[n++] = android.R.attr.state_focused;
		if ((stateBitset & 2) != 0) states[n++] = android.R.attr.state_selected;
		if ((stateBitset & 4) != 0) states[n++] = android.R.attr.state_pressed;
		drawable.setState(java.util.Arrays.copyOf(states, n));
	}
}
