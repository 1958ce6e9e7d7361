/*
 * Adds a notice that a whole MapTheme has all its themes, alongside the per-theme events.
 */
package com.bradeto.mapapi.data;

import com.bradeto.mapapi.store.ThemeDataListener;

public interface MapThemeListener extends ThemeDataListener {

    public void onMapThemeLoaded(MapTheme mapTheme);
}
