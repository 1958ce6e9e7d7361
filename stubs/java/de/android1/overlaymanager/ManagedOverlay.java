// Stand-in for the OverlayManager library (de.android1.overlaymanager): an ItemizedOverlay whose items come from a
// LazyLoadCallback, asked for the map's visible corners on the main thread after the given delay.
package de.android1.overlaymanager;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import de.android1.overlaymanager.lazyload.LazyLoadCallback;
import de.android1.overlaymanager.lazyload.LazyLoadException;

import java.util.ArrayList;
import java.util.List;

public class ManagedOverlay extends ItemizedOverlay<ManagedOverlayItem> {
	private final OverlayManager manager;
	private final String name;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LazyLoadCallback callback;
	private List<? extends ManagedOverlayItem> items = new ArrayList<ManagedOverlayItem>();
	private int shown;

	private final Runnable lazyLoad = new Runnable() {
		public void run() {
			MapView mapView = manager.getMapView();
			Projection projection = mapView.getProjection();
			try {
				items = callback.lazyload(projection.fromPixels(0, 0),
						projection.fromPixels(mapView.getWidth(), mapView.getHeight()), ManagedOverlay.this);
			} catch (LazyLoadException e) {
				Log.w("ManagedOverlay", "lazy load of " + name + " failed", e);
				return;
			}
			readItems();
			mapView.invalidate();
		}
	};

	public ManagedOverlay(OverlayManager manager, String name, Drawable defaultMarker) {
		super(defaultMarker);
		this.manager = manager;
		this.name = name;
	}

	public void setLazyLoadCallback(LazyLoadCallback callback) {
		this.callback = callback;
	}

	/** Asks the callback for the visible area's items after delay ms; a newer call replaces a pending one. */
	public void invokeLazyLoad(long delay) {
		handler.removeCallbacks(lazyLoad);
		if (callback != null)
			handler.postDelayed(lazyLoad, delay);
	}

	void readItems() {
		shown = items.size();
		populate();
	}

	@Override
	protected ManagedOverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	/** Items the callback's list gained after it returned (e.g. pins whose photo loaded later) are read on the next draw or tap. */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (items.size() != shown)
			readItems();
		super.draw(canvas, mapView, shadow);
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		if (items.size() != shown)
			readItems();
		return super.onTap(p, mapView);
	}
}
