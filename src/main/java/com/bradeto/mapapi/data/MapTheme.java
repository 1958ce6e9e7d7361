/*
 * Combines per-map-type themes into one lookup for styles, icons and markers; themes are searched
 * in array order, so earlier themes win. When built from a drawing's map types, it starts with
 * empty slots that addTheme fills as themes arrive through onThemeLoaded. Once every slot is
 * filled, it marks itself loaded, picks its missing style and notifies its listener. Extra themes
 * can be inserted or removed later, and these carry a null map type.
 */
package com.bradeto.mapapi.data;

import android.graphics.Color;

import com.bradeto.mapapi.store.ThemeDataListener;

import java.util.Arrays;
import java.util.List;

public class MapTheme implements ThemeDataListener {
    /**
     * Gray body, darker outline, width 1 and black text; shared by every MapTheme that lacks an
     * "Object" style.
     */
    public static final MStyle DEFAULT_MISSING_STYLE = new MStyle(Color.parseColor("#a0a0a0"),
                                                                  Color.parseColor("#808080"),
                                                                  1.0f,
                                                                  Color.parseColor("#000000"));

    private MapThemeListener mapThemeListener;
    private boolean isLoaded = false;
    /**
     * Runs parallel to activeThemes: it holds a map-type name for each slot a drawing needs, and
     * null for themes added by insertTheme or passed to the array constructor.
     */
    private String[] mapTypes;
    private Theme[] activeThemes;
    /**
     * Stays null until all themes are present, so before then getStyle returns null for an unknown
     * reference.
     */
    private MStyle missingStyle = null;

    public MapTheme(List<MapTypeInfo> mapTypeInfos) {
        int count = mapTypeInfos.size();
        mapTypes = new String[count];
        for (int iType = 0; iType < count; ++iType) {
            mapTypes[iType] = mapTypeInfos.get(iType).mapType;
        }

        activeThemes = new Theme[count];
    }

    public MapTheme(Theme[] themes) {
        activeThemes = themes;
        mapTypes = new String[themes.length];
        isLoaded = true;
        loadMissingStyle();
    }

    /**
     * Uses the "Object" style as the missing style, or the default missing style if no such style
     * is defined.
     */
    private synchronized void loadMissingStyle() {
        // On the first call missingStyle is still null, so getStyle yields null here when no theme
        // defines "Object".
        this.missingStyle = this.getStyle("Object");
        if (this.missingStyle == null) { this.missingStyle = MapTheme.DEFAULT_MISSING_STYLE; }
    }

    public void setMapThemeListener(MapThemeListener mapThemeListener) {
        this.mapThemeListener = mapThemeListener;
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public void setIsLoaded(boolean isLoaded) {
        this.isLoaded = isLoaded;
    }

    public MStyle getDefaultStyle() {
        return this.missingStyle;
    }

    public synchronized MStyle getStyle(String styleRef) {
        // Null slots are themes that have not loaded yet, and they are skipped.
        for (Theme theme: activeThemes) {
            MStyle style = null;
            if (theme != null) {
                style = theme.getStyle(styleRef);

                if (style != null) {
                    return style;
                }
            }
        }

        // if no style is found, return the default missing style
        return this.missingStyle;
    }

    public synchronized MIcon getIcon(String iconRef) {
        for (Theme theme: activeThemes) {
            if (theme != null) {
                MIcon icon = theme.getIcon(iconRef);

                if (icon != null) {
                    return icon;
                }
            }
        }

        // if no icon is found, return null
        return null;
    }

    public synchronized MarkerIcon getMarker(String markerRef) {
        for (Theme theme: activeThemes) {
            if (theme != null) {
                MarkerIcon marker = theme.getMarkerIcon(markerRef);

                if (marker != null) {
                    return marker;
                }
            }
        }

        // if no marker is found, return null
        return null;
    }

    @Override
    public void onThemeLoaded(Theme theme) {
        // addTheme runs before the listener check, so the theme is stored even when no listener is
        // set.
        boolean fullyLoaded = addTheme(theme);

        // if there is no requester, skip the rest, here
        if (mapThemeListener == null) {
            return;
        }

        // pass theme loaded event to any listeners to the map theme
        if (fullyLoaded) {
            // first send the actual full map theme
            mapThemeListener.onMapThemeLoaded(this);
        }
        // Every loaded theme is forwarded, after onMapThemeLoaded when it was the one that
        // completed the set.
        mapThemeListener.onThemeLoaded(theme);
    }

    @Override
    public void onThemeError(int error) {
        if (mapThemeListener != null) {
            mapThemeListener.onThemeError(error);
        }
    }

    public synchronized void insertTheme(Theme theme, int position) {
        // Out-of-range positions append: with 3 themes, position 7 or -1 becomes 3.
        if (position > mapTypes.length || position < 0) {
            position = mapTypes.length;
        }
        int oldLength = mapTypes.length;

        String[] newMapTypes = new String[oldLength + 1];
        Theme[] newThemes = new Theme[oldLength + 1];

        int iSrc = 0;
        // Copies the old entries around the gap; for example, inserting at 1 into [A,B] gives
        // [A,new,B].
        for (int iDest = 0; iDest < (oldLength + 1); ++iDest) {
            if (iDest != position) {
                newMapTypes[iDest] = mapTypes[iSrc];
                newThemes[iDest] = activeThemes[iSrc];

                ++iSrc;
            } else {
                newMapTypes[iDest] = null;
                newThemes[iDest] = theme;
            }
        }

        mapTypes = newMapTypes;
        activeThemes = newThemes;
    }

    public synchronized void removeTheme(Theme theme) {
        int oldLength = mapTypes.length;
        String[] newMapTypes = new String[oldLength + 1];
        Theme[] newThemes = new Theme[oldLength + 1];

        int iDest = 0;
        for (int iSrc = 0; iSrc < oldLength; ++iSrc) {
            // Themes are matched by reference, and every occurrence among the extras is dropped.
            // If the theme also fills a map-type slot, the method returns before the arrays are
            // replaced, so nothing changes.
            if (activeThemes[iSrc] != theme) {
                newMapTypes[iDest] = mapTypes[iSrc];
                newThemes[iDest] = activeThemes[iSrc];

                ++iDest;
            } else if (mapTypes[iSrc] != null) {
                // ignore this theme if it is in one of the map drawing slots
                return;
            }
        }

        // Trims both arrays to the number of entries kept.
        mapTypes = Arrays.copyOf(newMapTypes, iDest);
        activeThemes = Arrays.copyOf(newThemes, iDest);
    }

    synchronized boolean addTheme(Theme theme) {
        boolean fullyLoaded = true;
        int count = mapTypes.length;
        for (int i = 0; i < count; ++i) {
            String mapType = mapTypes[i];
            // The match ignores case and never succeeds against a null map type; one theme fills
            // every slot whose type matches it.
            if (theme.getMapType().equalsIgnoreCase(mapType)) {
                activeThemes[i] = theme;
            }
            // Checked after the assignment, so the slot just filled counts as loaded.
            if (activeThemes[i] == null) {
                fullyLoaded = false;
            }
        }

        // Runs on every call that finds the set complete, so a later matching theme loads the
        // missing style again.
        if (fullyLoaded) {
            this.isLoaded = true;
            loadMissingStyle();
        }

        return fullyLoaded;
    }
}
