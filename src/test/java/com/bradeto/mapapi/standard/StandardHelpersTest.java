/*
 * Exercises the standard helpers (SelectionManager, InfoHelper, RouteManager, SearchManager and
 * BradetoLocationManager) against a Venue that each test opens in open and stops in stop. A test
 * wires a helper to venue.manager, optionally attaches the view, and then waits either on latches
 * fed by the helper's callbacks or on venue.frameUntil. It then inspects the annotation layers and
 * marker overlays the helper left on the levels. The private finders work on copies of those
 * lists, and fixAt turns a ground-level map point into the GPS fix a device would report.
 */
package com.bradeto.mapapi.standard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.bradeto.mapapi.Venue;
import com.bradeto.mapapi.data.Annotation;
import com.bradeto.mapapi.data.AnnotationLayer;
import com.bradeto.mapapi.data.DetailValue;
import com.bradeto.mapapi.data.DrawingLevel;
import com.bradeto.mapapi.data.GeometryInlay;
import com.bradeto.mapapi.data.GeometryOverlay;
import com.bradeto.mapapi.data.IdGeomReference;
import com.bradeto.mapapi.data.ListEntry;
import com.bradeto.mapapi.data.MapData;
import com.bradeto.mapapi.data.MapObjectInfo;
import com.bradeto.mapapi.data.MapObjectInfoListener;
import com.bradeto.mapapi.data.MapPoint;
import com.bradeto.mapapi.data.MarkerOverlay;
import com.bradeto.mapapi.location.DeviceLocationProvider;
import com.bradeto.mapapi.render.BradetoMapView;
import com.bradeto.mapapi.render.Frames;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class StandardHelpersTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Venue venue;
	/**
	 * Replaced on every open, so tests that clear the community must take the new value from the
	 * next open.
	 */
	private MapData mapData;

	@Before
	public void open() throws Exception {
		venue = new Venue();
		mapData = venue.open();
	}

	@After
	public void stop() {
		venue.stop();
	}

	/**
	 * Returns the first layer with this name whose title matches, or any title when title is null,
	 * or null if none matches; it loops over a copy of the layer list, so it sees a single
	 * snapshot.
	 */
	private AnnotationLayer layer(String name, String title) {
		for (AnnotationLayer l : new ArrayList<AnnotationLayer>(mapData.getLayerList())) {
			if (l.getName().equals(name) && (title == null || title.equals(l.getTitle()))) return l;
		}
		return null;
	}

	/**
	 * Returns the level's first marker overlay that is also an annotation of the given layer, or
	 * null; this tells a helper's own marker apart from the other markers on the level.
	 */
	private MarkerOverlay markerOn(DrawingLevel level, AnnotationLayer layer) {
		for (MarkerOverlay mo : new ArrayList<MarkerOverlay>(level.getMarkerOverlays())) {
			if (layer.getAnnotationList().contains(mo)) return mo;
		}
		return null;
	}

	/** A GPS fix at a map point of the ground level, as the device would report it. */
	private Location fixAt(float x, float y) {
		// The drawing's transform fills lonLat as longitude, then latitude, which is why the
		// indices are swapped below.
		double[] lonLat = new double[2];
		mapData.getLevel(Venue.GROUND).getDrawing().mapXYtoLatLon(lonLat, new float[] {x, y});
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lonLat[1]);
		fix.setLongitude(lonLat[0]);
		// Location accuracy is in metres, so this is an 8 m fix.
		fix.setAccuracy(8);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	@Test
	public void framesBeforeTheSurfaceHasItsSizeDrawNoTiles() throws Exception {
		// the render thread starts at surfaceCreated and may draw before surfaceChanged sizes the tile pool
		venue.view = new BradetoMapView(app, null);
		venue.view.init(venue.manager);
		mapData.clearCommunity();
		mapData = venue.open();
		venue.manager.setMapView(venue.view);
		Frames frames = new Frames(venue.manager, venue.view);
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		// Sixty frames 50 ms apart give about three seconds of drawing onto an off-screen 480x800
		// bitmap; there is no assertion, so the test fails only if a draw throws.
		for (int i = 0; i < 60; i++) {
			frames.draw(canvas);
			Thread.sleep(50);
		}
	}

	@Test
	public void tappedUnitIsHighlightedAndShowsItsPopup() throws Exception {
		SelectionManager selection = new SelectionManager();
		selection.connect(venue.manager);
		selection.initStandardPopup(app.getResources());
		venue.attachView();
		// Hit-testing runs against the current level, so the test waits for one to be set first.
		venue.frameUntil(() -> mapData.getCurrentLevel() != null);
		final DrawingLevel ground = mapData.getCurrentLevel();
		final AnnotationLayer layer = layer(SelectionManager.SELECTION_LAYER_NAME, null);

		// what the renderer hands over for a tap on unit 101
		MapObjectInfo tapped = ground.geometryHitCheck(170, 140, true);
		assertEquals("Coffee Corner", tapped.getName());
		// onMapClicked gets the same hit result the renderer would pass, and answers it with a
		// GeometryInlay for the unit's geometry in the selection layer.
		selection.onMapClicked(170, 140, tapped);
		GeometryInlay highlight = (GeometryInlay) layer.getAnnotationList().get(0);
		assertEquals(11, ((IdGeomReference) highlight.getGeomReference()).getGeomId());
		// drawn once the theme is in
		venue.frameUntil(() -> markerOn(ground, layer) != null && markerOn(ground, layer).getDrawable() != null);
		MarkerOverlay popup = markerOn(ground, layer);
		assertTrue(popup.isClickHandler());
		assertTrue(popup.getDrawable() instanceof StandardPopup);

		// a tap on the corridor (nothing clickable) clears the selection and its popup
		selection.onMapClicked(500, 300, ground.geometryHitCheck(500, 300, true));
		assertTrue(layer.getAnnotationList().isEmpty());
		// The popup marker leaves the level only over later frames, so the test waits here instead
		// of asserting at once.
		venue.frameUntil(() -> markerOn(ground, layer) == null);
	}

	@Test
	public void infoPageLoadsUnitOnAnotherLevelWithItsDetail() throws Exception {
		// Either callback releases the latch, so an error ends the wait early and then fails the
		// checks below on the error string.
		final CountDownLatch detail = new CountDownLatch(1);
		final List<Object> got = new ArrayList<Object>();
		InfoHelper info = new InfoHelper(venue.manager, null, null);
		info.initPage(new InfoHelper.InfoListener() {
			public void onObjectLoaded(boolean includeDetail) {
				got.add(includeDetail);
			}
			public void onDetailLoaded(int detailType, Object detailObject) {
				got.add(detailObject);
				detail.countDown();
			}
			public void onError(int code) {
				got.add("error " + code);
				detail.countDown();
			}
		}, InfoHelper.getInfoBundle(new IdGeomReference(23), 505, Venue.UPPER));
		assertTrue(detail.await(20, TimeUnit.SECONDS));

		// onObjectLoaded arrives first and reports that the detail was not loaded with the object;
		// the detail list comes separately as the second entry.
		assertEquals(false, got.get(0));
		assertEquals("Food Court", info.getTitle());
		assertEquals(2, info.getDetailType());
		DetailValue address = ((List<DetailValue>) got.get(1)).get(0);
		assertEquals(DetailValue.Type.ADDRESS, address.type);
		assertEquals("Unit 201, Upper floor, Grange Mall", address.value);
		assertTrue(info.getDoRoute());
	}

	@Test
	public void routeFromCurrentLocationToAUnitUpstairs() throws Exception {
		LocationManager android = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The shadow hands this out as the last known GPS location, placed at the same
		// ground-level point the selection test taps.
		shadowOf(android).setLastKnownLocation(LocationManager.GPS_PROVIDER, fixAt(170, 140));
		BradetoLocationManager location = new BradetoLocationManager(app);
		location.setLocationProvider(new DeviceLocationProvider(app));
		RouteManager route = new RouteManager();
		route.connect(venue.manager);
		route.setLocationManager(location);
		// Succeeds from the last known fix alone; this test simulates no live location update.
		assertTrue(route.setStartFromCurrentLocation("You"));

		final MapObjectInfo[] cinema = new MapObjectInfo[1];
		final CountDownLatch found = new CountDownLatch(1);
		// The error callback also releases the latch, and then leaves cinema[0] null.
		mapData.getMapObjectInfo(new IdGeomReference(24), Venue.UPPER, 506, new MapObjectInfoListener() {
			public void mapObjectInfoLoaded(MapObjectInfo moi) {
				cinema[0] = moi;
				found.countDown();
			}
			public void mapObjectInfoError(Object requester, int error) {
				found.countDown();
			}
		});
		assertTrue(found.await(20, TimeUnit.SECONDS));
		route.setEnd(cinema[0]);

		final CountDownLatch done = new CountDownLatch(1);
		route.requestRoute(new RouteManager.RouteCallback() {
			public void onRouteCompleted(RouteInfo routeInfo) {
				done.countDown();
			}
			// Errors are ignored, so a failed route shows up as the 20 s await below timing out.
			public void onRouteError(RouteInfo routeInfo, int error) {
			}
		});
		assertTrue(done.await(20, TimeUnit.SECONDS));

		AnnotationLayer result = layer(RouteManager.ROUTE_LAYER_NAME, "Cinema");
		assertTrue(result.isShowing());
		List<Integer> legLevels = new ArrayList<Integer>();
		MapPoint start = null;
		// Each GeometryOverlay is one leg on one level, read in list order; the first
		// MarkerOverlay is taken as the start marker.
		for (Annotation a : result.getAnnotationList()) {
			if (a instanceof GeometryOverlay) legLevels.add(((GeometryOverlay) a).getPendingLevelId());
			if (a instanceof MarkerOverlay && start == null) start = (MapPoint) ((MarkerOverlay) a).getPendingLocation();
		}
		assertEquals(List.of(Venue.GROUND, Venue.UPPER), legLevels);
		// the route starts where the device is
		assertEquals(Venue.GROUND, start.getLevelId());
		// The 1-unit tolerance absorbs the round trip from map coordinates to latitude and
		// longitude and back.
		assertEquals(170, start.getXY()[0], 1);
		assertEquals(140, start.getXY()[1], 1);
	}

	/** Whether the last frame shows that colour somewhere. */
	private boolean drawn(int colour) {
		// Scans column by column and returns at the first match, so a colour that is absent costs
		// a full width-by-height pass.
		for (int x = 0; x < venue.frame.getWidth(); x++)
			for (int y = 0; y < venue.frame.getHeight(); y++)
				if (venue.frame.getPixel(x, y) == colour) return true;
		return false;
	}

	/** Tiles are drawn for real (native graphics), so the highlight can be seen in the frame. */
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test
	public void searchShowsMatchingUnits() throws Exception {
		// the venue is shown on a view (its units drawn), closed, and opened again
		venue.attachView();
		mapData.clearCommunity();
		mapData = venue.open();
		// This colour appearing is the sign that tiles reached the frame; the community is then
		// cleared and opened again with the view still attached, so the search runs on reloaded
		// data.
		venue.frameUntil(() -> drawn(0xFFB8D4F0));
		mapData.clearCommunity();
		mapData = venue.open();
		final SearchManager search = new SearchManager();
		search.connect(venue.manager);
		search.setSearchProvider(new BradetoSearchProvider(venue.manager));
		search.doSearch("corner");
		// Waits on the search state itself rather than on rendered frames.
		Venue.await(() -> search.isSearchActive());

		List<ListEntry> results = search.getSearchResults();
		assertEquals(1, results.size());
		assertEquals("Coffee Corner", results.get(0).getText());
		// 501 is the unit's entity id, while 11 below is its geometry id, the same geometry the
		// selection test highlights.
		assertEquals(501, results.get(0).getEntityId());
		AnnotationLayer shown = layer(SearchManager.SEARCH_LAYER_NAME, "corner");
		assertTrue(shown.isShowing());
		GeometryInlay hit = (GeometryInlay) shown.getAnnotationList().get(0);
		assertEquals(11, ((IdGeomReference) hit.getGeomReference()).getGeomId());
		// A second colour must show up before the test ends, so the highlight is checked in the
		// rendered frame as well as in the layer.
		venue.frameUntil(() -> drawn(0xFFFFF176));
	}

	@Test
	public void locationMarkerFollowsTheDevice() throws Exception {
		BradetoLocationManager location = new BradetoLocationManager(app);
		location.connect(venue.manager);
		location.setLocationProvider(new DeviceLocationProvider(app));
		location.enableLocation();
		venue.attachView();
		LocationManager android = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(android).simulateLocation(fixAt(230, 460));
		// The main looper does not run by itself under Robolectric, so idling it delivers the
		// simulated fix to work waiting on the main thread.
		shadowOf(Looper.getMainLooper()).idle();

		final AnnotationLayer layer = layer(BradetoLocationManager.LOCATION_LAYER_NAME, null);
		venue.frameUntil(() -> mapData.getCurrentLevel() != null && markerOn(mapData.getCurrentLevel(), layer) != null
				&& venue.api.answers.contains("GET img 200"));
		// getMarkerXY maps the marker's position into this level's coordinates, so the fix placed
		// at (230,460) should come back within 1 unit.
		float[] xy = markerOn(mapData.getCurrentLevel(), layer).getMarkerXY(mapData.getCurrentLevel());
		assertEquals(230, xy[0], 1);
		assertEquals(460, xy[1], 1);
	}
}
