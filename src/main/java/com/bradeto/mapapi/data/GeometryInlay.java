/*
 * Holds display data for a geometry that is found through a GeomReference: label, style, override
 * style, z-index, detail info, links and name. Label, style, override style and z-index use two
 * copies. The synchronized setters write the pending fields and set isDirty, and copyData moves
 * them into the live fields that getStyleName, hasLabelInfo and getLabelInfo read. load builds an
 * inlay from JSON and seeds the pending fields from the live ones. getGroupMemberInlay makes a
 * copy bound to one geometry by id, and mergeUnder fills that copy's null fields from another
 * inlay.
 */
package com.bradeto.mapapi.data;

import android.graphics.Paint;

import com.bradeto.mapapi.shape.RotRect;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeometryInlay implements Annotation, InfoObject
{
	/**
	 * Set by load from the "gr" array; getGroupMemberInlay replaces it with an IdGeomReference to
	 * a single geometry.
	 */
	private GeomReference geomRef;

	// data
	private int id;
	private String name;
	private int zIndex;
	private String annotationName;
	/**
	 * Null means default detail, as set by setDetailDefault; mergeUnder fills a null value from
	 * another inlay, while DETAIL_NONE is kept.
	 */
	private Integer detailType;
	private Object detailObject;
    private List<MapLink> links = null;

	private String labelRef;
	/**
	 * Null means no label info; hasLabelInfo tests this, and getLabelInfo switches on the unboxed
	 * value, so call it only when hasLabelInfo is true.
	 */
	private Integer labelType = null;
	private String styleName;
	private MStyle overrideStyle;

	/**
	 * Set by every pending setter and cleared only by copyData.
	 */
	private boolean isDirty = false;
	private String pendingLabelRef;
	private Integer pendingLabelType = null;
	private String pendingStyleName;
	private MStyle pendingOverrideStyle;
	private int pendingZIndex;


	public GeomReference getGeomReference()
	{
		return geomRef;
	}

	public void setGeomReference(GeomReference geomRef)
	{
		this.geomRef = geomRef;
	}

	/**
	 * Only the pending copy changes; getStyleName keeps returning the old name until copyData
	 * runs.
	 */
	public synchronized void setStyle(String styleName)
	{
		pendingStyleName = styleName;
		isDirty = true;
	}

	public synchronized void setOverrideStyle(MStyle overrideStyle)
	{
		pendingOverrideStyle = overrideStyle;
		isDirty = true;		
	}

	// dynamic label operations
	public synchronized void setLabelInfo(int labelType, String labelRef)
	{
		pendingLabelType = labelType;
		pendingLabelRef = labelRef;		
		isDirty = true;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String getName()
	{
		return name;		
	}

	public boolean detailTypeDefined()
	{
		return (detailType != null);
	}
	
	public int getDetailType()
	{
		// An undefined type reads as 0, the same value as DETAIL_NONE; use detailTypeDefined to
		// tell the two apart.
		return (detailType != null) ? detailType : 0;
	}

	public Object getDetailObject()
	{
		return detailObject;
	}

	public void setDetailValueList(List<DetailValue> valueList)
	{
		detailType = InfoObject.DETAIL_VALUE_LIST;
		detailObject = valueList;
	}
	public void setDetailHtml(String html)
	{
		detailType = InfoObject.DETAIL_HTML;
		detailObject = html;
	}
	public void setDetailUrl(String url)
	{
		detailType = InfoObject.DETAIL_URL_HTML;
		detailObject = url;
	}
	public void setDetailNone()
	{
		detailType = InfoObject.DETAIL_NONE;
	   detailObject = null;
	}
	public void setDetailDefault()
	{
		// Null rather than DETAIL_NONE, so a later mergeUnder can take the other inlay's detail.
		detailType = null;
	   detailObject = null;
	}
	public void setDetail(int detailType, Object detailObject)
	{
	    this.detailType = detailType;
	    this.detailObject = detailObject;
	}

    public void setLinks(List<MapLink> links) { this.links = links; }

	@Override
	public String getAnnotationName()
	{
		return annotationName;
	}

	@Override
	public void setAnnotationName(String annotationName)
	{
		this.annotationName = annotationName;
	}

	public synchronized void setZindex(int z)
	{
		pendingZIndex = z;
		isDirty = true;
	}

	public int getPendingZIndex()
	{
		return pendingZIndex;
	}

	public int getZIndex()
	{
		return zIndex;
	}

	/**
	 * Synchronized with the setters, so the live fields are taken from one consistent set of
	 * pending values. All five pending fields are copied together, so a field not set since load
	 * keeps its loaded value only because load seeded the pending copy.
	 */
	public synchronized void copyData()
	{
		if (isDirty)
		{
			zIndex = pendingZIndex;

			labelType = pendingLabelType;
			labelRef = pendingLabelRef;

			styleName = pendingStyleName;
			overrideStyle = pendingOverrideStyle;
			
			isDirty = false;	
		}
	}



	// parse geometry inlay
	public static GeometryInlay load(JSONObject json) throws Exception
	{
		GeometryInlay inlay = new GeometryInlay();

		JSONArray geomRefJson = json.getJSONArray("gr");
		inlay.geomRef = ParsingHelper.getGeomReference(geomRefJson);

		if(json.has("d")) {
			JSONArray detailJson = json.getJSONArray("d");
			ParsingHelper.loadDetailInfo(inlay, detailJson, InfoObject.InfoObjectType.INVALID, 0);
		}

		inlay.name = json.optString("nm", null);

		// optInt gives 0 when "lt" is missing, so a loaded inlay always has a non-null labelType;
		// 0 is LABEL_TYPE_NONE, for which getLabelInfo returns null.
		inlay.labelType = json.optInt("lt");
		inlay.labelRef = json.optString("lr", null);

		inlay.styleName = json.optString("s", null);

		inlay.zIndex = json.optInt("z", 0);

		if(json.has("os"))
		{
			JSONObject styleJSON = json.getJSONObject("os");
			inlay.overrideStyle = MStyle.load(styleJSON);
		}

		// Without this seeding, the first copyData after, say, setZindex(5) would copy null label
		// and style values over the ones just loaded.
		inlay.pendingLabelType = inlay.labelType;
		inlay.pendingLabelRef = inlay.labelRef;
		inlay.pendingStyleName = inlay.styleName;
		inlay.pendingOverrideStyle = inlay.overrideStyle;
		inlay.pendingZIndex = inlay.zIndex;

        if(json.has("lnk")) {
            JSONArray jsonLinks = json.getJSONArray("lnk");
            inlay.links = MapLink.getMapLinks(jsonLinks);
        }

		return inlay;
	}




	public int getId()
	{
		return id;
	}

	public void doNotSetId(int id)
	{
		this.id = id;
	}


	/**
	 * The copy gets the pending label, style and z-index values and isDirty = true, so its first
	 * copyData publishes them. Its live fields, override style and links start null, so mergeUnder
	 * can fill them. The new IdGeomReference has level id 0, which IdGeomReference matches on any
	 * level.
	 */
	GeometryInlay getGroupMemberInlay(Geometry geom, MapData mapData)
	{
		GeometryInlay copy = new GeometryInlay();

		copy.geomRef = new IdGeomReference(geom.getId());

		copy.id = id;
		copy.name = name;
		copy.annotationName = annotationName;

		copy.detailObject = detailObject;
		copy.detailType = detailType;

		copy.pendingLabelRef = pendingLabelRef;
		copy.pendingLabelType = pendingLabelType;

		copy.pendingStyleName = pendingStyleName;

		copy.pendingZIndex = pendingZIndex;

		copy.isDirty = true;

		return copy;
	}

	/**
	 * Nulls label and style so a following mergeUnder refills them; overrideStyle and name are not
	 * reset.
	 */
	void clear()
	{
		labelType = null;
		labelRef = null;
		
		styleName = null;
	}

	/**
	 * Only null fields are filled, so this inlay's own values win. Example: styleName "a" stays
	 * "a" whatever the other inlay holds, but a null styleName takes the other's "b". Merging
	 * several inlays in turn gives the earlier ones priority.
	 */
	void mergeUnder(GeometryInlay inlay)
	{
		if (labelType == null) labelType = inlay.labelType;
		if (labelRef == null) labelRef = inlay.labelRef;
		
		if (styleName == null) styleName = inlay.styleName;

		if (overrideStyle == null) overrideStyle = inlay.overrideStyle;
		if (name == null) name = inlay.name;
		if (detailType == null) detailType = inlay.detailType;
		if (detailObject == null) detailObject = inlay.detailObject;
        if (links == null) links = inlay.links;
	}

	 String getStyleName()
	{
		return styleName;
	}
	 MStyle getOverrideStyle()
		{
			return overrideStyle;
		}
     List<MapLink> getLinks() { return links; }

	 boolean hasLabelInfo()
	{
		return labelType != null;
	}

	 /**
	  * Returns null for LABEL_TYPE_NONE, for any unknown type and for a null labelRef; otherwise
	  * the creator of the matching type builds the label inside labelArea.
	  */
	 LabelInfo getLabelInfo(RotRect labelArea, MapTheme mapThemes, Paint textPaint, Geometry geom)
	{
		LabelInfo labelInfo = null;
		switch(labelType)
		{
			case LabelInfo.LABEL_TYPE_TEXT:
				if (labelRef != null)
					labelInfo = TextLabelInfo.createTextLabel(labelRef, labelArea, textPaint);
				break;

			case LabelInfo.LABEL_TYPE_ICON:
				if (labelRef != null)
					labelInfo = IconLabelInfo.createIconLabel(labelRef, labelArea, mapThemes);
				break;

			case LabelInfo.LABEL_TYPE_IMAGE:
				if (labelRef != null)
					labelInfo = ImageLabelInfo.createImageLabel(labelRef, labelArea);
				break;
		}
		return labelInfo;
	}
}
