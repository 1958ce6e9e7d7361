/*
 * Holds one level of a drawing: its id, z-order, name and main flag parsed from JSON, its base
 * geometries, and runtime geometry and marker overlays. Lookup maps index geometries by id and by
 * address key; initGeometry fills them for base shapes, and addGeometryOverlay and its removals
 * keep overlays in the id map too. Overlay lists stay sorted by ascending zIndex, so renderLevel
 * draws them in that order over the base shapes and geometryHitCheck scans from the end to hit the
 * topmost first. unloadLevelGeometry resets the geometry state, so geometryLoaded reports false
 * until setGeometry supplies a new list.
 */
package com.bradeto.mapapi.data;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DrawingLevel {
    /**
     * Id lookup for base geometries registered by initGeometry and for geometry overlays, so
     * getGeometry finds either kind.
     */
    private Map<Integer, Geometry>  geomMap              = Collections.synchronizedMap(new HashMap<Integer, Geometry>());
    private Map<String, Geometry>   addressMap           = Collections.synchronizedMap(new HashMap<String, Geometry>());
    /**
     * Null means geometry is not loaded; geometryLoaded, geometryHitCheck and renderLevel depend
     * on this.
     */
    private List<Geometry>          geometryList         = null;
    /**
     * Kept sorted by ascending zIndex by addGeometryOverlay.
     */
    private List<GeometryOverlay>   geomOverlayList      = new ArrayList<GeometryOverlay>();
    private List<MarkerOverlay>     markerOverlayList    = new ArrayList<MarkerOverlay>();

    private int                     levelId;
    private int                     zlevel;
    private String                  name;
    private boolean                 isMain;
    private Drawing                 drawing;

    public Map<Integer, Geometry> getGeomMap() {
        return geomMap;
    }

    public Map<String, Geometry> getAddressMap() {
        return addressMap;
    }

    @Override
    public String toString() {
        return getName();
    }

    public int getLevelId() {
        return levelId;
    }

    public int getZlevel() {
        return this.zlevel;
    }

    public boolean getIsMain() {
        return this.isMain;
    }

    public String getName() {
        return this.name;
    }

    public Drawing getDrawing() {
        return drawing;
    }

    /**
     * Reads id, z and nm as required keys and r as an optional main flag defaulting to false. The
     * g array, when present, fills the geometry list in array order; without it the level stays
     * unloaded. A missing required key or a malformed entry throws.
     */
    public static DrawingLevel load(JSONObject levelJSON) throws Exception {
        DrawingLevel level = new DrawingLevel();
        level.levelId = levelJSON.getInt("id");
        level.zlevel = levelJSON.getInt("z");
        level.name = levelJSON.getString("nm");
        level.isMain = levelJSON.optBoolean("r", false);
        if (levelJSON.has("g")) {
            level.geometryList = new ArrayList<Geometry>();
            JSONArray geomArray = levelJSON.getJSONArray("g");
            int cnt = geomArray.length();
            for (int i = 0; i < cnt; i++) {
                JSONObject geomJSON = geomArray.getJSONObject(i);
                Geometry geometry = Geometry.load(geomJSON);
                level.geometryList.add(geometry);
            }
        }
        return level;
    }

    public boolean geometryLoaded() {
        return geometryList != null;
    }

    public List<Geometry> getGeometries() {
        return geometryList;
    }

    public List<GeometryOverlay> getGeometryOverlays() {
        return geomOverlayList;
    }

    public List<MarkerOverlay> getMarkerOverlays() {
        return markerOverlayList;
    }

    void setDrawing(Drawing drawing) {
        this.drawing = drawing;
    }

    void setGeometry(List<Geometry> geomList) {
        geometryList = geomList;
    }

    Geometry getGeometry(int geomId) {
        return geomMap.get(geomId);
    }

    Geometry getGeometryByAddress(String addressKey) {
        return addressMap.get(addressKey);
    }

    /**
     * Dispatches on the reference kind: id references use the id map, address references use the
     * address map, and any other kind yields null.
     */
    Geometry getGeometryByGeomRef(GeomReference geomRef) {
        return (geomRef instanceof IdGeomReference) ? getGeometry(((IdGeomReference)geomRef).getGeomId())
                : (geomRef instanceof AddressGeomReference) ? getGeometryByAddress(((AddressGeomReference)geomRef)
                        .getAddressKey()) : null;
    }

    /**
     * Inserts before the first overlay with a strictly greater zIndex, so equal values keep
     * insertion order; e.g. adding z=2 to [1,2,3] places it after the existing 2, giving
     * [1,2,2,3]. Appends when none is greater or the list is empty.
     */
    synchronized void addGeometryOverlay(GeometryOverlay geometryOverlay) {
        int count = geomOverlayList.size();
        GeometryOverlay go;
        for (int i = 0; i < count; i++) {
            go = geomOverlayList.get(i);
            if (go.getZIndex() > geometryOverlay.getZIndex()) {
                geomOverlayList.add(i, geometryOverlay);
                geomMap.put(geometryOverlay.getId(), geometryOverlay);
                return;
            }
        }
        geomOverlayList.add(geometryOverlay);
        geomMap.put(geometryOverlay.getId(), geometryOverlay);
    }

    synchronized boolean removeGeometryOverlay(GeometryOverlay geometryOverlay) {
        boolean removed = geomOverlayList.remove(geometryOverlay);
        if (removed) {
            geomMap.remove(geometryOverlay.getId());
        }
        return removed;
    }

    /**
     * Only the entries appended to removedAnnotations during this call, from startLength up to the
     * new size, are treated as removed overlays and dropped from the id map; entries the caller
     * passed in earlier are left alone.
     */
    synchronized void removeGeomOverlaysByName(String name, List<Annotation> removedAnnotations) {
        int startLength = removedAnnotations.size();
        DataGlobals.removeFromAnnotationList(geomOverlayList, name, removedAnnotations);
        int endLength = removedAnnotations.size();
        for (int i = startLength; i < endLength; i++) {
            GeometryOverlay go = (GeometryOverlay)removedAnnotations.get(i);
            geomMap.remove(go.getId());
        }
    }

    /**
     * Same zIndex-ordered insertion as addGeometryOverlay, but markers are not entered in the id
     * map.
     */
    synchronized void addMarkerOverlay(MarkerOverlay markerOverlay) {
        int count = markerOverlayList.size();
        MarkerOverlay mo;
        for (int i = 0; i < count; i++) {
            mo = markerOverlayList.get(i);
            if (mo.getZIndex() > markerOverlay.getZIndex()) {
                markerOverlayList.add(i, markerOverlay);
                return;
            }
        }
        markerOverlayList.add(markerOverlay);
    }

    synchronized boolean removeMarkerOverlay(MarkerOverlay markerOverlay) {
        boolean removed = markerOverlayList.remove(markerOverlay);
        return removed;
    }

    synchronized boolean removeMarkerOverlaysByName(String name, List<Annotation> removedAnnotations) {
        return DataGlobals.removeFromAnnotationList(markerOverlayList, name, removedAnnotations);
    }

    synchronized void unloadLevelMarkers() {
        markerOverlayList.clear();
    }

    /**
     * Clears both lookup maps and the overlay list and nulls the base list, so geometryLoaded
     * returns false afterward; marker overlays are kept.
     */
    synchronized void unloadLevelGeometry() {
        geomMap.clear();
        addressMap.clear();
        geomOverlayList.clear();
        geometryList = null;
    }

    /**
     * Registers a base geometry for id lookup and, if it has an address, for address lookup; a
     * later geometry with the same id or key replaces the earlier entry.
     */
    void initGeometry(Geometry geom) {
        geomMap.put(geom.getId(), geom);
        GeometryAddress ga = geom.getGeometryAddress();
        if (ga != null) {
            addressMap.put(ga.getLookupKey(), geom);
        }
    }

    /**
     * Returns info for the first geometry containing the map point, or null. Overlays are checked
     * first from highest zIndex down, then base geometries from last to first, the reverse of draw
     * order, so the visually top shape wins. With onlyClickable set, non-clickable geometries are
     * skipped.
     */
    public synchronized MapObjectInfo geometryHitCheck(float mapX, float mapY, boolean onlyClickable) {
        MapObjectInfo info = null;
        if (geometryLoaded()) {
            Geometry geometry;
            List<? extends Geometry> geomList = getGeometryOverlays();
            if (geomList != null) {
                int count = geomList.size();
                for (int i = count - 1; i >= 0; i--) {
                    geometry = geomList.get(i);
                    if (!onlyClickable || geometry.isClickable()) {
                        if (geometry.hitCheck(mapX, mapY)) {
                            info = getMapObjectInfo(geometry);
                            break;
                        }
                    }
                }
            }
            if (info == null) {
                geomList = getGeometries();
                int count = geomList.size();
                for (int i = (count - 1); i >= 0; i--) {
                    geometry = geomList.get(i);
                    if (!onlyClickable || geometry.isClickable()) {
                        if (geometry.hitCheck(mapX, mapY)) {
                            info = getMapObjectInfo(geometry);
                            break;
                        }
                    }
                }
            }
        }
        return info;
    }

    private MapObjectInfo getMapObjectInfo(Geometry geometry) {
        MapObjectInfo moi = new MapObjectInfo();
        moi.loadGeometry(geometry, this, true, 0);
        return moi;
    }

    /** ***** Geometry Draw Calls *********** */

    public void renderLevel(Canvas workingCanvas, RectF tileBounds, float zoomScale, float biasAngleDeg,
            MapTheme mapTheme) {
        // Iterates geometryList without a null check, so this is only valid while geometry is
        // loaded. In every pass, shapes with no bounds or outside tileBounds are skipped.
        RectF geomBounds;
        // Base geometry shapes are drawn first, then the GeometryOverlay
        // shapes (kept sorted by zIndex) on top of them.
        for (Geometry geometry : geometryList) {
            geomBounds = geometry.getBounds();
            if (geomBounds != null && RectF.intersects(tileBounds, geometry.getBounds()))
                geometry.renderShape(workingCanvas, zoomScale, mapTheme);
        }

        for (Geometry geometry : geomOverlayList) {
            geomBounds = geometry.getBounds();
            if (geomBounds != null && RectF.intersects(tileBounds, geometry.getBounds()))
                geometry.renderShape(workingCanvas, zoomScale, mapTheme);
        }

        /** Label Rendering is last (on top) of the geometry shapes * */
        for (Geometry geometry : geometryList) {
            geomBounds = geometry.getBounds();
            if (geomBounds != null && RectF.intersects(tileBounds, geometry.getBounds()))
                geometry.renderLabel(workingCanvas, zoomScale, biasAngleDeg, mapTheme);
        }

        for (Geometry geometry : geomOverlayList) {
            geomBounds = geometry.getBounds();
            if (geomBounds != null && RectF.intersects(tileBounds, geometry.getBounds()))
                geometry.renderLabel(workingCanvas, zoomScale, biasAngleDeg, mapTheme);
        }
    }
}
