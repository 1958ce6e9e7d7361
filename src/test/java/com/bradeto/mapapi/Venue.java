package com.bradeto.mapapi;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.bradeto.mapapi.data.Community;
import com.bradeto.mapapi.data.CommunityChangedListener;
import com.bradeto.mapapi.data.Drawing;
import com.bradeto.mapapi.data.DrawingLevel;
import com.bradeto.mapapi.data.MapData;
import com.bradeto.mapapi.render.BradetoMapView;
import com.bradeto.mapapi.render.Frames;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.BradetoApi;
import standin.StandInServer;

/** Test fixture: the stand-in server, and a BradetoManager that opens its venue (community 1) the way the app does. */
public class Venue {
	/**
	 * CID is the venue opened by open(); GROUND and UPPER are the level ids tests expect it to
	 * show.
	 */
	public static final int CID = 1, GROUND = 1001, UPPER = 1002;

	public final StandInServer server;
	public final BradetoApi api;
	public final BradetoManager manager;
	/**
	 * Set by attachView; stop only detaches it when it exists.
	 */
	public BradetoMapView view;
	private Frames frames;
	/** The last frame drawn. */
	public Bitmap frame;

	public Venue() throws Exception {
		server = StandInServer.start(0);
		server.pointProperties();
		api = server.part(BradetoApi.class);
		// A manager with a request key; ErrorMonitorTest builds one without a key to get a refused
		// session.
		manager = manager("test-key");
	}

	public static BradetoManager manager(String key) {
		BradetoManager m = new BradetoManager();
		// A null key leaves the manager without one.
		if (key != null) m.setRequestKey(key);
		m.setApplicationContext(RuntimeEnvironment.getApplication());
		m.getMapData();
		return m;
	}

	/** Opens the venue and waits until the shown level is loaded (flag 0x40) or an error arrives; returns the error or 0. */
	public static int open(BradetoManager m, final int cid) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		// An array, so the anonymous listener can write the error code; it stays 0 on success.
		final int[] error = {0};
		final MapData mapData = m.getMapData();
		CommunityChangedListener l = new CommunityChangedListener() {
			public void onCommunityChanged(Community c, Drawing d, DrawingLevel level, int flags) {
				// Only a change carrying that flag counts as loaded; earlier changes are ignored.
				if ((flags & 0x40) != 0) done.countDown();
			}
			public void onCommunityError(int cid, int did, int lid, int err, int flags) {
				// Any error also releases the latch, so open returns as soon as one arrives.
				error[0] = err;
				done.countDown();
			}
		};
		mapData.addCommunityChangedListener(l);
		mapData.openCommunity(cid);
		// Fails the test if neither a loaded level nor an error arrives within 20 seconds.
		assertTrue("venue did not load", done.await(20, TimeUnit.SECONDS));
		mapData.removeCommunityChangedListener(l);
		return error[0];
	}

	public MapData open() throws InterruptedException {
		// Requires the venue to open without error.
		assertEquals(0, open(manager, CID));
		return manager.getMapData();
	}

	/** A map view attached to the manager as its surface callbacks would attach it (without the render thread). */
	public BradetoMapView attachView() {
		view = new BradetoMapView(RuntimeEnvironment.getApplication(), null);
		view.init(manager);
		// 480 by 800 matches the bitmap frameUntil draws into.
		view.surfaceChanged(view.getHolder(), 0, 480, 800);
		manager.setMapView(view);
		frames = new Frames(manager, view);
		return view;
	}

	/** Draws frames as the render thread would (Robolectric's surface gives it no canvas) until the condition holds. */
	public void frameUntil(BooleanSupplier condition) throws Exception {
		frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(frame);
		// At most 200 frames, 50 ms apart, or about 10 seconds, before the test fails.
		for (int i = 0; i < 200; i++) {
			frames.draw(canvas);
			if (condition.getAsBoolean()) return;
			Thread.sleep(50);
		}
		fail("condition not reached while drawing");
	}

	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 400 times at 50 ms, or about 20 seconds, then asserts once more, so a
		// condition met on the last check still passes.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue("condition not reached", condition.getAsBoolean());
	}

	public void stop() {
		// The view is detached before the server stops.
		if (view != null) manager.setMapView(null);
		server.stop();
	}
}
