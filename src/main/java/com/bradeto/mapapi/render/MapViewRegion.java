package com.bradeto.mapapi.render;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.bradeto.mapapi.BradetoManager;
import com.bradeto.mapapi.data.Community;
import com.bradeto.mapapi.data.CommunityChangedListener;
import com.bradeto.mapapi.data.Drawing;
import com.bradeto.mapapi.data.DrawingLevel;

public class MapViewRegion implements CommunityChangedListener {

	public static final int START_X = 0;
	public static final int START_Y = 1;
	public static final int END_X = 2;
	public static final int END_Y = 3;

	private BradetoManager bradetoManager ;
	
	/**
	 * mapToTileBaseTransform is kept as the inverse of tileBaseToMapTransform.
	 */
	public static class MapToTileData {
		public Matrix mapToTileBaseTransform = null;	// A null mapToTileBaseTransform indicates identyty transform.
		public Matrix tileBaseToMapTransform = null;	// A null tileBaseToMapTransform indicates identyty transform.
		public float biasAngleDeg = 0; // the bias angle of the tiles
		public RectF tileBoundsToMapBounds(float tileZoomScale, int tileX, int tileY, int tileSize, float[] workingTileTransformArray)
		{
			// For example, with tileX 2, tileSize 256 and scale 2, tX is 256 and tDim is 128, both
			// in map-base units.
			float tX = ((float)(tileX * tileSize)) / tileZoomScale;
			float tY = ((float)(tileY * tileSize)) / tileZoomScale;
			float tDim =  ((float)tileSize) / tileZoomScale;
			if (tileBaseToMapTransform != null) {
				// With a transform, the result is the axis-aligned box enclosing the rotated tile,
				// so it can be larger than the tile.
				return transformRegion(tX, tY, tDim, tDim, tileBaseToMapTransform, workingTileTransformArray);
			}
			else {
				return new RectF(tX, tY, tX + tDim, tY + tDim);
			}
		}
		
	}
		
	
		
	// Identity used for initializing Matrices
	private static final Matrix IDENTITY = new Matrix();
	Drawing pendingDrawing = null;  // Non-null indicates a pending drawing change
	
	private float pendingViewCenterMapX;
	private float pendingViewCenterMapY;
	private float pendingViewZoomScale;
	private float pendingAngleDegrees;
	private float pendingDynamicCenterPixX;
	private float pendingDynamicCenterPixY;
	private float pendingDynmamicZoomScale;
	private float pendingZoomCenterPixX;
	private float pendingZoomCenterPixY;
	private float pendingZoomScale;
	private float pendingPanX;
	private float pendingPanY;
	private int pendingSurfaceWidth;
	private int pendingSurfaceHeight;
	private MapToTileData pendingMapToTileData;
	private boolean pendingDynamicAngle = false;
	private boolean pendingDynamicZoom = false;
	private boolean pendingPan = false;
	private boolean pendingZoom = false;
	private boolean pendingView = false;

	
	private float tileSpaceViewX = 0;  // Current view in tile pixel coordinate (the current map point forms the top left corner)
	private float tileSpaceViewY = 0;
	
	private float dynamicAngleDegrees = 0;   // current dynamic angle (degrees)
	private float dynamicCenterPixelX = 0;		// current dynamic zoom center point
	private float dynamicCenterPixelY = 0;
	private float dynamicZoomScale = 1;
	
	private int surfaceWidth = 1;	// The size of the surface in pixels
	private int surfaceHeight = 1;
	private float surfaceCenterX = 0.5f;	// The center of the surface in pixel coordinates
	private float surfaceCenterY = 0.5f;
	private float[] viewSurfacePoints = new float[8];
	private float[] tileSurfacePoints = new float[8];

	private float tileZoomScale = 1;	// Scale to convert from map coordinates to tile space pixel coordinates
	private RectF tileMapBaseBounds = new RectF(0,0,0,0);  // The map bounds in tile base space
	
	private boolean northUp = false; // If true, the tile transform is rotated by the drawing's offset angle
	
	private float minTileZoomScale = 1;  // The minimum of the x and y minimum zoom factors
	private float mapWidth = 0;
	private float mapHeight = 0;

	private MapToTileData mapToTileData;
	
	private boolean viewSurfaceChanged = false;
	
