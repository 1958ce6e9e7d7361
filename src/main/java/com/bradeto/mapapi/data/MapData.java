/*
 * Keeps the map's loaded community in memory: drawings and levels indexed by id, a requested
 * (pending) drawing and level, the current pair that annotations apply to, and the annotation
 * layers drawn over them. Open and set calls choose a drawing and level, ask the DataStore for any
 * missing entities or geometry, and report each step to registered CommunityChangedListeners as
 * flag bits. The DataStore answers through the listener callbacks implemented here. Annotation
 * changes are queued as instructions against the current level rather than applied at once.
 * synchLevelData promotes pending to current once both kinds of data are loaded, and
 * synchMarkerData and synchGeomData then run the queued instructions.
 */
package com.bradeto.mapapi.data;

import android.graphics.RectF;

import com.bradeto.mapapi.BradetoManager;
import com.bradeto.mapapi.render.TileManager;
import com.bradeto.mapapi.store.CommunityDataListener;
import com.bradeto.mapapi.store.DataStore;
import com.bradeto.mapapi.store.DrawingEntitiesDataListener;
import com.bradeto.mapapi.store.LevelGeometryDataListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapData implements CommunityDataListener, DrawingEntitiesDataListener, LevelGeometryDataListener {
	
	/* **********************************************************************************
	 * the community change listeners                                  ****************
	 * **********************************************************************************/
	private List<CommunityChangedListener> communityChangedListeners = new ArrayList<CommunityChangedListener>();
	
	/**
	 * Adding the same listener twice has no effect, because the contains check and the add run
	 * under the list's own lock.
	 */
	public void addCommunityChangedListener(CommunityChangedListener communityChangedListener) {
		synchronized (communityChangedListeners) {
			if (!communityChangedListeners.contains(communityChangedListener)) {
				communityChangedListeners.add(communityChangedListener);
			}
		}
	}
	
	public void removeCommunityChangedListener(CommunityChangedListener communityChangedListener) {
		synchronized (communityChangedListeners) {
			communityChangedListeners.remove(communityChangedListener);
		}
	}
	
	/* **********************************************************************************
	 * get info                                                          ****************
	 * **********************************************************************************/
	private int mapVersion = -1;
	/**
	 * Both versions stay -1 until a community is loaded and return to -1 in clearCommunityData;
	 * mapVersion is sent with every entity and geometry request, while entityVersion only rises to
	 * the highest value reported by drawingEntitiesLoaded.
	 */
	private int entityVersion = -1;

	public MapData(BradetoManager bradetoManager) {
		this.bradetoManager = bradetoManager;
	}
	
	public int getMapVersion() {
		return mapVersion;
	}

	public int getEntityVersion() {
		return entityVersion;
	}
	
	/**
	 * Filled by initCommunity from the community's drawings and levels and emptied by
	 * clearCommunityData; each lookup by id returns null for an id not in the loaded community.
	 */
	private Map<Integer, Drawing> drawingMap = Collections.synchronizedMap(new HashMap<Integer, Drawing>());
	private Map<Integer, DrawingLevel> levelMap = Collections.synchronizedMap(new HashMap<Integer, DrawingLevel>());
	private BradetoManager bradetoManager;
	private Community community;

	public Community getCommunity() {
		return community;
	}

	/**
	 * The pending drawing and level are what the last open or set call asked for; they become
	 * current only in synchLevelData, and only after the drawing's entities and the level's
	 * geometry have both loaded.
	 */
	private Drawing pendingDrawing = null;
	private Drawing currentDrawing;
	
	public Drawing getPendingDrawing() {
		return pendingDrawing;
	}

	public Drawing getCurrentDrawing() {
		return currentDrawing;	
	}
	
	private DrawingLevel pendingLevel = null;
	private DrawingLevel currentLevel;
	
	public DrawingLevel getPendingLevel() {
		return pendingLevel;
	}

	public DrawingLevel getCurrentLevel() {
		return currentLevel;	
	}

	public Drawing getDrawing(int drawingId) {
		return drawingMap.get(drawingId);
	}

	public DrawingLevel getLevel(int levelId) {
		return levelMap.get(levelId);
	}

	/* **********************************************************************************
	 * to get more map object info method                                  ************
	 * **********************************************************************************/
	public void getMapObjectInfo(GeomReference geomRef, int levelId, MapObjectInfoListener listener) {
		// Entity id 0 is passed to the loader when the caller names no entity.
		MapObjectInfoLoader moil = new MapObjectInfoLoader();
		moil.load(geomRef, levelId, 0, listener);
	}
	
	public void getMapObjectInfo(GeomReference geomRef, int levelId, int entityId, MapObjectInfoListener listener) {
		MapObjectInfoLoader moil = new MapObjectInfoLoader();
		moil.load(geomRef, levelId, entityId, listener);
	}
	
	/**
	 * One loader serves one request and then unregisters itself; its fields keep the request so
	 * that the community callbacks can match on level and drawing ids.
	 */
	private class MapObjectInfoLoader implements CommunityChangedListener {
		private MapObjectInfoListener listener;
		private GeomReference geomRef;
		private int levelId;
		private DrawingLevel level;
		private int entityId;
		private int drawingId;
		
		/**
		 * Error -2 means the level id is not in the loaded community. If geometry or entities are
		 * still missing, the loader registers itself and switches the map to the level through
		 * setLevel, which starts the load, and then waits for a callback.
		 */
		public void load(GeomReference geomRef, int levelId, int entityId, MapObjectInfoListener listener) {
			this.geomRef = geomRef;
			this.levelId = levelId;
			this.entityId = entityId;
			this.listener = listener;
			this.level = levelMap.get(levelId);
			if (this.level == null) {
				returnError(-2);
				return;
			}
			Drawing drawing = this.level.getDrawing();
			this.drawingId = drawing.getDrawingId();
			if (this.level.geometryLoaded()
			&&  drawing.entitiesLoaded()) {
				returnInfo();	
			} else {
				addCommunityChangedListener(this);
				setLevel(levelId);
			}
		}
		
		/**
		 * Replies with error -1 when the reference resolves to no geometry on the level; a
		 * reference with a nonzero level id of its own is treated as an overlay.
		 */
		private void returnInfo() {
			Geometry geom = geomRef.getGeometry(level);
			if (geom != null) {
				MapObjectInfo moi = new MapObjectInfo();
				boolean isOverlay = geomRef.getLevelId() != 0;
				moi.loadGeometry(geom, level, isOverlay, entityId);
				listener.mapObjectInfoLoaded(moi);
			} else {
				returnError(-1);
			}
		}

		private void returnError(int errorCode) {
			listener.mapObjectInfoError(geomRef, errorCode);
		}

		/**
		 * Answers only once a notification carrying bit 0x40 names the requested level. Removing
		 * itself inside the callback is possible because notifyCommunityChangedListeners loops
		 * over a copy of the list, and the lock it holds is reentrant for this thread.
		 */
		@Override
		public void onCommunityChanged(Community community, Drawing drawing, DrawingLevel level, int flags) {
			if (((flags & 0x40) != 0) // if 'given' level data was loaded
			&&	 level != null 
			&&	 level.getLevelId() == levelId) {
				returnInfo();
				removeCommunityChangedListener(this);
			}
		}
		
		/**
		 * Error callbacks pass 0 for ids they do not know, so a level geometry error matches on
		 * the level id and a drawing entities error matches on the drawing id; either way the
		 * caller gets error -3.
		 */
		@Override
		public void onCommunityError(int cid, int did, int lid, int error, int flags) {
			if ((lid == levelId)
			|| (did == drawingId)) {
				returnError(-3);
				removeCommunityChangedListener(this);
			}
		}
		
	}

	
	/* **********************************************************************************
	 * to get more map object info for a marker overlay or icon find method *************
	 * **********************************************************************************/
	public MapObjectInfo getMapObjectInfo(int markerOverlayId, int levelId) {
		// Returns null when either the marker id or the level id is unknown.
		MarkerOverlay mo = getMarker(markerOverlayId);	
		MapObjectInfo moi = new MapObjectInfo();
		DrawingLevel dl = levelMap.get(levelId);
		if (dl != null && mo != null) {
			moi.loadMarkerOverlay(mo, dl, false);
		} else {
			moi = null;
		}
		return moi;
	}
	/**
	 * Only the level is checked here, so the marker looked up by id may still be null when it
	 * reaches loadMarkerOverlay.
	 */
	public MapObjectInfo getMapObjectInfo(int markerId, int levelId, boolean isIcon) {
		MarkerOverlay mo = getMarker(markerId);	
		MapObjectInfo moi = new MapObjectInfo();
		DrawingLevel dl = levelMap.get(levelId);
		if (dl != null) {
			moi.loadMarkerOverlay(mo, dl, isIcon);
		} else {
			moi = null;
		}
		return moi;
	}
	/**
	 * Linear scan of the marker annotations under their lock, returning the first MarkerOverlay
	 * whose id matches, or null.
	 */
	public MarkerOverlay getMarker(int markerId) {		
		synchronized(markerAnnotations) {
			for(Annotation a : markerAnnotations) {
				if(a instanceof MarkerOverlay) {
					if(a.getId()==markerId) {
						return (MarkerOverlay) a;
					}
				}
			}
		}
		return null;
	}
	
	/* **********************************************************************************
	 * set up and clear community methods ***********************************************
	 * **********************************************************************************/

	public synchronized void clearCommunity() {
		// Drops annotations and every drawing, level and version, so the next community must be
		// loaded from the DataStore again.
		clearAnnotations();
		clearCommunityData();
	}
	/**
	 * Keeps the drawing and level maps but forgets both pending and current, so
	 * loadCommunityIntoMap compares against null and picks and reloads a drawing and level from
	 * scratch.
	 */
	public synchronized void resetCommunity() {
		clearAnnotations();
		clearDrawingData();
		clearLevelData();
		if (community != null) {
			loadCommunityIntoMap(community);
		}
	}
	
	/**
	 * Zero means no request. The open calls set these before opening, and communityLoaded and
	 * onCommunityError reset them to zero after use.
	 */
	private int requestedDrawingId = 0;
	private int requestedLevelId = 0;

	/**
	 * Reopening the community already loaded is served from memory through resetCommunity; any
	 * other id wipes the current data and waits for communityLoaded or onCommunityError from the
	 * DataStore.
	 */
	public void openCommunity(int communityId) {
		if (community != null) {
			if (communityId == community.getId()) {
				resetCommunity();
				return;
			}
			clearCommunity();
		}
		DataStore dataStore = bradetoManager.getDataStore();
		dataStore.loadCommunity(communityId, this);
	}

	public void openCommunityAndDrawing(int communityId, int drawingId) {
		requestedDrawingId = drawingId;
		requestedLevelId = 0;
		openCommunity(communityId);
	}
	
	public void openCommunityAndLevel(int communityId, int levelId) {
		requestedDrawingId = 0;
		requestedLevelId = levelId;
		openCommunity(communityId);
	}
	
	/**
	 * Switches to the drawing's main level; unknown ids and the drawing already current are
	 * ignored.
	 */
	public void setDrawing(int drawingId){
		Drawing d = drawingMap.get(drawingId);
		if (d != null && d != currentDrawing) {
			DrawingLevel l = d.getMainLevel();
			loadLevelIntoMap(d, l);
		}
	}

	
	/**
	 * Unknown ids and the current level are ignored; the level's own drawing becomes pending along
	 * with it.
	 */
	public void setLevel(int levelId) {
		DrawingLevel l = levelMap.get(levelId);
		if (l != null && l != currentLevel) {
			Drawing d = l.getDrawing();
			loadLevelIntoMap(d, l);
		}
	}

	/**
	 * A link whose community id is 0 or matches the loaded community is resolved inside the loaded
	 * data; otherwise its drawing and level become the request for the newly opened community.
	 */
	public void openLink(MapLink mapLink) {
		if (mapLink.cid != 0
		&&  (community==null || community.getId() != mapLink.cid)) {
			openCommunity(mapLink.cid, mapLink.did, mapLink.lid);
		} else {
			setDrawingAndLevel(mapLink.did, mapLink.lid);
		}
	}

	private void openCommunity(int cid, int did, int lid) {
		requestedDrawingId = did;
		requestedLevelId = lid;
		openCommunity(cid);
	}
	
	/**
	 * The level id wins over the drawing id. When the level is unknown, the drawing's main level
	 * is used, and when both are unknown nothing changes.
	 */
	private void setDrawingAndLevel(int did, int lid) {
		DrawingLevel l = levelMap.get(lid);
		if (l != null) {
			Drawing d = l.getDrawing();
			loadLevelIntoMap(d, l);
		} else {
			Drawing d = drawingMap.get(did);
			if (d != null) {
				l = d.getMainLevel();
				loadLevelIntoMap(d, l);
			}
		}
	}

	
	
	/* **********************************************************************************************
	 * loading methods                                                         ********************
	 * **********************************************************************************************/
	private void loadLevelGeometry(DrawingLevel l){
		// Asks the DataStore only when geometry is missing; the reply arrives in
		// levelGeometryLoaded or onLevelGeometryError.
		if (l.geometryLoaded() == false){
			Drawing d = l.getDrawing();
			Community c = d.getCommunity();
			DataStore dataStore = bradetoManager.getDataStore();
			dataStore.loadLevelGeometry(c.getId(), d.getDrawingId(), l.getLevelId(), mapVersion, this);
		}
	}

	/**
	 * No loaded check here; loadLevelIntoMap checks entitiesLoaded before calling it.
	 */
	private void loadDrawingEntities(Drawing d){
		Community c = d.getCommunity();
		DataStore dataStore = bradetoManager.getDataStore();
		dataStore.loadDrawingEntities(c.getId(), d.getDrawingId(), mapVersion, this);
	}
	
	/**
	 * Selection order: a requested level found in levelMap fixes its drawing; otherwise a
	 * requested drawing; otherwise the community's main drawing, whose main level is used whenever
	 * no level was chosen. For example, requestedLevelId 7 missing from levelMap and
	 * requestedDrawingId 3 present gives drawing 3 with its main level.
	 */
	private void loadCommunityIntoMap(Community c) {
		this.community = c;
		Drawing dr = null;
		DrawingLevel lr = null;
		if (requestedLevelId != 0){
			lr = levelMap.get(requestedLevelId);
			if (lr != null) {
				dr = lr.getDrawing();
			}
		}
		if (dr == null && requestedDrawingId != 0){
			dr = drawingMap.get(requestedDrawingId);
		}
		if(dr == null){
			dr = c.getMainDrawing();
		}
		if (dr != null && lr == null) {
			lr = dr.getMainLevel();
		}
		int flags = 3;
		notifyCommunityChangedListeners(c, dr, lr, flags);
		loadLevelIntoMap(dr, lr);
	}
	
	/**
	 * Sets pending, starts any missing loads and notifies. Bit 4 marks a new pending drawing, 0x10
	 * a new pending level, and 0x40 is added when nothing had to be loaded, so listeners are
	 * notified even when neither pending value changed. For example, moving to another level of
	 * the same drawing whose geometry is missing sends only 0x10, and levelGeometryLoaded later
	 * sends 32 plus 0x40.
	 */
	private boolean loadLevelIntoMap(Drawing d, DrawingLevel l) {
		boolean alreadyLoaded = true;
		int flags = 0;
		if (pendingDrawing != d) {
			if (d != null && d.entitiesLoaded() == false) {
				alreadyLoaded = false;
				loadDrawingEntities(d);
			}
			pendingDrawing = d;
			flags |= 4;
		}
		if(pendingLevel != l) {
			if (l != null && l.geometryLoaded() == false) {
				alreadyLoaded = false;
				loadLevelGeometry(l);
			}
			pendingLevel = l;
			flags |= 0x10;
		}
		if (alreadyLoaded) {
			flags |= 0x40;
		}
		if (flags != 0) { // a drawing or level has changed
			notifyCommunityChangedListeners(community, d, l, flags);
		}
		redrawMap();
		return alreadyLoaded;
	}
	
		
	/**
	 * Back-links every drawing to the community and every level to its drawing, which later loads
	 * rely on through getCommunity and getDrawing.
	 */
	private void initCommunity(Community c) {
		clearCommunityData();
		if (c != null){
			mapVersion = c.getVersion();
			for (Drawing d : c.getDrawings()){
				d.setCommunity(c);
				drawingMap.put(d.getDrawingId(), d);
				initDrawingLevels(d);
			}
		}
	}
	
	/**
	 * The tile manager may not be set yet, hence the null check; all four pending and current
	 * references are dropped so that synchLevelData has nothing left to promote.
	 */
	private void clearCommunityData() {
		drawingMap.clear();
		levelMap.clear();
		mapVersion = -1;
		entityVersion = -1;
		currentDrawing = null;
		pendingDrawing = null;
		currentLevel = null;
		pendingLevel = null;
		community = null;
		if (tileManager != null) tileManager.resetAllTiles();
	}
	
	private void clearDrawingData() {
		pendingDrawing = null;
		currentDrawing = null;
	}
	
	private void clearLevelData() {
		pendingLevel = null;
		currentLevel = null;
	}
	
	/**
	 * A drawing without a level list adds nothing to levelMap.
	 */
	private void initDrawingLevels(Drawing d) {
		List<DrawingLevel> levelList = d.getLevels();
		if (levelList != null){
			for (DrawingLevel l : levelList) {
				l.setDrawing(d);
				levelMap.put(l.getLevelId(), l);
			}
		}
	}
	
	/**
	 * doAddressMatch runs while holding the drawing's monitor, here after entities arrive and in
	 * initLevelGeometry after geometry arrives.
	 */
	private void initDrawingEntities(Drawing d) {
		List<Entity> entityList = d.getEntities();
		if (entityList != null) {
			for (Entity e : entityList){
				e.setDrawing(d);
			}
		}
		synchronized(d) {
			d.doAddressMatch(this);
		}
	}
	
	/**
	 * Each geometry is stamped with its level id before being initialised; invalidateGeometry
	 * later reads that id to choose the tile region.
	 */
	private void initLevelGeometry(DrawingLevel l) {
		List<Geometry> geomList = l.getGeometries();
		if (geomList != null){
			int lid = l.getLevelId();
			for(Geometry g : geomList) {
				g.setLevelId(lid);
				l.initGeometry(g);
			}
		}
		Drawing d = l.getDrawing();
		synchronized(d) {
			d.doAddressMatch(this);
		}
	}

	/**
	 * Looping over a copy lets a listener add or remove listeners during its callback without
	 * disturbing the loop.
	 */
	private void notifyCommunityChangedListeners(Community community, Drawing drawing, DrawingLevel level, int flags) {
		synchronized (communityChangedListeners) { 
			for (CommunityChangedListener listener : new ArrayList<CommunityChangedListener>(communityChangedListeners)) {
				listener.onCommunityChanged(community, drawing, level, flags);
			}
		}
	}

	/**************************************************************
	 * listeners for community data events 
	 **************************************************************/

	@Override
	public synchronized void communityLoaded(Community c) {
		// The requested ids are cleared only after loadCommunityIntoMap has used them for its
		// selection.
		initCommunity(c);
		loadCommunityIntoMap(c);
		requestedDrawingId = 0;
		requestedLevelId = 0;
	}

	/**
	 * Listeners receive the community id with drawing and level ids 0 and flag 2.
	 */
	@Override
	public void onCommunityError(int cid, int error) {
		synchronized (communityChangedListeners) { 
			for (CommunityChangedListener listener : new ArrayList<CommunityChangedListener>(communityChangedListeners)) {
				listener.onCommunityError(cid, 0, 0, error, 2);
			}
		}
		requestedDrawingId = 0;
		requestedLevelId = 0;
	}
	
	/**
	 * A level id not in levelMap is ignored. Bit 32 marks the geometry arrival, and 0x40 is added
	 * only when this level is pending and its drawing's entities are already loaded.
	 */
	@Override
	public synchronized void levelGeometryLoaded(LevelGeometry levelGeom) {
		DrawingLevel l = levelMap.get(levelGeom.getLevelId());
		if (l != null) {
			l.setGeometry(levelGeom.getGeometry());
			initLevelGeometry(l);
			Drawing d = l.getDrawing();
			int flags = 32;
			if (pendingLevel == l) { // level is loaded
				redrawMap();
				if (d != null && d.entitiesLoaded()) {
					flags |= 0x40;
				}
			}
			notifyCommunityChangedListeners(d.getCommunity(), d, l, flags);
		}
	}
		
	/**
	 * Listeners receive only the level id, with flag 32.
	 */
	@Override
	public void onLevelGeometryError(int lid, int error) {
		synchronized (communityChangedListeners) { 
			for (CommunityChangedListener listener : new ArrayList<CommunityChangedListener>(communityChangedListeners)) {
				listener.onCommunityError(0, 0, lid, error, 32);
			}
		}
	}
	
	/**
	 * entityVersion keeps the maximum seen: at 5, a reply with 3 leaves it at 5. Bit 8 marks the
	 * arrival, and 0x40 is added only when this drawing is pending and the pending level's
	 * geometry is loaded.
	 */
	@Override
	public synchronized void drawingEntitiesLoaded(int did, String langCode, int entityVersion, List<Entity> entityList) {
		if (entityVersion > this.entityVersion) {
			this.entityVersion = entityVersion;
		}
		Drawing d = drawingMap.get(did);
		if (d != null){
			d.setEntities(entityList);
			initDrawingEntities(d);
			DrawingLevel l = pendingLevel;
			int flags = 8;
			if (pendingDrawing == d) { // drawing is loaded
				redrawMap();
				if (l != null && l.geometryLoaded()) {
					flags |= 0x40;
				}
			}
			notifyCommunityChangedListeners(d.getCommunity(), d, l, flags);
		}
	}
	
	/**
	 * Listeners receive only the drawing id, with flag 8.
	 */
	@Override
	public void onDrawingEntitiesError(int did, int error) {
		synchronized (communityChangedListeners) { 
			for (CommunityChangedListener listener : new ArrayList<CommunityChangedListener>(communityChangedListeners)) {
				listener.onCommunityError(0, did, 0, error, 8);
			}
		}	
	}
	
	/**
	 * Marks the tile region of a geometry as needing a redraw.
	 */
	void geometryMatched(Geometry geom) {
		invalidateGeometry(geom);
	}
	
	/**
	 * Hides every layer whose name equals the tag; the tag must not be null.
	 */
	void prepareToShow(String tag) {
		for(AnnotationLayer l : layers) {
			if(tag.equals(l.getName())) {
				l.hide();
			}
		}		
	}
	
	/**
	 * List of all the marker and geometry annotations organized into anotation layers.
	 */
	private List<AnnotationLayer> layers = new ArrayList<AnnotationLayer>();
	public List<AnnotationLayer> getLayerList() { return layers; }
	
	/**
	 * Showing layers are hidden from last to first before the list is emptied.
	 */
	void clearAnnotations() {
		synchronized (layers) {
			int count = layers.size();
			for (int i = count - 1; i >= 0; i--) {
				AnnotationLayer layer = layers.get(i);
				if (layer.isShowing()) {
					layer.hide();
				}
			}
			layers.clear();
		}	
	}
	
	/**
	 * A layer already present is ignored; an added layer gets this object as its map data.
	 */
	public void addLayer(AnnotationLayer L) {
		synchronized(layers) {
			if(!layers.contains(L)) {
				L.setMapData(this);
				layers.add(L);
			}
		}
	}
	
	/**
	 * The layer is hidden before removal and loses its map data reference afterwards.
	 */
	public void removeLayer(AnnotationLayer L) {
		synchronized(layers) {
			if(layers.contains(L)) {
				if(L.isShowing()) {
					L.hide();
				}
				layers.remove(L);
				L.setMapData(null);
			}
		}
	}
	
	/**
	 * Every added annotation, split into MarkerOverlays and all others; synchLevelData replays
	 * both lists onto each newly current level.
	 */
	private List<Annotation> geometryAnnotations = new ArrayList<Annotation>();
	private List<Annotation> markerAnnotations = new ArrayList<Annotation>();
	
	/**
	 * A level whose geometry waits to be unloaded in synchGeomData; set and cleared only while
	 * holding the pendingGeomInstructions lock.
	 */
	private DrawingLevel unloadGeometryLevel = null;
	
	/**
	 * Work queued for synchGeomData and synchMarkerData. Each list is guarded by its own monitor,
	 * and an instruction is queued only while a current level exists.
	 */
	private List<AnnotationInstruction> pendingGeomInstructions = new ArrayList<AnnotationInstruction>();
	private List<AnnotationInstruction> pendingMarkerInstructions = new ArrayList<AnnotationInstruction>();
	
	/**
	 * Each instruction keeps the level it was queued for, not the level current when it executes.
	 */
	private class AddAnnotation implements AnnotationInstruction {
		private Annotation a;
		private DrawingLevel l;
		public AddAnnotation(DrawingLevel l, Annotation a) {
			this.a=a;
			this.l=l;
		}
		public void execute() {
			if (a instanceof MarkerOverlay) {
				addMarkerOverlay(l, (MarkerOverlay) a);
			}
			if (a instanceof GeometryOverlay) {
				addGeometryOverlay(l, (GeometryOverlay)a);
			}
			if (a instanceof GeometryInlay) {
				addInlay(l, (GeometryInlay)a);
			}
		}
	}
	private class RemoveAnnotation implements AnnotationInstruction {
		private Annotation a;
		private DrawingLevel l;
		public RemoveAnnotation(DrawingLevel l, Annotation a) {
			this.a=a;
			this.l=l;
		}
		public void execute() {
			if (a instanceof MarkerOverlay) {
				removeMarkerOverlay(l, (MarkerOverlay) a);
			}
			if (a instanceof GeometryOverlay) {
				removeGeometryOverlay(l, (GeometryOverlay)a);
			}
			if (a instanceof GeometryInlay) {
				removeInlay(l, (GeometryInlay)a);
			}
		}
	}
	private class RemoveGroupMarkers implements AnnotationInstruction {
		private String n;
		private DrawingLevel l;
		public RemoveGroupMarkers(DrawingLevel l, String n) {
			this.n=n;
			this.l=l;
		}
		public void execute() {
			removeMarkerAnnotation(l, n);
		}
	}
	private class RemoveGroupGeom implements AnnotationInstruction {
		private String n;
		private DrawingLevel l;
		public RemoveGroupGeom(DrawingLevel l, String n) {
			this.n=n;
			this.l=l;
		}
		public void execute() {
			removeGeomAnnotation(l, n);
		}
	}
	private class UpdateAnnotation implements AnnotationInstruction {

		private Annotation a;
		private DrawingLevel l;
		public UpdateAnnotation(DrawingLevel l, Annotation a) {
			this.a=a;
			this.l=l;
		}
		public void execute() {
			if (a instanceof MarkerOverlay) {
				updateMarkerOverlay(l, (MarkerOverlay) a);
			}
			if (a instanceof GeometryOverlay) {
				updateGeometryOverlay(l, (GeometryOverlay)a);
			}
			if (a instanceof GeometryInlay) {
				updateInlay(l, (GeometryInlay)a);
			}			
		}
	}
	/**
	 * A queued change that runs later on the synch pass.
	 */
	private interface AnnotationInstruction {
		void execute();
	}

	
	
	/**
	 * A positive id throws, and an id of 0 gets a new id from DataGlobals.createId first. An
	 * annotation already present is ignored. Marker changes trigger a map redraw, and geometry
	 * changes a tile redraw.
	 */
	void addAnnotation(Annotation annotation) {
		if (annotation.getId() > 0) {
			throw new RuntimeException("invalid annotation id!");
		}
		if (annotation.getId() == 0) {
			annotation.doNotSetId(DataGlobals.createId());
		}
		if (annotation instanceof MarkerOverlay) {	
			synchronized(markerAnnotations) {
				if (markerAnnotations.contains(annotation)) {
					return;
				}
				markerAnnotations.add(annotation);
			}
			synchronized(pendingMarkerInstructions) {
				if (currentLevel != null) {			
					pendingMarkerInstructions.add(
						new AddAnnotation(currentLevel, annotation));
				}
			}
			redrawMap();
		} 
		else {	
			synchronized(geometryAnnotations) {
				if (geometryAnnotations.contains(annotation)) {
					return;
				}
				geometryAnnotations.add(annotation);
			}
			synchronized(pendingGeomInstructions) {
				if (currentLevel != null) {			
					pendingGeomInstructions.add(
						new AddAnnotation(currentLevel, annotation));
				}
			}
			redrawTiles();
		}	
	}
	
	/**
	 * Removal is queued even when the annotation was never added; the level-side removal methods
	 * then report whether anything was found.
	 */
	void removeAnnotation(Annotation annotation) {
		if (annotation instanceof MarkerOverlay) {
			synchronized(markerAnnotations) {
				markerAnnotations.remove(annotation);
			}
			synchronized(pendingMarkerInstructions) {
				if (currentLevel != null) {
					pendingMarkerInstructions.add(
							new RemoveAnnotation(currentLevel, annotation));
				}
			}
			redrawMap();

		} else {
			synchronized(geometryAnnotations) {
				geometryAnnotations.remove(annotation);
			}
			synchronized(pendingGeomInstructions) {
				if (currentLevel != null) {
					pendingGeomInstructions.add(
							new RemoveAnnotation(currentLevel, annotation));
				}
			}
			redrawTiles();
		}
	}
	
	/**
	 * An annotation with id 0 was never added, so there is nothing to update.
	 */
	void updateAnnotation(Annotation annotation) {
		if (annotation.getId() > 0) {
			throw new RuntimeException("invalid annotation id!");
		}
		if (annotation.getId() == 0) {
			return;
		}
		if (annotation instanceof MarkerOverlay) {
			synchronized(pendingMarkerInstructions) {
				if (currentLevel != null) {
					pendingMarkerInstructions.add(
							new UpdateAnnotation(currentLevel, annotation));
				}
			}
			redrawMap();
		} else {
			synchronized(pendingGeomInstructions) {
				if (currentLevel != null) {
					pendingGeomInstructions.add(
							new UpdateAnnotation(currentLevel, annotation));
				}
			}
			redrawTiles();
		}	
	}
	

	/**
	 * Strips the named group from both annotation lists and queues the matching removals on the
	 * current level for both markers and geometry, so both redraws are requested.
	 */
	void removeAnnotationGroup(String layerName) {
		synchronized(markerAnnotations) {
			DataGlobals.removeFromAnnotationList(markerAnnotations,layerName, null);
		}
		synchronized(geometryAnnotations) {
			DataGlobals.removeFromAnnotationList(geometryAnnotations,layerName, null);
		}
		synchronized(pendingMarkerInstructions) {
			if (currentLevel != null) {			
				pendingMarkerInstructions.add(
					new RemoveGroupMarkers(currentLevel, layerName));
			}
		}
		synchronized(pendingGeomInstructions) {
			if (currentLevel != null) {			
				pendingGeomInstructions.add(
					new RemoveGroupGeom(currentLevel, layerName));
			}
		}
		redrawTiles();
		redrawMap();
	}
	
	/* ******************************************************************************************
	 * synchronize the level data with the tile manager and map view *************
	 * compare the requested levels with current levels and fix *************
	 * ******************************************************************************************/

	private TileManager tileManager;
	
	/**
	 * A pending drawing clears the old drawing's entities, and a pending level unloads the old
	 * level's markers, schedules its geometry for unloading in synchGeomData and resets all tiles.
	 * Promotion needs both loads finished; otherwise current becomes null, so later calls keep
	 * seeing pending differ and retry without unloading anything again. On promotion, both
	 * instruction queues are discarded and rebuilt as adds of every annotation onto the new level.
	 */
	public void synchLevelData() {		
		if(pendingLevel != currentLevel || pendingDrawing != currentDrawing) {
			if (pendingDrawing != currentDrawing) {
				if (currentDrawing != null) {
					currentDrawing.clearEntities();
				}
			}
			if (pendingLevel != currentLevel) {
				if (currentLevel != null) { 
					currentLevel.unloadLevelMarkers();
					synchronized (pendingGeomInstructions) {
						unloadGeometryLevel = currentLevel;
					}
					tileManager.resetAllTiles();
				}				
			}
			if (pendingDrawing != null
			&& pendingDrawing.entitiesLoaded()
			&& pendingLevel != null
			&& pendingLevel.geometryLoaded()) {
				currentDrawing = pendingDrawing;
				currentLevel = pendingLevel;
				if(currentLevel != null) 
				{
					synchronized(markerAnnotations) {
						synchronized(pendingMarkerInstructions){
							pendingMarkerInstructions.clear();
							for (Annotation a : markerAnnotations) {
								pendingMarkerInstructions.add(new AddAnnotation(currentLevel, a));
							}
						}
					}
					synchronized(geometryAnnotations) {
					synchronized(pendingGeomInstructions){
							pendingGeomInstructions.clear();
							for (Annotation a : geometryAnnotations) {
								pendingGeomInstructions.add(new AddAnnotation(currentLevel, a));
							}
						}
					}	
				}
			} else {
				currentDrawing = null;
				currentLevel = null;
			}
		}
	}
	
	/**************************************************
	 * run the pending annotation instructions ********
	 **************************************************/

	public void synchMarkerData() {
		// Runs and empties the marker queue while holding its lock, so nothing can be queued
		// during execution.
		synchronized (pendingMarkerInstructions) {
			if (pendingMarkerInstructions.size() > 0) {
				for (AnnotationInstruction pf : pendingMarkerInstructions){
					pf.execute();
				}
				pendingMarkerInstructions.clear();
			}
		}
	}
	/**
	 * The old level's geometry is unloaded before any queued instruction runs.
	 */
	public void synchGeomData() {
		synchronized (pendingGeomInstructions) {
			if (unloadGeometryLevel != null) {
				unloadGeometryLevel.unloadLevelGeometry();
				unloadGeometryLevel = null;
			}
			if (pendingGeomInstructions.size() > 0) {
				for (AnnotationInstruction pf : pendingGeomInstructions){
					pf.execute();
				}
				pendingGeomInstructions.clear();
			}
		}
	}
	
	private void redrawMap() {
		bradetoManager.redrawMap();
	}	
	/**
	 * Requires setTileManager to have been called first. Without a running tile manager, queued
	 * geometry changes are applied at once through synchGeomData.
	 */
	private void redrawTiles() {
		if (tileManager.isRunning()){
			tileManager.redrawTiles();
		} else {
			synchGeomData();
		}
	}
	public void setTileManager(TileManager tileManager){
		this.tileManager = tileManager;
	}

	/* **********************************************************************************
	 * marker and geometry information is added to the drawing entities and geometry *****
	 * ********************************************************************************** */
	
	private void addMarkerOverlay(DrawingLevel level, MarkerOverlay mo) {
		// A marker whose location is not on the level is not added.
		mo.copyData();
		PointReference pr = mo.getLocation();
		if (pr.isOnLevel(level)) {
			level.addMarkerOverlay(mo);
		}
	}
	
	private void removeMarkerOverlay(DrawingLevel level, MarkerOverlay mo) {
		boolean idRemoved = level.removeMarkerOverlay(mo);
		if (idRemoved) {
			redrawMap();
		}
	}
	
	/**
	 * Redraws when either the removal or the re-add took effect: a marker moved off the level is
	 * removed and not re-added, yet the map still redraws.
	 */
	private void updateMarkerOverlay(DrawingLevel level, MarkerOverlay mo) {
		boolean redrawNeeded = level.removeMarkerOverlay(mo);
		mo.copyData();
		PointReference pr = mo.getLocation();
		if (pr.isOnLevel(level)) {
			level.addMarkerOverlay(mo);
			redrawNeeded = true;
		}
		if (redrawNeeded) {
			redrawMap();
		}
	}
	
	/**
	 * An overlay is added only to the level matching its own level id.
	 */
	private void addGeometryOverlay(DrawingLevel level, GeometryOverlay go) {
		go.copyData();
		if (level.getLevelId() == go.getLevelId()) {
			level.addGeometryOverlay(go);
			invalidateGeometry(go);
		}
	}
	
	private void removeGeometryOverlay(DrawingLevel level, GeometryOverlay go) {
		boolean redrawNeeded = level.removeGeometryOverlay(go);
		if (redrawNeeded) {
			invalidateGeometry(go);
		}
	}
	
	/**
	 * Removing and then adding invalidates the overlay's region on each step that takes effect.
	 */
	private void updateGeometryOverlay(DrawingLevel level, GeometryOverlay go) {
		removeGeometryOverlay(level, go);
		addGeometryOverlay(level, go);
	}
	
	/**
	 * An inlay without a geometry reference, or whose reference resolves to no geometry on the
	 * level, is not attached.
	 */
	private void addInlay(DrawingLevel level, GeometryInlay inlay) {
		GeomReference gr = inlay.getGeomReference();
		if (gr != null) {
			inlay.copyData();
			Geometry g = gr.getGeometry(level);
			if (g != null) {
				g.addInlay(inlay);
				invalidateGeometry(g);
			}
		}
	}
	
	/**
	 * Scans the level's base geometries and its overlays by inlay id, invalidating only those that
	 * report a removal; nothing happens before the geometry has loaded.
	 */
	private void removeInlay(DrawingLevel level, GeometryInlay inlay) {
		if (level.geometryLoaded()) {
			for(Geometry g : level.getGeometries()) {
				boolean redrawNeeded = g.removeInlay(inlay.getId());
				if (redrawNeeded) {
					invalidateGeometry(g);
				}
			}
			for(Geometry g : level.getGeometryOverlays()) {
				boolean redrawNeeded = g.removeInlay(inlay.getId());
				if (redrawNeeded) {
					invalidateGeometry(g);
				}
			}
		}
	}
	
	private void updateInlay(DrawingLevel level, GeometryInlay inlay) {
		removeInlay(level, inlay);
		addInlay(level, inlay);
	}

	/**
	 * Redraws only when the level reports that it removed a marker.
	 */
	private void removeMarkerAnnotation(DrawingLevel level, String mtag) {
		ArrayList<Annotation> al = new ArrayList<Annotation>();
		boolean redrawNeeded = level.removeMarkerOverlaysByName(mtag, al);
		if (redrawNeeded) {
			redrawMap();
		}
	}
	
	/**
	 * Invalidates each removed geometry overlay collected in the list, then strips inlays of the
	 * same name from base geometries and overlays.
	 */
	private void removeGeomAnnotation(DrawingLevel level, String mtag) {
		ArrayList<Annotation> al = new ArrayList<Annotation>();
		level.removeGeomOverlaysByName(mtag, al);
		for (Annotation a : al) {
			if (a instanceof GeometryOverlay) {
				invalidateGeometry((GeometryOverlay)a);
			}
		}
		if (level.geometryLoaded()) {
			for(Geometry g : level.getGeometries()) {
				boolean redrawNeeded = g.removeInlaysByName(mtag, null);
				if (redrawNeeded) {
					invalidateGeometry(g);
				}
			}
			for(Geometry g : level.getGeometryOverlays()) {
				boolean redrawNeeded = g.removeInlaysByName(mtag, null);
				if (redrawNeeded) {
					invalidateGeometry(g);
				}
			}
		}
	}
	
	/**
	 * Geometries with level id 0 or without bounds invalidate nothing; otherwise their bounding
	 * rectangle on that level is invalidated.
	 */
	void invalidateGeometry(Geometry g) {
		int lid = g.getLevelId();
		if (lid != 0) {
			RectF rect = g.getBounds();
			if (rect != null && tileManager != null){
				tileManager.invalidateRegion(lid, rect);
			}
		}
	}

}
