/*
 * Holds one drawing parsed from JSON: its id, size, rotation, map types, levels and, once set
 * later, its entities, plus an affine transform between map XY and lon/lat. load reads the fields,
 * builds forward and inverse matrices, parses any levels and derives the zcontexts array;
 * setLevels re-derives zcontexts, and doAddressMatch links loaded entities to geometries on
 * geometry-loaded levels, reporting each match to MapData.
 */
package com.bradeto.mapapi.data;

import android.graphics.Matrix;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a single geographic area.  Public venues may have a single drawing
 * and venues with multiple levels or physical connectivity such as malls may have 
 * multiple drawings.
 */
public class Drawing {
	
    private static final float DELTA_LAT_PER_METER = 9.009e-6f;
	private static final int AFFINE_TRANSFORM_MXX = 0;
	private static final int AFFINE_TRANSFORM_MXY = 2;
	private static final int AFFINE_TRANSFORM_MX0 = 4;
	private static final int AFFINE_TRANSFORM_MYX = 1;
	private static final int AFFINE_TRANSFORM_MYY = 3;
	private static final int AFFINE_TRANSFORM_MY0 = 5;
	/**
	 * Reserved zcontext value, used first in the zcontexts of a drawing with a single level.
	 */
	public static final int GLOBAL_ZCONTEXT = 0;
			
	private int drawingId;
	private String name;
	private boolean isRoot;
	private Community community;
	private List<DrawingLevel> levelList = null;
	private List<Entity> entityList = null;
	private List<MapTypeInfo> mapTypes;
	private float width;
	private float height;
	private float offsetAngleRad;
	private int[] zcontexts;
	
	/**
	 * Both matrices hold only the 2x2 linear part with zero translation; the origin offsets are
	 * kept as doubles beside them so float matrices never carry full coordinates and lose their
	 * precision.
	 */
	private Matrix mapToLatLon;
	private Matrix latLonToMap;
	private double lonForMapX0;
	private double latForMapY0;
	
	private MapTheme mapTheme = null;
	
	@Override
	public String toString() {
		return getName();
	}

	public int getDrawingId() {
		return drawingId;
	}
	
	public int[] getZcontexts() {
		return zcontexts;
	}

	public Community getCommunity() {
		return community;
	}

	public String getName() {
		return name;
	}

	public List<DrawingLevel> getLevels() {
		return levelList;
	}

	/**
	 * Picks the first level flagged main, else the first level, else null when levels are absent
	 * or empty.
	 */
	public DrawingLevel getMainLevel() {
		if (levelList != null) {
			for (DrawingLevel level : levelList) {
				if (level.getIsMain()) {
					return level;
				}
			}
			if (levelList.size() > 0) {
				return levelList.get(0);
			}
		}
		return null;
	}
	
	public List<Entity> getEntities() {
		return entityList;
	}
	
	/**
	 * Indicate if this drawing has been fully loaded
	 * @return	true if the entities are fully loaded, but not necessarily the geometry for any level, otherwise false
	 */
	public boolean entitiesLoaded() {
		return (entityList != null);
	}