	public MapViewRegion(BradetoManager mapView) {
		super();
		this.bradetoManager = mapView;
		setTileToMapTransform(new Matrix()); 	// Sets up the initial identity transform data
		// The pending and working data start as the same object, so the first synchView does not
		// see a transform change.
		mapToTileData = pendingMapToTileData;	// Keep the working data in sync from the start
	}
	
	public void setNorthUp(boolean northUp)
	{
		this.northUp  = northUp;
	}

	
	public synchronized void setTileToMapTransform( Matrix transform )
	{
		// First update the bias angle
		MapToTileData mttd = new MapToTileData(); 
		mttd.tileBaseToMapTransform = transform;
		float[] m = new float[9];
		mttd.tileBaseToMapTransform.getValues(m);
		// For a pure rotation both columns give the same angle. For example, a 30 degree rotation
		// gives 30 from each, so the bias is -30. Averaging the two damps any skew.
		double angle0 = Math.atan2(-m[Matrix.MSKEW_X], m[Matrix.MSCALE_X]);
		double angle1 = Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_Y]);
		mttd.biasAngleDeg = -(float)Math.toDegrees((angle0 + angle1) / 2);
		
		if (transform == null) {
			mttd.mapToTileBaseTransform = null;
		}
		else {
			Matrix invMatrix = new Matrix();
			
			// If the matrix cannot be inverted, the pending data is left unchanged and the call
			// has no effect.
			if (mttd.tileBaseToMapTransform.invert(invMatrix)) {
				mttd.tileBaseToMapTransform = transform;
			    mttd.mapToTileBaseTransform = invMatrix;
				
				this.pendingMapToTileData = mttd;
			}
		}
	}
	
	// Indicate that there is a drawing change pending.   This will be picked up at the next synchView call
	@Override
	public synchronized void onCommunityChanged(Community community, Drawing drawing,
			DrawingLevel level, int event) {
		if ((event & 4) != 0) {
			this.pendingDrawing = drawing;
		}
	}

	@Override
	public void onCommunityError(int event, int sequenceId, int errorClass,
			int error, int flags) {
		// Ignore
	}

	
	public void setAngleDegrees(float angleDeg)
	{
		setDynamicAngleDegrees(angleDeg);
		this.bradetoManager.redrawMap();
	}

	// Setup updates
	public synchronized void setDynamicAngleDegrees(float angleDegrees) {
		this.pendingDynamicAngle = true;
		this.pendingAngleDegrees = angleDegrees;
	}

	public synchronized void setDynamicZoom(float zoomFactor, float centerPixX, float centerPixY) {
		this.pendingDynamicZoom = true;
		this.pendingDynmamicZoomScale = zoomFactor;
		this.pendingDynamicCenterPixX = centerPixX;
		this.pendingDynamicCenterPixY = centerPixY;
	}
	
	/**
	 * With factor 1, and an angle of 0, getRenderInfo skips the dynamic transform entirely.
	 */
	public void clearDynamicZoom() {
		setDynamicZoom(1f, 0f, 0f);
	}

	public synchronized void setView(float mapScale, float mapX, float mapY) {
		this.pendingView = true;
		this.pendingViewZoomScale = mapScale;
		this.pendingViewCenterMapX = mapX;
		this.pendingViewCenterMapY = mapY;
		this.bradetoManager.redrawMap();
	}
	
	public synchronized void pan(float startPixX, float startPixY) {
		this.pendingPan = true;
		// Pans accumulate until the next synchView, unlike zoom and setView, where the last call
		// wins.
		this.pendingPanX += startPixX;
		this.pendingPanY += startPixY;
		this.bradetoManager.redrawMap();
		
	}
	
	public void zoom(float zoomFactor) {
		zoom(zoomFactor, surfaceCenterX, surfaceCenterY);
	}
	
	public synchronized void zoom(float zoomFactor, float startCenterPixX, float startCenterPixY) {
		this.pendingZoom = true;
		this.pendingZoomScale = zoomFactor;
		this.pendingZoomCenterPixX = startCenterPixX;
		this.pendingZoomCenterPixY = startCenterPixY;
		this.bradetoManager.redrawMap();
	}
	
	
	// Get the static zoom level
	public float getStaticZoomScale() {
		return tileZoomScale; 
	}
	
	// Get the total zoom level including the dynamic zoom
	public float getTotalZoomScale() {
		return tileZoomScale * dynamicZoomScale; 
	}

	// The drawable surface size
	public int getSurfaceWidth() {
		return surfaceWidth;
	}

	// The drawable surface size
	public int getSurfaceHeight() {
		return surfaceHeight;
	}

	//
	// Get a tile space to pixel transformation given the current map position & angle
	//
	boolean getRenderInfo(int[] tileXYRegion, Matrix tilePixelToPixelMatrix, Matrix pixelToTilePixelMatrix, int tileSize) {
		float xmin, ymin, xmax, ymax;
		
		//  Reset from the shared identity to avoid creating a Matrix
		tilePixelToPixelMatrix.set(IDENTITY);
		
		// When this is false, pixelToTilePixelMatrix is not written and tilePixelToPixelMatrix
		// stays identity.
		boolean needsTransform = (dynamicAngleDegrees != 0) || (dynamicZoomScale != 1);
		
		if (needsTransform) {
			// The rotation is about the surface center and is applied before the scale, which is
			// about the dynamic zoom center.
			tilePixelToPixelMatrix.postRotate(dynamicAngleDegrees, surfaceCenterX, surfaceCenterY);
			tilePixelToPixelMatrix.postScale(dynamicZoomScale, dynamicZoomScale, dynamicCenterPixelX, dynamicCenterPixelY);
			
			tilePixelToPixelMatrix.invert(pixelToTilePixelMatrix);
			
			// And use the inverse to find the 4 corners of the surface
			pixelToTilePixelMatrix.mapPoints(tileSurfacePoints, viewSurfacePoints);
			
			// Using them, determine where the tiles should begin and end in each dimension
			xmin = tileSurfacePoints[0]; 
			ymin = tileSurfacePoints[1]; 
			xmax = xmin; 
			ymax = ymin; 
	
			for (int i = 2; i < 8; i = i + 2) {
				if (tileSurfacePoints[i] < xmin) xmin = tileSurfacePoints[i];
				if (tileSurfacePoints[i] > xmax) xmax = tileSurfacePoints[i];
				if (tileSurfacePoints[i + 1] < ymin) ymin = tileSurfacePoints[i + 1];
				if (tileSurfacePoints[i + 1] > ymax) ymax = tileSurfacePoints[i + 1];
			}
	
			// Shift the bounds by the current view
			xmin += tileSpaceViewX;
			ymin += tileSpaceViewY;
			xmax += tileSpaceViewX;
			ymax += tileSpaceViewY;
		}
		else {	// No dynamic transform so just load from the view bounds
			xmin = tileSpaceViewX;
			ymin = tileSpaceViewY;
			xmax = tileSpaceViewX + surfaceWidth;
			ymax = tileSpaceViewY + surfaceHeight;
		}
		
		// Apply the basic bounds checking on the tiles
		if (xmin < tileMapBaseBounds.left * tileZoomScale ) xmin = tileMapBaseBounds.left * tileZoomScale;
		if (ymin < tileMapBaseBounds.top * tileZoomScale ) ymin = tileMapBaseBounds.top * tileZoomScale;
		if (xmax > tileMapBaseBounds.right * tileZoomScale ) xmax = tileMapBaseBounds.right * tileZoomScale;
		if (ymax > tileMapBaseBounds.bottom * tileZoomScale ) ymax = tileMapBaseBounds.bottom * tileZoomScale;

		// Convert to tile locations
		tileXYRegion[START_X] = (int)Math.floor(xmin / tileSize);
		tileXYRegion[START_Y] = (int)Math.floor(ymin / tileSize);
		tileXYRegion[END_X] = (int)Math.ceil(xmax / tileSize);
		tileXYRegion[END_Y] = (int)Math.ceil(ymax / tileSize);
		return needsTransform;
	}
	

	void mapToTileXY(float[] tileXY, float[] mapXY) {
		if (mapToTileData.mapToTileBaseTransform != null) {
			mapToTileData.mapToTileBaseTransform.mapPoints(tileXY, mapXY);
		}
		// The result is in tile pixels relative to the current view's top-left, which is surface
		// pixels before any dynamic transform.
		tileXY[0] = tileXY[0] * tileZoomScale - tileSpaceViewX;
		tileXY[1] = tileXY[1] * tileZoomScale - tileSpaceViewY;
	}
	
	void tileToMapXY(float[] mapXY, float[] tileXY) {
		mapXY[0] = (tileXY[0] + tileSpaceViewX) / tileZoomScale;
		mapXY[1] = (tileXY[1] + tileSpaceViewY) / tileZoomScale;
		if (mapToTileData.tileBaseToMapTransform != null) {
			mapToTileData.tileBaseToMapTransform.mapPoints(mapXY);
		}
		
	}
	
	int getTileSpaceViewX() {
		// The cast truncates toward zero.
		return (int) tileSpaceViewX;
	}
	
	int getTileSpaceViewY() {
		return (int) tileSpaceViewY;
	}
	
	MapToTileData getMapToTileData(){
		return mapToTileData;
	}
	
	// Surface size change
	synchronized void viewSurfaceChanged(int viewWidth, int viewHeight) {
		int dx = viewWidth - surfaceWidth;
		int dy = viewHeight - surfaceHeight;

		this.viewSurfaceChanged = true;
		this.pendingSurfaceWidth = viewWidth;
		this.pendingSurfaceHeight = viewHeight;
		
		// If the map has a non zero size, adjust the pan to center the drawing 
		if (mapWidth > 0) { 
			// This keeps the previous center in the center of the resized surface. For example, a
			// width going from 800 to 1000 gives dx 200 and a pan of -100. The division is integer
			// division and truncates. It only happens once a drawing with non-zero width has been
			// loaded.
			this.pan(-dx/2, -dy/2);
		}
	}
	
	//
	// Apply all pending changes.
	// The setters may be called from threads other than the GL renderer thread.
	//
	synchronized void synchView() {
		if (viewSurfaceChanged) {
			workingViewSurfaceChanged(pendingSurfaceWidth, pendingSurfaceHeight);
			viewSurfaceChanged = false;
		}
		// This runs before the view step because workingDrawingChanged calls setView, and that
		// pending view must be applied in this same pass, after the new map bounds and minimum
		// zoom are loaded.
		if (pendingDrawing != null) {
			workingDrawingChanged(pendingDrawing);
			pendingDrawing = null;
		}
		// Tile to map setTileToMapTransform() call
		if (mapToTileData != pendingMapToTileData) {
			workingTileToMapTransform(pendingMapToTileData);
		}
		// Process remaining operations
		if (pendingView) {
			workingSetView(pendingViewZoomScale, pendingViewCenterMapX, pendingViewCenterMapY);
			pendingView = false;
		}
		if (pendingDynamicAngle) {
			workingSetDynamicAngleDegrees(pendingAngleDegrees);
			pendingDynamicAngle = false;
		}
		if (pendingDynamicZoom) {
			workingSetDynamicZoom(pendingDynmamicZoomScale, pendingDynamicCenterPixX, pendingDynamicCenterPixY);
			pendingDynamicZoom = false;
		}
		if (pendingPan) {
			workingPan(pendingPanX, pendingPanY);
			pendingPanX = 0;
			pendingPanY = 0;
			pendingPan = false;
		}
		if (pendingZoom) {
			workingZoom(pendingZoomScale, pendingZoomCenterPixX, pendingZoomCenterPixY);
			pendingZoom = false;
		}
	}
	
	// Constrain the view to the drawings bounds
	private void boundsCheck()
	{
		// The map bounds are kept straddling the surface center. If the map's left edge lies right
		// of center, the view shifts so that edge sits exactly at the center, and likewise for the
		// other edges.
		float x1 = tileMapBaseBounds.left * tileZoomScale - tileSpaceViewX;
		float x2 = tileMapBaseBounds.right * tileZoomScale - tileSpaceViewX;
		
		if (x1 > surfaceCenterX) {
			tileSpaceViewX = tileMapBaseBounds.left * tileZoomScale - surfaceCenterX;
		}
		else if (x2 < surfaceCenterX) {
			tileSpaceViewX = tileMapBaseBounds.right * tileZoomScale - surfaceCenterX;
		}
			
		float y1 = tileMapBaseBounds.top * tileZoomScale - tileSpaceViewY;
		float y2 = tileMapBaseBounds.bottom * tileZoomScale - tileSpaceViewY;
		
		if (y1 > surfaceCenterY) {
			tileSpaceViewY = tileMapBaseBounds.top * tileZoomScale - surfaceCenterY;
		}
		else if (y2 < surfaceCenterY) {
			tileSpaceViewY = tileMapBaseBounds.bottom * tileZoomScale - surfaceCenterY;
		}
	}
	
	// Functions that apply the pending changes from synchView()
	private void workingViewSurfaceChanged(int viewWidth, int viewHeight) {
		this.surfaceWidth = viewWidth;
		this.surfaceHeight = viewHeight;
		
		this.surfaceCenterX = viewWidth / 2.0f;
		this.surfaceCenterY = viewHeight / 2.0f;
		
		viewSurfacePoints[0] = 0; 
		viewSurfacePoints[1] = 0; 
		viewSurfacePoints[2] = surfaceWidth; 
		viewSurfacePoints[3] = 0; 
		viewSurfacePoints[4] = surfaceWidth; 
		viewSurfacePoints[5] = surfaceHeight; 
		viewSurfacePoints[6] = 0; 
		viewSurfacePoints[7] = surfaceHeight; 
		
		getMinZoomScale();
	}

	private void workingDrawingChanged(Drawing drawing) {
		// Default view the whole drawing in the best extents
		float width = drawing.getWidth();
		float height = drawing.getHeight();
		// A drawing with zero width or height gets no default view.
		if (width != 0 && height != 0) {
			float xZoom = surfaceWidth / width;
			float yZoom = surfaceHeight / height;
			
			setView(xZoom < yZoom ? xZoom : yZoom, width / 2, height / 2);
		}
		
		// If we're always north up, then we set the angle to be the drawings offset angle
		if (northUp) {
			float angle = drawing.getOffsetAngleRad();
			angle = (float) Math.toDegrees(angle);
			Matrix transform = new Matrix();
			
			transform.preRotate(angle);
			
			setTileToMapTransform(transform);
		}
		this.mapWidth = drawing.getWidth();
		this.mapHeight = drawing.getHeight();
		
		loadTileMapDimensions();
	}
	
	private void workingTileToMapTransform(MapToTileData mttd) {
		this.mapToTileData = mttd;
		loadTileMapDimensions();
	}
	
	private void workingSetView(float mapScale, float mapX, float mapY) {
		// Constrain to the bounds 
		if (mapScale < minTileZoomScale) {
			mapScale = minTileZoomScale;
		}
		
		// Convert the map coordinates to base tile coordinates
		float[] tilePt = new float[2];
		
		tilePt[0] = mapX;
		tilePt[1] = mapY;
		
		
		if (pendingMapToTileData.mapToTileBaseTransform != null) {
			pendingMapToTileData.mapToTileBaseTransform.mapPoints(tilePt);
		}
		
		this.tileZoomScale = mapScale;
		this.tileSpaceViewX = tilePt[0] * mapScale - surfaceCenterX;
		this.tileSpaceViewY = tilePt[1] * mapScale - surfaceCenterY;
		// Ensure view is not out of range
		boundsCheck();
	}	
	
	private void workingSetDynamicAngleDegrees(float angleDegrees) {
		this.dynamicAngleDegrees = angleDegrees; 
	}
	
	private void workingSetDynamicZoom(float zoomFactor, float centerPixX, float centerPixY) {
		this.dynamicZoomScale = zoomFactor;
		this.dynamicCenterPixelX = centerPixX;
		this.dynamicCenterPixelY = centerPixY;
	}

	private void workingPan(float startPixX, float startPixY) {
		// Apply any current angle to the pan 
		float dScaledMapX = startPixX;
		float dScaledMapY = startPixY;
		// The screen delta is rotated by the negative dynamic angle, so a drag moves the map along
		// the rotated screen axes.
		if (dynamicAngleDegrees != 0) {
			double rad = Math.toRadians(dynamicAngleDegrees);
			float cos = (float) Math.cos(-rad);
			float sin = (float) Math.sin(-rad);
			dScaledMapX = cos * startPixX - sin * startPixY;
			dScaledMapY = sin * startPixX + cos * startPixY;
		}
		tileSpaceViewX += dScaledMapX;
		tileSpaceViewY += dScaledMapY;
		// Ensure view is not out of range
		boundsCheck();
	}

	private void workingZoom(float zoomFactor, float startCenterPixX, float startCenterPixY) {
		// Apply any current angle to the center
		float dScaledMapX = startCenterPixX;
		float dScaledMapY = startCenterPixY;
		if (dynamicAngleDegrees != 0) {
			double rad;
			float cos, sin;
			// The zoom center is rotated about the surface center, not about the origin.
			float tempX = startCenterPixX - surfaceCenterX;
			float tempY = startCenterPixY - surfaceCenterY;
			rad = Math.toRadians(dynamicAngleDegrees);
			cos = (float) Math.cos(-rad);
			sin = (float) Math.sin(-rad);
			dScaledMapX = cos * tempX - sin * tempY + surfaceCenterX;
			dScaledMapY = sin * tempX + cos * tempY + surfaceCenterY;
		}

		tileZoomScale *= zoomFactor;
		// The zoom is clamped to the fit-whole-map scale, and the factor is reduced to match. For
		// example, scale 2 times 0.25 gives 0.5, which is below a minimum of 1, so the factor
		// becomes 0.5 and the scale becomes 1.
		if (tileZoomScale < minTileZoomScale) {
			zoomFactor *= minTileZoomScale / tileZoomScale;
			tileZoomScale = minTileZoomScale;
		}
		// This keeps the tile point under the zoom center at the same pixel. For example, with
		// view 100, center 50 and factor 2, tile point 150 becomes 300, so the view becomes 250.
		tileSpaceViewX = zoomFactor * (tileSpaceViewX + dScaledMapX) - dScaledMapX;
		tileSpaceViewY = zoomFactor * (tileSpaceViewY + dScaledMapY) - dScaledMapY;
		// Ensure view is not out of range
		boundsCheck();
	}

	// Get the map bounds in the base tile space
	private void loadTileMapDimensions() {
		if (mapToTileData.mapToTileBaseTransform != null) {
			float[] workingArray = new float[8];
			tileMapBaseBounds = transformRegion(0, 0, mapWidth, mapHeight, mapToTileData.mapToTileBaseTransform, workingArray);
		}
		else {
			tileMapBaseBounds = new RectF(0, 0, mapWidth, mapHeight);
		}
		getMinZoomScale();
	}
	
	// Helper function to transform the bounds of a region and return the enclosing rectangle
	private static RectF transformRegion(float tx, float ty, float width, float height, Matrix transform, float[] workingArray) {
		workingArray[0] = tx;
		workingArray[1] = ty;
		workingArray[2] = tx + width;
		workingArray[3] = ty;
		workingArray[4] = tx + width;
		workingArray[5] = ty + height;
		workingArray[6] = tx;
		workingArray[7] = ty + height;
		transform.mapPoints(workingArray);
		
		float xmin = workingArray[0];
		float xmax = workingArray[0];
		float ymin = workingArray[1];
		float ymax = workingArray[1];
		
		for (int i = 2; i < 8; i = i + 2) {
			if (workingArray[i] < xmin) xmin = workingArray[i];
			if (workingArray[i] > xmax) xmax = workingArray[i];
			if (workingArray[i + 1] < ymin) ymin = workingArray[i + 1];
			if (workingArray[i + 1] > ymax) ymax = workingArray[i + 1];
		}
		return new RectF(xmin, ymin, xmax, ymax);
	}
	
	// Obtain the minimum zoom scale
	private void getMinZoomScale() {
		if (tileMapBaseBounds != null) {
			float mapWidth = tileMapBaseBounds.width();
			float mapHeight = tileMapBaseBounds.height();

			if (mapWidth != 0 && mapHeight != 0) {
				// The scale that fits the whole map on the surface is the smaller axis ratio. For
				// example, a surface of 800x600 and a map of 400x100 give 2 and 6, so the result
				// is 2. A zero-sized map leaves the previous minimum unchanged.
				float xZoom = surfaceWidth / mapWidth;
				float yZoom = surfaceHeight / mapHeight;
				
				minTileZoomScale = xZoom < yZoom ? xZoom : yZoom;
			}
		}
	}
}
