/*
 * Draws the map onto a SurfaceView's holder from its own RenderThread. Each frame, draw advances
 * any AnimationOp and syncs the map and view data. It then draws the TileManager tiles covering
 * the view, requesting at most one missing tile per frame, and draws marker images on top. Other
 * threads only set fields and wake the render thread: redrawMap and setAnimationOp request frames,
 * and surfaceClicked queues a click that the thread turns into a MapClickedListener call. The
 * thread is begun with start and ended with stop.
 */
package com.bradeto.mapapi.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.SurfaceHolder;

import com.bradeto.mapapi.BradetoManager;
import com.bradeto.mapapi.data.Drawing;
import com.bradeto.mapapi.data.DrawingLevel;
import com.bradeto.mapapi.data.MStyle;
import com.bradeto.mapapi.data.MapData;
import com.bradeto.mapapi.data.MapObjectInfo;
import com.bradeto.mapapi.data.MapTheme;
import com.bradeto.mapapi.data.MapThemeManager;
import com.bradeto.mapapi.data.MarkerOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * A MapRenderer handles the buisiness logic of rendering the graphics onto the surface.
 * The actually rendering into bitmaps is done via the TileManager to build up all the layers.
 * 
 */
class MapRenderer {
	/**
	 * Scales the tile cache size set in viewSurfaceChanged.
	 */
	static float TILE_MULTIPLIER = 5.0f;
	
	public static final String BACKGROUND_STYLE = "Map Background";
	public static final int DEFAULT_BACKGROUND_COLOR = Color.WHITE;
	
	private RenderThread renderThread;
	private SurfaceHolder holder;
	
	private BradetoManager bradetoManager;
	private MapData mapData;
	private MapViewRegion viewRegion;
	private TileManager tileManager;

	public MapRenderer(BradetoManager bradetoManager, BradetoMapView mapView) {
		holder = mapView.getHolder();
		this.bradetoManager = bradetoManager;
		this.mapData = bradetoManager.getMapData();
		this.viewRegion = bradetoManager.getViewRegion();
		this.tileManager = bradetoManager.getTileManager();
	}
	
	public void viewSurfaceChanged(int width, int height) {
		// Integer division rounds down before the +1, so a 1080x1920 surface gives 5 * (2+1) *
		// (4+1) = 75 tiles.
		int maxTileCount = (int) (TILE_MULTIPLIER * (width / 400 + 1) * (height / 400 + 1));
		tileManager.setMaxTileCount(maxTileCount);
		redrawMap();
	}

	
	public void setAnimationOp(AnimationOp animationOp) {
		// The op is ignored while no render thread exists, since only that thread's draw calls run
		// it.
		if (renderThread != null) {
			animationOp.setMapRenderer(this);
			this.animationOp = animationOp;
			renderThread.wakeUp();
		}
	}
	
	public void setMapClickedListener(MapClickedListener listener) {
		mapClickedListener = listener;
	}
	
	public void redrawMap() {
		if (renderThread != null) {
			renderThread.wakeUp();
		}
	}
	
	public void surfaceClicked(float x, float y) {
		// The click is only recorded here; the render thread copies it after its next wait and
		// runs hitCheck before drawing.
		hitPixelX = x;
		hitPixelY = y;
		doHitCheck = true;
		redrawMap();
	}
	
