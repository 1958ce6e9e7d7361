/*
 * Holds one square bitmap of TILE_SIZE pixels and a canvas that draws into it, for rendering part
 * of a map. init places the tile on a drawing level, zoom scale and grid cell, clears its valid,
 * drawn and draw-cycle state, and works out the map-space area it covers. The valid, drawn, lock
 * and key fields are set from outside as the tile is used. TileKey gives value-equal keys for
 * tiles that share a level, exact zoom, grid cell and the same map-to-tile data object.
 */
package com.bradeto.mapapi.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.bradeto.mapapi.data.DrawingLevel;

class MapTile {
	//optimization -- static transform array to use as scratch space -- avoids array allocation
	private static float[] workingTransformArray = new float[8];

	private DrawingLevel level;
	private float zoomScale;
	private int tileX;
	private int tileY;
	private boolean valid;
	private boolean drawn;
	private Canvas canvas;
	private Bitmap image;
	private MapViewRegion.MapToTileData mapToTileData;
	private static final int INVALID_DRAW_CYCLE = Integer.MIN_VALUE; //init as invalid

	/**
	 * Integer.MIN_VALUE marks a tile not yet drawn in any cycle, and init resets the tile to it.
	 */
	public int lastDrawCycle = INVALID_DRAW_CYCLE;

	private boolean locked = false;
	/**
	 * Synchronized so that lock changes made on one thread are seen by readers on another.
	 */
	public synchronized void setLocked(boolean locked) {
		this.locked = locked;
	}
	public synchronized boolean getIsLocked() {
		return locked;
	}


	public static final int TILE_SIZE = 400; //x and y tile size

	private RectF mapSpaceBounds;
	private Object key;

	private static Bitmap.Config COLOR_FORMAT = Bitmap.Config.ARGB_8888;

	/**
	 * Only bitmaps created after this call use the new format, and existing tiles keep theirs.
	 */
	public static void setColorFormat(Bitmap.Config colorFormat) {
		MapTile.COLOR_FORMAT = colorFormat;
	}

	//default constructor -- allocates the tile bitmap and its canvas
	public MapTile() {
		// The image is null if allocation failed, and then canvas stays null too.
		image = getTileImage();
		if(image != null)
			this.canvas = new Canvas(image);
	}

	public final void init(DrawingLevel level,
	                    float zoomScale,
	                    int tileX,
	                    int tileY,
	                    MapViewRegion.MapToTileData mapToTileData) {

		this.level = level;
		this.zoomScale = zoomScale;
		this.tileX = tileX;
		this.tileY = tileY;
		this.mapToTileData = mapToTileData;
		this.valid = false;
		this.drawn = false;
		this.lastDrawCycle = INVALID_DRAW_CYCLE;
		// The bounds are worked out again on every init, because zoom, cell or transform may have
		// changed.
		this.mapSpaceBounds = mapToTileData.tileBoundsToMapBounds(zoomScale, tileX, tileY, TILE_SIZE, workingTransformArray);
	}

	public final void setValid(boolean isValid) {
		this.valid = isValid;
	}

	public final void setDrawn(boolean isDrawn) {
		this.drawn = isDrawn;
	}

	public final Canvas getCanvas() {
		return this.canvas;
	}

	public final Bitmap getImage() {
		return this.image;
	}

	public final DrawingLevel getLevel() {
		return this.level;
	}

	public final int getTileX() {
		return this.tileX;
	}

	public final int getTileY() {
		return this.tileY;
	}

	public final float getZoomScale() {
		return this.zoomScale;
	}

	public float getBiasAngleDeg() { return this.mapToTileData.biasAngleDeg; }

	public Matrix getMapToTileBaseTransform() { return this.mapToTileData.mapToTileBaseTransform; }

	public final boolean isValid() {
		return this.valid;
	}

	public final boolean isDrawn() {
		return this.drawn;
	}

	public final RectF getMapSpaceBounds() {
		return this.mapSpaceBounds;
	}

	public static Bitmap getTileImage() {
		Bitmap result = null;
		try {
			result = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, COLOR_FORMAT);
		} catch (Throwable t) {
			// Any allocation failure is swallowed, a collection is requested and null is returned,
			// so callers must check the result.
			System.gc();
		}

		return result;
	}

	/**
	 * Image and canvas are replaced together, and drawing goes to the passed canvas whatever
	 * bitmap it wraps.
	 */
	void updateImage(Bitmap newImage, Canvas canvas){
		this.image = newImage;
		this.canvas = canvas;

	}

	public final void setKey(Object key) {
		this.key = key;
	}

	public final Object getKey() {
		return this.key;
	}

	public static Object getTileKey(DrawingLevel level, float zoomScale, int tileX, int tileY, MapViewRegion.MapToTileData mapToTileData) {
		return new TileKey(level, zoomScale, tileX, tileY, mapToTileData);
	}

	private static class TileKey {
		private int levelId;
		private int zoomBits;
		private int tileX;
		private int tileY;
		private MapViewRegion.MapToTileData mapToTileData;

		private TileKey(DrawingLevel level, float zoomScale, int tileX, int tileY, MapViewRegion.MapToTileData mapToTileData) {
			this.levelId = level.getLevelId();
			// Zoom is compared by bit pattern, so 0.0f and -0.0f give different keys.
			this.zoomBits = Float.floatToIntBits(zoomScale);
			this.tileX = tileX;
			this.tileY = tileY;
			this.mapToTileData = mapToTileData;
		}

		@Override
		public boolean equals(Object obj) {
			boolean result = false;

			if(obj instanceof TileKey) {
				TileKey k = (TileKey)obj;

				result = (this.levelId == k.levelId) &&
						      (this.zoomBits == k.zoomBits) &&
						      (this.tileX == k.tileX) &&
						      (this.tileY == k.tileY) &&
				(this.mapToTileData == k.mapToTileData);
			}

			return result;
		}

		@Override
		public int hashCode() {
			int result = this.levelId; //init with level id
			// With levelId 1 this step gives 1369 + zoomBits, and any overflow wraps.
			result = result * 37 * 37 + this.zoomBits; //extend hash with zoom bits
			result = result * 37 + tileX; //extend hash with tile x
			result = result * 37 + tileY; //extend hash with tile y
			result = result * 37 + mapToTileData.hashCode();

			return result;
		}
	}
}
