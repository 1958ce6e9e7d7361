/*
 * Checks how MapTheme combines Theme objects built from a small JSON theme that defines two
 * styles, Object and Unit. A MapTheme built from MapTypeInfo entries waits for a theme per map
 * type through addTheme, while insertTheme and removeTheme add and drop themes at a given
 * position.
 */
package com.bradeto.mapapi.data;

import static org.junit.Assert.*;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapThemeTest {

	private static Theme theme(String mapType) throws Exception {
		return Theme.load(new JSONObject("{v:1,mt:'" + mapType + "',mv:1,f:'Standard',s:{Object:{m:'#808080'},Unit:{m:'#0000ff'}}}"));
	}

	@Test
	public void cachedThemeGivesObjectStyleForUnknownNames() throws Exception {
		MapTypeInfo general = new MapTypeInfo();
		general.mapType = "General";
		MapTheme mapTheme = new MapTheme(List.of(general));
		Theme cached = theme("General");
		// MapThemeManager fills a drawing's MapTheme from its cache this way, without a load callback
		assertTrue(mapTheme.addTheme(cached));
		// A style name that no theme defines falls back to the Object style, and the very same
		// instance comes back.
		assertSame(cached.getStyle("Object"), mapTheme.getStyle("NoSuchStyle"));
		assertSame(cached.getStyle("Object"), new MapTheme(new Theme[] {cached}).getDefaultStyle());
	}

	@Test
	public void insertedThemeCanBeRemovedAgain() throws Exception {
		MapTypeInfo general = new MapTypeInfo();
		general.mapType = "General";
		MapTheme mapTheme = new MapTheme(List.of(general));
		Theme extra = theme("Extra");
		mapTheme.insertTheme(extra, 0);
		// Unit can only come from the inserted theme here, because the General theme has not been
		// added yet.
		assertNotNull(mapTheme.getStyle("Unit"));
		mapTheme.removeTheme(extra);
		// only the drawing's own slot is left, so loading it completes the map theme
		assertTrue(mapTheme.addTheme(theme("General")));
	}
}