	protected void draw(Canvas canvas) {
		// Read once into a local because setAnimationOp may replace the field from another thread
		// during the frame.
		AnimationOp localAnimationOp = animationOp;
		if (localAnimationOp != null) {
			localAnimationOp.execute(this);
			if (localAnimationOp.isCompleted()) {
				animationOp = null;
			}
		}
		
		mapData.synchLevelData();
		mapData.synchMarkerData();
		viewRegion.synchView();
		
		// Sampled after the animation step, so flags the step just set apply to this frame.
		boolean localDoDynamicTileCopy = doDynamicTileCopy;
		boolean localDoDynamicSave = doDynamicSave;
		int thisDrawCycle = lastDrawCycle + 1;
		// check for overflow
		if (thisDrawCycle == Integer.MAX_VALUE) {
			// When the counter would reach Integer.MAX_VALUE it restarts at 0, and TileManager is
			// told to shift every stored cycle back by that amount.
			thisDrawCycle = 0; // something that won't conflict with lastDrawCycle
			tileManager.shiftBackAllDrawCycles(Integer.MAX_VALUE);
		}
		
		// Fills tileRange and both matrices between tile pixels and screen pixels; a true result
		// means a dynamic zoom transform applies this frame.
		doDynamicTransform = viewRegion.getRenderInfo(tileRange, tilePixelToPixelMatrix, pixelToTilePixelMatrix, 400);
		if (doDynamicTransform) {
			// only perform a save and then restore if a transformation is needed.
			canvas.save();
			canvas.concat(tilePixelToPixelMatrix);
		}
		if (localDoDynamicSave) {
			// A saving frame starts a fresh list of the tiles it draws, which a later copy frame
			// uses.
			oldTiles.clear();
		}
		
		canvas.drawColor(backgroundColor);
		DrawingLevel level = mapData.getCurrentLevel();
		if (level != null) {
			Drawing drawing = level.getDrawing(); 
			MapTheme mapTheme = drawing.getMapTheme();
			if (mapTheme == null) {
				MapThemeManager themeManager = bradetoManager.getMapThemeManager();
				// Until the drawing has a theme, only the background colour is drawn.
				themeManager.loadDrawingTheme(drawing);
			} else {
				if (mapTheme.isLoaded()) {
					loadBackgroundColor(canvas, mapTheme);
					float tileScale = viewRegion.getStaticZoomScale();
					MapTile tileToRender = null;

					float tileSpaceViewX = viewRegion.getTileSpaceViewX();
					float tileSpaceViewY = viewRegion.getTileSpaceViewY();
					MapViewRegion.MapToTileData mapToTileData = viewRegion.getMapToTileData();
					boolean createNew = !localDoDynamicSave;
					// tileRange holds start column, start row, end column and end row, and both
					// ends are exclusive.
					for (int i = tileRange[0]; i < tileRange[2]; i++) {
						for (int j = tileRange[1]; j < tileRange[3]; j++) {
							// createNew starts true unless this is a saving frame. Once an invalid
							// tile is found, createNew takes the copy flag for the rest of the
							// frame.
							MapTile tile = tileManager.getMapTile(level, i, j, tileScale, mapToTileData, lastDrawCycle, createNew);
							if (tile != null) {
								// In a copy frame, an invalid tile is filled from the saved
								// old-zoom tiles and stamped with the previous cycle, so the check
								// below shows it.
								if (localDoDynamicTileCopy && !tile.isValid()) {
									tileManager.copyTileFromOldZoom(tile, oldTiles);
									tile.lastDrawCycle = lastDrawCycle;
								}
								// An invalid tile is still shown when it is drawn and was shown in
								// the previous cycle.
								if (tile.isValid() || (tile.isDrawn() && tile.lastDrawCycle == lastDrawCycle)) {
									drawTile(canvas, tile, tileSpaceViewX, tileSpaceViewY);
									if (localDoDynamicSave) {
										oldTiles.add(tile);
									}
								}
								// Stamps the tile with this frame so the next frame can tell it
								// was on screen.
								tile.lastDrawCycle = thisDrawCycle;
								if (tileToRender == null) {
									// Only the first invalid tile in loop order is queued, so
									// tiles are requested one per frame.
									if (!tile.isValid()) {
										tileToRender = tile;
										createNew = localDoDynamicTileCopy;
									}
								}
							}
						}
					}
					
					if (doDynamicTransform) {
						// Markers are drawn after restore, in screen pixels, so their images are
						// not scaled by a dynamic zoom; only their positions go through the
						// matrix.
						canvas.restore();
					}
					
					// get all markers (return existing anchored image if rendered already)
					List<MarkerOverlay> mos = level.getMarkerOverlays();
					for (MarkerOverlay mo : mos) {
						AnchoredDrawable anchoredDrawable = mo.getDrawable();
						if (anchoredDrawable == null) {
							// Drawables are created and loaded on first draw with the current
							// theme.
							anchoredDrawable = mo.loadDrawable(mapTheme);
						}
						if (anchoredDrawable != null) {
							if (!anchoredDrawable.isLoaded()) {
								anchoredDrawable.loadImage(bradetoManager, mapTheme);
							}
							float[] xy = mo.getMarkerXY(level);
							if (xy != null) {
								viewRegion.mapToTileXY(pixPoints, xy);
								if (doDynamicTransform) {
									tilePixelToPixelMatrix.mapPoints(pixPoints);
								}
								anchoredDrawable.draw(canvas, pixPoints[0], pixPoints[1]);
							}
						}
					}
					
					// A copy lasts one frame: the flag and the saved tiles are cleared after use.
					if (localDoDynamicTileCopy) {
						doDynamicTileCopy = false;
						oldTiles.clear();
					}
					if (tileToRender != null) {
						tileManager.requestTile(tileToRender);
					}
					// The cycle advances only on frames where a loaded theme was drawn.
					lastDrawCycle = thisDrawCycle;
				}
			}
		}
	}
	
