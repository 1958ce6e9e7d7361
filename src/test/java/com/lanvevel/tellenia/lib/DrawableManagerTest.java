/*
 * The listener records, for each answer, whether it ran on the main looper, so one list of strings
 * captures both the order and the thread of the answers. A single test covers a first load, a
 * repeat load with the server stopped, and an empty URL, in that order.
 */
package com.lanvevel.tellenia.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Images load on a thread and answer on the UI thread; a kept image answers at once; an empty URL fails quietly. */
@RunWith(RobolectricTestRunner.class)
public class DrawableManagerTest {
	private final List<String> calls = new ArrayList<String>();
	private final DrawableManager.DrawableLoadedListener listener = new DrawableManager.DrawableLoadedListener() {
		public void drawableDidLoad(Bitmap drawable) {
			calls.add(Looper.myLooper() == Looper.getMainLooper() ? "loaded on ui" : "loaded elsewhere");
		}

		public void drawableLoadFailed() {
			calls.add("failed");
		}
	};

	@Test
	public void loadsOnceThenAnswersFromTheCache() throws Exception {
		StandInServer server = StandInServer.start(0);
		try {
			String url = server.base() + "/api/user/1/photo.json";
			DrawableManager manager = new DrawableManager();
			ImageView view = new ImageView(RuntimeEnvironment.getApplication());
			manager.fetchDrawableOnThread(url, view, listener);
			// Nothing answers during the call itself.
			assertEquals(0, calls.size());
			// Polls for up to 300 rounds of 20 ms, six seconds in all, idling the main looper each
			// round so the answer posted there can run.
			for (int i = 0; i < 300 && calls.isEmpty(); i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals("[loaded on ui]", calls.toString());
			assertNotNull(view.getDrawable());

			server.stop();
			// The server is stopped and nothing is idled, so an answer right after the call can
			// only come synchronously from the cache.
			manager.fetchDrawableOnThread(url, null, listener);
			assertEquals("[loaded on ui, loaded on ui]", calls.toString());

			manager.fetchDrawableOnThread("", null, listener);
			// The empty URL's failure arrives through the main looper, so the looper is idled
			// before the third entry is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("failed", calls.get(2));
		} finally {
			server.stop();
		}
	}
}
