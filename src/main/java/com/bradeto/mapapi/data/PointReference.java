package com.bradeto.mapapi.data;

/**
* PointReference identifies a point location on the Map by a variety of methods depending on the extending class.
* The extending class accesses the desired location points through the getXY routine. 
*
*/
public interface PointReference {
	
	/**
	 * These codes are the first element of the stored JSON reference read by ParsingHelper;
	 * changing one changes how saved data parses.
	 */
	public static final int MAP_POINT_TYPE = 0;
	public static final int LAT_LON_POINT_TYPE = 1;
	public static final int ID_GEOM_TYPE = 2;
	public static final int ADDRESS_GEOM_TYPE = 3;

    /**
     * getXY returns the local points at the given drawing level.
     * @param level the drawing level of the view.
     * @return a two value float array with the <x, y> point for the referenced location on that level.
     */
    public float[] getXY(DrawingLevel level);

    /**
     * isOnLevel identifies if the current point reference is on the given drawing level.
     * @param level the drawing level to check.
     * @return true if the point reference is on that particular drawing level.   
     */
    public boolean isOnLevel(DrawingLevel level);

}