	void doDynamicTileCopy(boolean doDynamicTileCopy) {
		this.doDynamicTileCopy = doDynamicTileCopy;
	}
	
	void doDynamicSave(boolean doDynamicSave) {
		this.doDynamicSave = doDynamicSave;
	}
	
	
	/**
	 * stop sets renderThread to null, so a start after stop creates a fresh thread.
	 */
	void start() {
		if (renderThread == null) {
			renderThread = new RenderThread();
		}
		renderThread.setRunning(true);
		renderThread.start();
	}
	
	void stop() {
	    boolean retry = true;
        // Clearing running before waking lets the thread leave its loop; the join is retried until
        // it returns without interruption.
        renderThread.setRunning(false);
        while (retry) {
            try {
            	renderThread.wakeUp();
                renderThread.join();
                retry = false;
            } catch (InterruptedException e) {
                // we will try it again and again...
            }
        }
        renderThread = null;
	}
	
	/**
	 * Converts map coordinates to tile pixels, then applies the dynamic zoom matrix when one is
	 * active, giving screen pixels.
	 */
	final void mapToPixel(float[] pixelXY, float[] mapXY) {
		viewRegion.mapToTileXY(pixelXY, mapXY);
		if (doDynamicTransform) {
			tilePixelToPixelMatrix.mapPoints(pixelXY);
		}
	}

	final void pixelToMap(float[] mapXY, float[] pixelXY) {
		// The inverse of mapToPixel; the input and output may be the same array.
		mapXY[0] = pixelXY[0];
		mapXY[1] = pixelXY[1];
		if (doDynamicTransform) {
			pixelToTilePixelMatrix.mapPoints(mapXY);
		}
		viewRegion.tileToMapXY(mapXY, mapXY);
	}
	
	private void loadBackgroundColor(Canvas canvas, MapTheme mapTheme) {
		MStyle style = mapTheme.getStyle(BACKGROUND_STYLE);
		int newBackgroundColor;
		if (style == null || style.getBodyPaint() == null) {
			newBackgroundColor = DEFAULT_BACKGROUND_COLOR;
		} else {
			newBackgroundColor = style.getBodyPaint().getColor();
		}
		// Only a changed colour is pushed to TileManager and repainted.
		if (newBackgroundColor != backgroundColor) {
			backgroundColor = newBackgroundColor;
			tileManager.setBackgoundColor(backgroundColor);
			canvas.drawColor(backgroundColor);
		}
	}
	
	
	private void drawTile(Canvas canvas, MapTile tile, float tileSpaceViewX, float tileSpaceViewY) {
		// Tiles are 400 pixels square, so tile (2,1) with the view at (500,100) lands at
		// (300,300).
		float tileViewX = tile.getTileX() * 400 - tileSpaceViewX;
		float tileViewY = tile.getTileY() * 400 - tileSpaceViewY;
		canvas.drawBitmap(tile.getImage(), tileViewX, tileViewY, null);
	}

	
	
	/**
	 * Runs on the render thread. A hit marker that handles its own click suppresses the listener,
	 * and any other hit marker is described in a MapObjectInfo. A miss falls through to the
	 * level's geometry hit check.
	 */
	private void hitCheck(float x, float y) {
		MapClickedListener localMapClickedListener = mapClickedListener;;
		if (localMapClickedListener != null) {
			DrawingLevel level = mapData.getCurrentLevel();
			if (level != null) {
				clickPoints[0] = x;
				clickPoints[1] = y;
				pixelToMap(clickPoints, clickPoints);
				float mapX = clickPoints[0];
				float mapY = clickPoints[1];
				
				MapObjectInfo moi = null;
				boolean isClickHandler = false;
				// Only clickable markers are checked, and their hit is executed.
				MarkerOverlay marker = markerHitCheck(level, x, y, true, true);
				if (marker != null) {
					isClickHandler = marker.isClickHandler();
					if (!isClickHandler) {
						moi = new MapObjectInfo();
						moi.loadMarkerOverlay(marker, level, false);
					}
				} else {
					moi = level.geometryHitCheck(mapX, mapY, true);
				}
				if (!isClickHandler) {
					localMapClickedListener.onMapClicked(mapX, mapY, moi);
				}
			}
		}
	}
	
