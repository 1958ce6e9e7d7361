package com.bradeto.mapapi.data;

/**
 * Listen for certain events from map data
 */
public interface CommunityChangedListener {
	/**
	 * The request community changed or was loaded
	 */
	static final int COMMUNITY_CHANGED = 0x00000001;
	/**
	 * The request community metadata finished loading
	 */
	static final int META_DATA_LOADED = 0x00000002;
	/**
	 * The current drawing changed (but not the community)
	 */
	static final int DRAWING_CHANGED = 0x00000004;	
	/**
	 * The drawings's entities (POI and address matching info) finished loading
	 */
	static final int ENTITIES_LOADED = 0x00000008;
	/**
	 *  The current level changed (but not the community or drawing)
	 */
	static final int LEVEL_CHANGED = 0x00000010;
	/**
	 * The geometry has been loaded for the current level
	 */
	static final int GEOMETRY_LOADED = 0x00000020;    
	/**
	 * The current level and associated data has been fully loaded and is ready for map positioning
	 */
    static final int LEVEL_READY = 0x00000040;
    
    /**
     * Receive a callback when the {@link Community} changes 
     * @param community		the new community
     * @param drawing		the new drawing
     * @param level			the new level
     * @param changeType	the describes the change in data and can contain flag bitmask values such as {@link #DRAWING_CHANGED} <br><br>
     * Example:
     * <pre>
     * 		if ((changeType & COMMUNITY_CHANGED) == COMMUNITY_CHANGED) {
     * 			// the community has changed
     *			...
     * 		}
     * </pre>
     */
    public void onCommunityChanged(Community community, Drawing drawing, DrawingLevel level, int changeType);
    /**
     * Reports an error loading the community or drawing data
     * @param errorType		the type of error that occurred
     * @param communityId	the ID of the community that had an error loading
     * @param drawingId		the ID of the drawing that had an error loading
     * @param levelId		the ID of the level that had an error loading
     * @param changeType	the describes the change in data and can contain flag bitmask values such as {@link #DRAWING_CHANGED}
     */
    public void onCommunityError(int errorType, int communityId, int drawingId, int levelId, int changeType);

}
