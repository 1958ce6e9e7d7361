/*
 * Caches rendered map tiles and renders them one at a time on a background thread. getMapTile
 * looks tiles up by key and creates one if needed, allocating up to maxTileCount and then
 * recycling the unlocked tile with the oldest draw cycle. requestTile passes a single tile to the
 * thread, which renders it into a spare bitmap, swaps that bitmap into the tile, unlocks it and
 * asks the manager to redraw. maxTileCount starts at 0, and while it is 0 getMapTile can only
 * return null, so setMaxTileCount must be called first. The tile hash and list share the tileList
 * lock, and the thread handoff uses this object's monitor.
 */
package com.bradeto.mapapi.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.bradeto.mapapi.BradetoManager;
import com.bradeto.mapapi.data.Drawing;
import com.bradeto.mapapi.data.DrawingLevel;
import com.bradeto.mapapi.data.MapData;
import com.bradeto.mapapi.data.MapTheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TileManager implements Runnable {
    private BradetoManager bradetoManager;
    private int maxTileCount;

    /**
     * redrawReady is true only while the thread is waiting. runAgain records a wake request that
     * arrived while it was busy, so the loop skips its next wait instead of missing that request.
     */
    private boolean redrawReady = false;
    private boolean runAgain = false;
    private int backgroundColor = Color.WHITE;
    
    /**
     * A spare bitmap and canvas that are swapped with each rendered tile's own, so rendering never
     * allocates a new bitmap.
     */
    private Bitmap workingImage;
    private Canvas workingCanvas;

    boolean running = false;
    private Thread renderThread;

    /**
     * The hash holds only tiles reachable by key, while tileList holds every allocated tile,
     * including ones dropped from the hash by a reset.
     */
    private HashMap<Object,MapTile> tileHash;

    private List<MapTile> tileList;
    private MapTile nextTile;

    private MapData mapData;


    public TileManager( BradetoManager manager ) {
        this.bradetoManager = manager;
        this.tileHash = new HashMap<Object,MapTile>();
        this.tileList = new ArrayList<MapTile>();

        renderThread = null;
        workingImage = MapTile.getTileImage();
        workingCanvas = new Canvas(workingImage);
    }

    public void setMapData( MapData data ) {
        this.mapData = data;
    }

    public void clear() {
        stop();
        synchronized (tileList) {
            tileHash.clear();
            tileList.clear();
        }
    }

    /**
     * Cancels and unlocks any pending tile, unmaps all keys so later lookups reinitialise tiles,
     * and sets each tile's cycle to MIN_VALUE so it is first in line for recycling.
     */
    public void resetAllTiles() {
        requestTile( null );
        synchronized( tileList ) {
            tileHash.clear();
            for( MapTile tile : tileList ) {
                tile.setValid(false);
                tile.lastDrawCycle = Integer.MIN_VALUE;
            }
        }
    }

    public void notifyNewMapView() {
        synchronized( tileList ) {
            for( int i = 0, count = tileList.size(); i < count; i++ ) {
                tileList.get(i).lastDrawCycle = Integer.MIN_VALUE;
            }
        }
    }

    public boolean isRunning() { return running; }

    /**
     * If the thread is waiting it is woken to see running == false; otherwise runAgain makes it
     * skip its wait. The join happens outside the monitor, because the thread needs that monitor
     * to leave its loop.
     */
    public void stop() {
        synchronized (this) {
            if (running) {
                running = false;
                if( redrawReady )
                    notifyAll();
                else
                    runAgain = true;
            }
        }
        if( renderThread != null ) {
            try {
                renderThread.join();
            } catch (Exception e) {
            }
        }
    }


    public void run() {

        while (running) {

            MapTile localTile = null;

            synchronized( this ) {
                // Waits only when no tile is pending and no run was requested.
                if( nextTile == null && !runAgain ) {
                    redrawReady = true;
                    try {
                        wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if( nextTile != null ) {
                    localTile = nextTile;
                    nextTile = null;
                }
                runAgain = false;
                redrawReady = false;
            }

            if( running ) {

                // Geometry is synced on every pass, even when no tile was handed over.
                mapData.synchGeomData();

                if (localTile != null) {
                    renderTile(localTile);
                    // Unlocking after the render makes the tile eligible for recycling again.
                    localTile.setLocked(false);
                    bradetoManager.redrawMap();
                }
            }
        }
    }

    /**
     * Starts the thread on the first call and again after stop, then wakes it or flags another
     * pass.
     */
    public synchronized void redrawTiles() {
        if( !running ) {
            running = true;
            renderThread = new Thread( this );
            renderThread.start();
        }
        if( redrawReady )
            notifyAll();
        else
            runAgain = true;
    }

    public void invalidateRegion( int lid, RectF region ) {
        boolean changed = false;
        synchronized( tileList ) {
            for( MapTile tile : tileList ) {
                // Only valid tiles on level lid that overlap the region are invalidated, and a
                // redraw is requested only if at least one changed.
                if( tile.isValid() && tile.getLevel().getLevelId() == lid ) {
                    if( RectF.intersects( region, tile.getMapSpaceBounds() ) ) {
                        tile.setValid( false );
                        changed = true;
                    }
                }
            }
        }
        if( changed )
            bradetoManager.redrawMap();
    }

    void setBackgoundColor( int backgroundColor ) {
        this.backgroundColor = backgroundColor;
    }

    void setMaxTileCount(int count) {
        this.maxTileCount = count;
    }

    /**
     * Only one tile can be pending. A new request replaces and unlocks the previous one, and
     * locking keeps the pending tile from being recycled by getOldestTile.
     */
    synchronized void requestTile(MapTile tile ) {
        if( tile != null )
            tile.setLocked(true);
        if( nextTile != null )
            nextTile.setLocked(false);
        nextTile = tile;
        redrawTiles();
    }

    MapTile getMapTile( DrawingLevel level, int tileX, int tileY, float zoomScale, MapViewRegion.MapToTileData xform, int drawCycle, boolean createIfNecessary ) {

        synchronized (tileList) {

            Object key = MapTile.getTileKey(level,zoomScale,tileX,tileY,xform);
            MapTile tile = tileHash.get(key);
            // Returns null when no tile is cached and none can be allocated or recycled.
            if( tile == null && createIfNecessary ) {
                tile = getNewTile(level, tileX, tileY, zoomScale, xform, drawCycle);
                if( tile != null ) {
                    tile.setKey( key );
                    tileHash.put( key, tile );
                }
            }

            return tile;
        }
    }

    /**
     * Keeps relative order while lowering every tile's cycle, so 100 shifted by 60 becomes 40.
     */
    void shiftBackAllDrawCycles( int amount ) {
        synchronized( tileList ) {
            for( MapTile tile : tileList ) {
                tile.lastDrawCycle -= amount;
            }
        }
    }

    /**
     * Fills a new tile with scaled images of old-zoom tiles. A tile is 400 px, so at zoom 2 tile
     * (3,1) covers x 600..800 and y 200..400 in unscaled space. The canvas is scaled and
     * translated so that rectangle fills the tile, and each overlapping old tile is drawn into its
     * own rectangle in the same space.
     */
    void copyTileFromOldZoom( MapTile newTile, List<MapTile> oldTraceTiles ) {

        float xformScale = 1 / newTile.getZoomScale();
        float newXformWidth = 400.0F * xformScale;
        float newBaseX = newTile.getTileX() * newXformWidth;
        float newBaseY = newTile.getTileY() * newXformWidth;
        RectF letTileXformed = new RectF( newBaseX, newBaseY, newBaseX + newXformWidth, newBaseY + newXformWidth );
        RectF oldTileXformed = new RectF();

        Canvas newCanvas = newTile.getCanvas();
        // Areas no old tile covers are left white.
        newCanvas.drawColor( 0xFFFFFFFF );
        newCanvas.save();
        newCanvas.scale( 1 / xformScale, 1 / xformScale );
        newCanvas.translate( - letTileXformed.left, - letTileXformed.top );

        for( MapTile oldTile : oldTraceTiles ) {
            float oldXformWidth = 400.0F / oldTile.getZoomScale();
            float oldBaseX = oldTile.getTileX() * oldXformWidth;
            float oldBaseY = oldTile.getTileY() * oldXformWidth;
            oldTileXformed.set( oldBaseX, oldBaseY, oldBaseX + oldXformWidth, oldBaseY + oldXformWidth );
            if( RectF.intersects(letTileXformed,oldTileXformed) ) {
                Bitmap oldTileImage = oldTile.getImage();
                newCanvas.drawBitmap(oldTileImage, null, oldTileXformed, null);
            }
        }

        newCanvas.restore();

        // Marked drawn so the stretched image can be shown, but left invalid.
        newTile.setValid( false );
        newTile.setDrawn( true );
    }

    private void renderTile( MapTile tile ) {

        DrawingLevel level = tile.getLevel();
        Drawing drawing = level.getDrawing();
        MapTheme theme = drawing.getMapTheme();
        // If the theme or geometry is not loaded, the tile is left untouched.
        if( theme != null && theme.isLoaded() && level.geometryLoaded() ) {

            float zoomScale = tile.getZoomScale();
            float levelRotation = tile.getBiasAngleDeg();
            Matrix zoomMatrix = tile.getMapToTileBaseTransform();
            RectF region = tile.getMapSpaceBounds();

            workingCanvas.drawColor( backgroundColor );

            workingCanvas.save();
            // Transform order is map to base transform, then zoom scale, then a shift by the
            // tile's 400 px origin; at zoom 1, tile (2,0) shows pixels 800..1200.
            workingCanvas.translate( -tile.getTileX()*400, -tile.getTileY()*400);
            workingCanvas.scale(zoomScale,zoomScale);
            if( zoomMatrix != null )
                workingCanvas.concat( zoomMatrix );
            level.renderLevel( workingCanvas, region, zoomScale, levelRotation, theme);
            workingCanvas.restore();

            // out with the old
            Canvas oldCanvas = tile.getCanvas();
            Bitmap oldImage = tile.getImage();

            // in with the new
            tile.updateImage( workingImage, workingCanvas );
            workingImage = oldImage;
            workingCanvas = oldCanvas;

            tile.setValid( true );
            tile.setDrawn( true );
        }
    }


    /**
     * Called only from getMapTile, with the tileList lock held. A new tile joins the pool only if
     * it got a canvas. Otherwise the oldest unlocked tile is recycled, unless its cycle is at or
     * beyond drawCycle; in that case null is returned.
     */
    private MapTile getNewTile( DrawingLevel level, int toTileX, int toTileY, float zoomScale, MapViewRegion.MapToTileData xform, int drawCycle ) {
        MapTile newTile = null;
        int tileCount = tileList.size();
        if( tileCount < maxTileCount ) {
            newTile = new MapTile();
            if( newTile.getCanvas() != null )
                tileList.add( newTile );
            else
                newTile = null;
        }
        if( newTile == null ) {
            newTile = getOldestTile();
            if (newTile == null || newTile.lastDrawCycle >= drawCycle )
                return null;
            tileHash.remove( newTile.getKey() );
        }

        newTile.init( level, zoomScale, toTileX, toTileY, xform );
        return newTile;
    }

    /**
     * Ties go to the earliest tile in the list because the comparison is strict, and a tile whose
     * cycle is MAX_VALUE is never chosen.
     */
    private MapTile getOldestTile() {
        int oldestCycle = Integer.MAX_VALUE;
        MapTile oldestTile = null;
        for( MapTile tile : tileList ) {
            if( !tile.getIsLocked() && tile.lastDrawCycle < oldestCycle ) {
                oldestTile = tile;
                oldestCycle = oldestTile.lastDrawCycle;
            }
        }
        return oldestTile;
    }

}