	private MarkerOverlay markerHitCheck(DrawingLevel level, float x, float y, boolean onlyClickable, boolean executeHit) {
		List<MarkerOverlay> mos = level.getMarkerOverlays();
		// iterate through list in reverse-z order
		int count = mos.size();
    	// Walks from the end of the list, where the last-drawn and so topmost marker sits, so the
    	// visible marker wins an overlap.
    	for (int i = count-1; i >=0; i--) {
    		MarkerOverlay mo = mos.get(i);
    		if (!onlyClickable || mo.isClickable()) {
	    		AnchoredDrawable anchoredDrawable = mo.getDrawable();
    			float[] xy = mo.getMarkerXY(level);
    			// markers whose drawable is not loaded yet cannot be hit
    			if (xy != null && anchoredDrawable != null) {
    				// Reuses clickPoints, which hitCheck has finished reading by this point.
    				mapToPixel(clickPoints, xy);
    				if (anchoredDrawable.hitCheck(x, y, clickPoints[0], clickPoints[1], executeHit)) {
    					return mo;
    				}
    			}
	    	}
    	}
		return null;
	}
	
	
	public class RenderThread extends Thread {
		private boolean running = false;
		private boolean redrawReady = false;
		private boolean doRedraw = false;
		
		public void setRunning(boolean running) {
			this.running = running;
		}
		
		/**
		 * A waiting thread is notified; otherwise doRedraw makes its next wait return at once, so
		 * a wake-up sent during drawing is not lost.
		 */
		public void wakeUp() {
			synchronized (this) {
				if (redrawReady) {
					this.notifyAll();
				} else {
					doRedraw = true;
				}
			}
		}
		
		@Override
		public void run() {
			Canvas c;
			boolean localDoHitCheck = false;
			float localHitPixelX = 0.0f, localHitPixelY = 0.0f;
			while (running) {
				// A click copied during the previous wait is handled before the next frame is
				// drawn.
				if (localDoHitCheck) {
					localDoHitCheck = false;
					hitCheck(localHitPixelX, localHitPixelY);
				}
				c = null;
				try {
					c = holder.lockCanvas(null);
					if (c != null) {
						synchronized (holder) {
							draw(c);
						}
					}
				} finally {
					// The canvas is posted even if draw throws, so the surface is not left locked.
					if (c != null) {
						holder.unlockCanvasAndPost(c);
					}
				}
				try {
					if (running) {
						synchronized (this) {
							if (animationOp == null) {
								// no animation, pause until wake up
								redrawReady = true;
								if (!doRedraw) {
									this.wait();
								}
								doRedraw = false;
								redrawReady = false;
							} else {
								// doing animation
								AnimationOp localAnimationOp = animationOp;
								int timeToSleep = localAnimationOp.getStepTimeMsec();
								if (timeToSleep > 0) {
									// While an animation runs, the thread redraws after each step
									// time, or sooner if woken.
									wait(timeToSleep);
								}
							}
							// Click coordinates are copied under the thread's lock into locals
							// used at the top of the next loop.
							if (doHitCheck) {
								doHitCheck = false;
								localDoHitCheck = true;
								localHitPixelX = hitPixelX;
								localHitPixelY = hitPixelY;
							}
						}
					}
				} catch (InterruptedException ie) {
				}
			}
		}
	}
	
	
	/////////////// data  ///////////////////////////////////////////////////////
	// computed only in draw method

	// assume non-redundancy of draw method
	private int lastDrawCycle = 0;
	/**
	 * Set by AnimationOp.doTileCopy and cleared in draw after the one copy frame.
	 */
	private boolean doDynamicTileCopy = false;
	/**
	 * Set by doTileSave and cleared by doTileCopy; while it is true, draw records each drawn tile
	 * in oldTiles.
	 */
	private boolean doDynamicSave = false;
	List<MapTile> oldTiles = new ArrayList<MapTile>();
	

	
	/**
	 * Filled by getRenderInfo each frame as start column, start row, end column and end row.
	 */
	int [] tileRange = new int[4];
	
	/**
	 * Refreshed every frame and also read by mapToPixel and pixelToMap.
	 */
	boolean doDynamicTransform = false;
	
	Matrix tilePixelToPixelMatrix = new Matrix();
	Matrix pixelToTilePixelMatrix = new Matrix(); 
	
	float[] pixPoints = new float[2];
	/**
	 * Scratch arrays reused by draw and the hit checks, which all run on the render thread.
	 */
	float[] clickPoints = new float[2];
	
	
	private AnimationOp animationOp = null;


	
	/**
	 * Pending click written by surfaceClicked and consumed by the render thread.
	 */
	private boolean doHitCheck = false;
	private float hitPixelX;
	private float hitPixelY;
	
	private int backgroundColor = DEFAULT_BACKGROUND_COLOR;
	
	
	private MapClickedListener mapClickedListener = null;
	
	
}
