/*
 * Checks that map data fetched once is kept in a persistent store, and that concurrent first
 * requests share one session. Venue logs every server answer as a method, endpoint and status
 * string in venue.api.answers. The tests compare slices of that log taken before and after another
 * manager opens the same community.
 */
package com.bradeto.mapapi.store;

import static org.junit.Assert.*;

import com.bradeto.mapapi.BradetoManager;
import com.bradeto.mapapi.Venue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
	private Venue venue;

	@Before
	public void start() throws Exception {
		venue = new Venue();
	}

	@After
	public void stop() {
		venue.stop();
	}

	private List<String> answersSince(int mark) {
		// subList is only a view of the live log, so it is copied while the log is still
		// unchanged.
		return new ArrayList<String>(venue.api.answers.subList(mark, venue.api.answers.size()));
	}

	@Test
	public void secondOpenIsServedFromThePersistentStore() throws Exception {
		venue.open();
		List<String> first = answersSince(0);
		assertTrue(first.toString(), first.containsAll(List.of("POST msession 200", "GET communitymap 200",
				"GET drawingentities 200", "GET levelgeometry 200")));

		// a new manager has an empty memory cache but the same persistent store
		int mark = venue.api.answers.size();
		BradetoManager again = Venue.manager("test-key");
		// A second manager with the same key opens Venue.CID again, and the open must return 0.
		assertEquals(0, Venue.open(again, Venue.CID));
		assertEquals("Grange Mall", again.getMapData().getCommunity().getName());
		List<String> second = answersSince(mark);
		// latest-version data is revalidated (304), exact-version level geometry is not asked for at all
		assertTrue(second.toString(), second.containsAll(List.of("GET communitymap 304", "GET drawingentities 304")));
		assertFalse(second.toString(), second.toString().contains("levelgeometry"));
	}

	@Test
	public void parallelFirstRequestsShareOneSession() throws Exception {
		BradetoManager m = Venue.manager("test-key");
		// The theme preload starts before the community open, so both first requests begin with no
		// session, yet only one POST msession may appear in the log.
		m.getMapThemeManager().preloadTheme("General", 1);
		assertEquals(0, Venue.open(m, Venue.CID));
		Venue.await(() -> m.getMapThemeManager().getTheme("General") != null);
		assertEquals(1, Collections.frequency(venue.api.answers, "POST msession 200"));
	}
}
