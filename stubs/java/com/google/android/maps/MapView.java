// Stand-in for Google Maps Android API v1 (com.google.android.maps), a map renderer and map service: this view keeps
// a centre and a zoom level, projects with Web-Mercator math (256-pixel tiles), draws a plain background with its
// overlays in order, pans on drags and hands taps to the overlays (topmost first). No tiles are fetched.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ZoomButtonsController;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;
	private static final double MAX_LATITUDE = 85.05112878;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = MIN_ZOOM;
	private boolean satellite;
	private ZoomButtonsController zoomButtonsController;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	public MapView(Context context, String apiKey) {
		// The API key is ignored here, whereas the real view needs a valid key before it shows map
		// tiles.
		super(context);
	}

	/** Inflated from a layout; the layout's android:apiKey is not needed here. */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	/** No zoom buttons are drawn; the zoom listener set on getZoomButtonsController() is what zooms. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public ZoomButtonsController getZoomButtonsController() {
		if (zoomButtonsController == null)
			zoomButtonsController = new ZoomButtonsController(this);
		return zoomButtonsController;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	/** Microdegrees between the view's top and bottom edges. */
	public int getLatitudeSpan() {
		return (int) Math.round((latitude(worldY(center) - getHeight() / 2.0) - latitude(worldY(center) + getHeight() / 2.0)) * 1e6);
	}

	/** Microdegrees between the view's left and right edges. */
	public int getLongitudeSpan() {
		return (int) Math.min(360e6, Math.round(getWidth() / worldSize() * 360e6));
	}

	public Projection getProjection() {
		final double left = worldX(center) - getWidth() / 2.0;
		final double top = worldY(center) - getHeight() / 2.0;
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null)
					out = new Point();
				out.set((int) Math.round(worldX(in) - left), (int) Math.round(worldY(in) - top));
				return out;
			}

			public GeoPoint fromPixels(int x, int y) {
				return point(left + x, top + y);
			}
		};
	}

	void moveTo(GeoPoint point, int zoomLevel) {
		center = point;
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		invalidate();
	}

	private double worldSize() {
		return 256.0 * (1L << zoom);
	}

	private double worldX(GeoPoint p) {
		return (p.getLongitudeE6() / 1e6 + 180) / 360 * worldSize();
	}

	private double worldY(GeoPoint p) {
		double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, p.getLatitudeE6() / 1e6));
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
	}

	private double latitude(double worldY) {
		double y = Math.max(0, Math.min(1, worldY / worldSize()));
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
	}

	private GeoPoint point(double worldX, double worldY) {
		double lon = worldX / worldSize() * 360 - 180;
		lon = ((lon + 180) % 360 + 360) % 360 - 180;
		return new GeoPoint((int) Math.round(latitude(worldY) * 1e6), (int) Math.round(lon * 1e6));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Satellite mode only changes this flat background colour, whereas the real view shows
		// aerial imagery.
		canvas.drawColor(satellite ? 0xFF3B5237 : 0xFFEDE9E0);
		List<Overlay> shown = new ArrayList<Overlay>(overlays);
		long when = getDrawingTime();
		for (Overlay overlay : shown)
			overlay.draw(canvas, this, true, when);
		for (Overlay overlay : shown)
			overlay.draw(canvas, this, false, when);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop())
				dragging = true;
			if (dragging) {
				moveTo(point(worldX(center) - (x - lastX), worldY(center) - (y - lastY)), zoom);
				lastX = x;
				lastY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				GeoPoint tapped = getProjection().fromPixels((int) x, (int) y);
				List<Overlay> shown = new ArrayList<Overlay>(overlays);
				for (int i = shown.size() - 1; i >= 0; i--)
					if (shown.get(i).onTap(tapped, this))
						break;
			}
			break;
		}
		return true;
	}
}
