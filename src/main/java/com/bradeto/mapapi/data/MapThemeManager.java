package com.bradeto.mapapi.data;

import com.bradeto.mapapi.BradetoManager;
import com.bradeto.mapapi.store.DataStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Caches loaded themes by map type for the current family and passes theme events on to its
 * listeners.
 */
public class MapThemeManager implements MapThemeListener {

    public static final String GENERAL_MAP_TYPE = "General";
    public static final String DEFAULT_THEME_FAMILY = "Standard";
    public static final String DEFAULT_MARKER = "RedPin";

    private BradetoManager bradetoManager;
    private String family = DEFAULT_THEME_FAMILY;
    private HashMap<String, Theme> storedThemes = new HashMap<String, Theme>();

    private List<MapThemeListener> themeListeners = new ArrayList<MapThemeListener>();


    public MapThemeManager(BradetoManager bradetoManager) {
        this.bradetoManager = bradetoManager;
    }

    public void addThemeListener(MapThemeListener themeListener) {
        synchronized (this.themeListeners) {
            this.themeListeners.add(themeListener);
        }
    }

    public void removeThemeListener(MapThemeListener themeListener) {
        synchronized (this.themeListeners) {
            this.themeListeners.remove(themeListener);
        }
    }

    public void setFamily(String family) {
        this.family = family;
        // Cached themes belong to the old family, so they are dropped.
        this.storedThemes.clear();
    }

    public String getFamily() {
        return this.family;
    }

    public void loadDrawingTheme(Drawing drawing) {
        // re-configure the current drawing objects to use a new theme set

        // start loading the map themes
        List<MapTypeInfo> mapTypes = drawing.getMapTypes();
        MapTheme mapTheme = new MapTheme(mapTypes);
        mapTheme.setMapThemeListener(this);
        // The MapTheme is attached to the drawing before any theme is added to it.
        drawing.setMapTheme(mapTheme);

        // get each map theme specified by the drawing
        int count = mapTypes.size();
        for (int i = 0; i < count; ++i) {
            // grab the name, version of the theme needed
            MapTypeInfo neededType = mapTypes.get(i);
            String typeName = neededType.mapType;

            // first, check whether this theme has already been loaded
            Theme theme = this.storedThemes.get(typeName);
            if (theme != null) {
                // add the theme to the MapTheme
                boolean fullyLoaded = mapTheme.addTheme(theme);

                // notify the listeners once all themes of the map theme are loaded
                if (fullyLoaded) {
                	// Cached themes trigger no load callback, so the full-load notice is sent
                	// here.
                	this.onMapThemeLoaded(mapTheme);

                }
            } else {
                // theme does not yet exist, need to download the theme data
                DataStore dataStore = this.bradetoManager.getDataStore();
                // The MapTheme is the load callback; it fills its slot and forwards the event to
                // this manager.
                dataStore.loadTheme(this.family, typeName, neededType.version, mapTheme);
            }
        }
    }

    public Theme getTheme(String typeName) {
        return this.storedThemes.get(typeName);
    }

    public void preloadTheme(String typeName, int minimumVersion) {
        DataStore dataStore = this.bradetoManager.getDataStore();
        // Loads the current family with the given minimum version; the result is cached by onThemeLoaded.
        dataStore.loadTheme(this.family, typeName, minimumVersion, MapThemeManager.this);
    }

    /**
     * Listeners run over a copy of the list, so a listener may add or remove listeners during
     * the callback.
     */
    private List<MapThemeListener> listenersCopy() {
        synchronized(this.themeListeners) {
            return new ArrayList<MapThemeListener>(this.themeListeners);
        }
    }

    @Override
    public void onThemeLoaded(Theme theme) {
        // add theme to the list of stored Themes
        this.storedThemes.put(theme.getMapType(), theme);

        for (MapThemeListener themeListener : listenersCopy()) {
            themeListener.onThemeLoaded(theme);
        }
    }

    @Override
    public void onThemeError(int error) {
        for (MapThemeListener themeListener : listenersCopy()) {
            themeListener.onThemeError(error);
        }
    }

    @Override
    public void onMapThemeLoaded(MapTheme mapTheme) {
        // The map is redrawn before listeners are told.
        this.bradetoManager.redrawMap();

        for (MapThemeListener themeListener : listenersCopy()) {
            themeListener.onMapThemeLoaded(mapTheme);
        }
    }
}