	public List<MapTypeInfo> getMapTypes() {
		return mapTypes;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public float getOffsetAngleRad() {
		return offsetAngleRad;
	}

	public boolean getIsRoot() {
		return isRoot;
	}
		
	/**
	 * Applies the linear matrix first, then adds the origin offsets; both arrays need two
	 * elements, index 0 being longitude.
	 */
	public void mapXYtoLatLon(double[] lonlatOut, float[] mapXY) {
		float[] temp = new float[2];
    	mapToLatLon.mapPoints(temp, mapXY);
    	lonlatOut[0] = temp[0] + lonForMapX0;
    	lonlatOut[1] = temp[1] + latForMapY0;
	}

	/**
	 * Reverse of mapXYtoLatLon: subtracts the offsets in double precision, then applies the
	 * inverse matrix in place.
	 */
	public void latLonToMapXY(float[] mapXYOut, double[] lonlat) {
    	mapXYOut[0] = (float)(lonlat[0] - lonForMapX0);
		mapXYOut[1] = (float)(lonlat[1] - latForMapY0);
    	latLonToMap.mapPoints(mapXYOut);    		
	}
	
	/**
	 * Maps a vector one meter of latitude long through the inverse matrix; with no translation in
	 * it the offsets are skipped, and the vector length is map units per meter. workingArray is
	 * overwritten and needs two floats.
	 */
	public float getMapXYPerMeters(float[] workingArray) {
		workingArray[0] = 0;
		workingArray[1] = DELTA_LAT_PER_METER;
		latLonToMap.mapPoints(workingArray);
		return (float)Math.sqrt(workingArray[0] * workingArray[0] + workingArray[1] * workingArray[1]);
	}
	
	public void setMapTheme(MapTheme mapTheme) {
		this.mapTheme = mapTheme;
	}
	
	public MapTheme getMapTheme() {
		return mapTheme;
	}
	
    /**
     * id, nm, t, ar, h, w and mt are required and throw when absent; r is read leniently and
     * defaults to false, and without lvl levelList stays null.
     */
    public static Drawing load(JSONObject drawingJSON) throws Exception{
        Drawing drawing = new Drawing();
        drawing.drawingId = drawingJSON.getInt("id");
        drawing.isRoot = BooleanParser.getBoolean(drawingJSON, "r");
        drawing.name = drawingJSON.getString("nm");
        loadTransforms(drawing, drawingJSON.getJSONArray("t"));
        
        drawing.offsetAngleRad = (float)drawingJSON.getDouble("ar");
        drawing.height = (float)drawingJSON.getDouble("h");
        drawing.width = (float)drawingJSON.getDouble("w");
        
        JSONArray mtsArray = drawingJSON.getJSONArray("mt");
        int count = mtsArray.length();
        drawing.mapTypes = new ArrayList<MapTypeInfo>(count);
        for (int i = 0; i < count; i++) {
        	JSONArray mtArray = mtsArray.getJSONArray(i);
        	MapTypeInfo mapTypeInfo =  new MapTypeInfo();
        	mapTypeInfo.mapType = mtArray.getString(0);
        	mapTypeInfo.version = mtArray.getInt(1);
        	drawing.mapTypes.add(mapTypeInfo);
        }
        
        if (drawingJSON.has("lvl")) {
	        drawing.levelList = new ArrayList<DrawingLevel>();
	        JSONArray levels = drawingJSON.getJSONArray("lvl");
	        int count2 = levels.length();
	        for (int i = 0; i < count2; i++) {
	            JSONObject levelJSON = levels.getJSONObject(i);
	            DrawingLevel level = DrawingLevel.load(levelJSON);
	            drawing.levelList.add(level);
	        }
        }
        drawing.setZcontexts();        
        return drawing;
    }

	/**
	 * Places the first four values so that x' = t0*x + t2*y and y' = t1*x + t3*y, and reads values
	 * 4 and 5 as the lon and lat offsets.
	 */
	private static void loadTransforms(Drawing drawing, JSONArray jsonArray) throws Exception {
		float[] params = new float[9];
		params[0] = (float)jsonArray.getDouble(0);
		params[3] = (float)jsonArray.getDouble(1);
		params[1] = (float)jsonArray.getDouble(2);
		params[4] = (float)jsonArray.getDouble(3);
		
		params[2] = 0;
		params[5] = 0;
		params[6] = 0;
		params[7] = 0;
		params[8] = 1;

		Matrix matrix = new Matrix();		
		matrix.setValues(params);
		drawing.mapToLatLon = matrix;
		
		//Check if we can compute the inverse
		float a = params[0];
		float b = params[3];
		float c = params[1];
		float d = params[4];
		float determinate = a * d - b * c;
        // A zero determinant means the linear part has no inverse, so loading the drawing fails
        // here instead of leaving an unusable latLonToMap.
        if(determinate == 0) {
        	throw new Exception("Error inverting transformation");
        }
        
        //reuse the params array to compute the inverse
		params[0] = d / determinate;
		params[3] = -b / determinate;
		params[1] = -c / determinate;
		params[4] = a / determinate;
		Matrix invMatrix = new Matrix();
		invMatrix.setValues(params);
		drawing.latLonToMap = invMatrix;
        
		float[] x = new float[] { AFFINE_TRANSFORM_MX0, AFFINE_TRANSFORM_MY0 };
		matrix.mapPoints(x);
		invMatrix.mapPoints(x);		
		drawing.lonForMapX0 = jsonArray.getDouble(4);
		drawing.latForMapY0 = jsonArray.getDouble(5);        
	}
	
	void setCommunity(Community community) {
		this.community = community;
	}
	
	void setLevels(List<DrawingLevel> levelList) {
		this.levelList = levelList;
		setZcontexts();
	}
	
	void setEntities(List<Entity> entityList) {
		this.entityList = entityList;
	}
	
	/**
	 * Does nothing until entities are set; each unmatched address is resolved on every
	 * geometry-loaded level, adding the entity as identifier or contents of the found geometry.
	 */
	void doAddressMatch(MapData mapData) {
		if (entityList != null) {
			for (DrawingLevel level : levelList) {
				if (level.geometryLoaded()) {
					for (Entity entity : entityList) {
						List<EntityAddress> eal = entity.getAddressList();
						if (eal != null) {
							for (EntityAddress ea : eal) {
								if (!ea.isMatched()) {
									GeomReference gr = ea.getGeomRef();
									Geometry geom = gr.getGeometry(level);
									if (geom != null) {
										if (ea.isIdentifier()) {
											geom.addIdEntity(entity);
										} else {
											geom.addContentsEntity(entity);
										}
										mapData.geometryMatched(geom);
									}
								}
							}
						}		
					}
				}
			}
		}
	}
	
	/**
	 * Makes entitiesLoaded report false again until setEntities runs.
	 */
	synchronized void clearEntities() {		
		this.entityList = null;
	}
	
	/**
	 * Several levels give {drawingId}; a single level gives {GLOBAL_ZCONTEXT, drawingId}; no
	 * levels or a null list give an empty array.
	 */
	private void setZcontexts() {
		if (levelList != null) {
			if (levelList.size() > 1) {
				zcontexts = new int[] { drawingId };
			} else if (levelList.size() == 1) {
				zcontexts = new int[] { GLOBAL_ZCONTEXT, drawingId };				
			} else {
				zcontexts = new int[0];
			}
		} else {
			zcontexts = new int[0];
		}
	}
}
