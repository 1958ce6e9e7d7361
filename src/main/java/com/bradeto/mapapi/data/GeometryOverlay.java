/*
 * A Geometry whose shape, label, style, level and z-index can be changed at runtime. The
 * synchronized setters store into pending fields and set isDirty. copyData pushes them into the
 * Geometry base through its setInternal methods, updates zIndex and clears the render cache. The
 * public getters for these values return the pending copies, so they can differ from what is drawn
 * until copyData runs. loadOverlay parses a base geometry and then applies the level id and an
 * optional z-index through the pending setters.
 */
package com.bradeto.mapapi.data;

import com.bradeto.mapapi.shape.MShape;
import com.bradeto.mapapi.shape.RotRect;

import java.util.List;

import org.json.JSONObject;

public class GeometryOverlay  extends Geometry implements Annotation
{
    private String annotationName;

	/**
	 * Package-visible flag; set by the pending setters and cleared only by copyData.
	 */
	boolean isDirty = false;

	private String pendingGeometryType;
	private MShape pendingShape;
	private RotRect pendingLabelArea;
	private int pendingLabelType;
	private String pendingLabelRef;
	private boolean pendingExternalLabel;
	private String pendingStyleName;
	private MStyle pendingOverrideStyle;
	private int pendingLevelId;

	private int zIndex;
	private int pendingZIndex;

	public static Geometry load(JSONObject object) throws Exception
	{
		return loadOverlay(object);
	}


 	public synchronized void setGeometryType(String type)
 	{
 		pendingGeometryType = type;
		isDirty = true;
 	}

 	/**
 	 * Returns the pending type, not the one the base currently draws with.
 	 */
 	public String getGeometryType()
 	{
 		return pendingGeometryType;
 	}

 	public synchronized void setShape(MShape shape)
 	{
 		pendingShape = shape;
		isDirty = true;
 	}

 	public MShape getShape()
 	{
 		return pendingShape;
 	}

 	public synchronized void setLabelArea(RotRect labelArea)
 	{
 		pendingLabelArea = labelArea;
		isDirty = true;
 	}

 	public RotRect getLabelArea()
 	{
 		return pendingLabelArea;
 	}


 	public synchronized void setLabelType(int labelType)
 	{
 		pendingLabelType = labelType;
		isDirty = true;
 	}

 	public int getLabelType()
 	{
 		return pendingLabelType;
 	}

 	public synchronized void setLabelRef(String labelRef)
 	{
 		pendingLabelRef = labelRef;
		isDirty = true;
 	}

 	public String getPendingLabelRef()
 	{
 		return pendingLabelRef;
 	}



 	public synchronized void setExternalLabel(boolean externalLabel)
 	{
 		pendingExternalLabel = externalLabel;
		isDirty = true;
 	}

 	public boolean getPendingExternalLabel()
 	{
 		return pendingExternalLabel;
 	}


 	public synchronized void setStyle(String styleName)
 	{
 		pendingStyleName = styleName;
		isDirty = true;
 	}

 	public String getPendingString()
 	{
 		return pendingStyleName;
 	}

 	public synchronized void setOverrideStyle(MStyle overrideStyle)
 	{
 		pendingOverrideStyle = overrideStyle;
		isDirty = true;
 	}

 	public MStyle getPendingOverrideStyle()
 	{
 		return pendingOverrideStyle;
 	}

 	/**
 	 * Overrides the base setter to buffer the value; copyData and the base code reach the real one
 	 * through super.setLevelId.
 	 */
 	public synchronized void setLevelId(int levelId)
 	{
 		pendingLevelId = levelId;
		isDirty = true;
 	}

 	public int getPendingLevelId()
 	{
 		return pendingLevelId;
 	}

 	/**
 	 * Name, detail, links and marker position go straight to the base, without the pending copy or
 	 * isDirty.
 	 */
 	public synchronized void setName(String name)
 	{
 		super.setInternalName(name);
 	}

    public void setDetailValueList(List<DetailValue> valueList)
    {
    	super.setDetail(InfoObject.DETAIL_VALUE_LIST, valueList);
    }
    public void setDetailHtml(String html)
    {
    	super.setDetail(InfoObject.DETAIL_HTML, html);
    }
    public void setDetailUrl(String url)
    {
    	super.setDetail(InfoObject.DETAIL_URL_HTML, url);
    }
    public void clearDetail()
    {
    	super.setDetail(InfoObject.DETAIL_NONE, null);
    }

    @Override
    public void setDetail(int detailType, Object detailObject)
    {
    	super.setDetail(detailType, detailObject);
    }

    public synchronized void setLinks(List<MapLink> links) {
        super.setInternalLinks(links);
    }

    public synchronized void setMarkerXY(float[] markerXY) {
        super.setInternalMarkerXY(markerXY);
    }

	public String getAnnotationName()
	{
		return annotationName;
	}

	public synchronized void setAnnotationName(String name)
	{
		annotationName = name;
	}

	// Drawing order relative to other overlays
	public synchronized void setZindex(int z)
	{
		pendingZIndex = z;
		isDirty = true;
	}

	/**
	 * Gets z-index.
	 *
	 * @return z-index
	 */
	public int getZIndex()
	{
		return zIndex;
	}


	public int getPendingZIndex()
	{
		return pendingZIndex;
	}



	/**
	 * Every pending field overwrites the base at once, so each must hold a valid value before the
	 * first publish. clearRenderCache drops drawing data built from the old shape and style, so
	 * the next draw uses the new ones.
	 */
	public synchronized void copyData()
	{
		if (isDirty)
		{
			super.setInternalGeometryType(pendingGeometryType);
			super.setInternalShape(pendingShape);
			super.setInternalLabelArea(pendingLabelArea);

			super.setInternalLabelType(pendingLabelType);
			super.setInternalLabelRef(pendingLabelRef);
			super.setInternalExternalLabel(pendingExternalLabel);

			super.setInternalStyleName(pendingStyleName);
			super.setInternalOverrideStyle(pendingOverrideStyle);
			
			zIndex = pendingZIndex;
			super.setLevelId(pendingLevelId);
			clearRenderCache();
			isDirty = false;
		}
	}



	public static GeometryOverlay loadOverlay(JSONObject json) throws Exception
	{
		GeometryOverlay geomOverlay = new GeometryOverlay();
		loadGeometry(geomOverlay, json);
		geomOverlay.copyToGeomOverlay(geomOverlay);
		// "lid" is required; getInt throws when it is missing. This call reaches the buffering
		// override, so the level takes effect at the next copyData.
		int levelId = json.getInt("lid");
		geomOverlay.setLevelId(levelId);
		// MIN_VALUE marks a missing "z", which leaves pendingZIndex at 0. Example: {"z":3} sets
		// pendingZIndex to 3 while getZIndex still returns 0 until copyData.
		int zIndex = json.optInt("z", Integer.MIN_VALUE);
		if (zIndex != Integer.MIN_VALUE)
			geomOverlay.setZindex(zIndex);
		return geomOverlay;
	}

	public void doNotSetId(int id)
	{
		super.setGeomId(id);
	}
}
