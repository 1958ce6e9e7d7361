/*
 * Holds a map marker annotation. Location and z-index are first stored as pending values and mark
 * the marker dirty. copyData then makes them active and drops the cached drawable, so loadDrawable
 * must run again to resolve the image from the theme. getMarkerXY reads only the active location,
 * so copyData must run after load or setLocation before positions are asked for. The name, detail,
 * links and click-handler flag together decide isClickable.
 */
package com.bradeto.mapapi.data;

import android.util.Log;

import com.bradeto.mapapi.render.AnchoredDrawable;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contains the data describing a marker
 * 
 */
public class MarkerOverlay implements MapObject, Annotation {
	private int annotationId = 0;
	private String annotationName;
	private PointReference pointRef;
	private PointReference pendingPointRef;
	private boolean isClickHandler = false;
	private int detailType = 0;
	private Object detailObject = null;
	private String name = null;
	private List<MapLink> links = null;
	private AnchoredDrawable anchoredDrawable;
	/**
	 * Holds one of the IMAGE_REF_ codes and says how imageRef is read in loadDrawable.
	 */
	private int imageRefType = 0;
	private Object imageRef;
	private int zIndex;
	private int pendingZIndex;

    public static final int IMAGE_REF_DEFAULT = 0;
    public static final int IMAGE_REF_NAMED = 1;
    public static final int IMAGE_REF_CUSTOM = 2;

    /**
     * Only setLocation, setZindex and the setImage methods set this flag; name, detail and link
     * setters take effect at once.
     */
    private boolean isDirty = false;      // Dirty means there are pending modifications

	public MarkerOverlay() {
		isDirty = false;
	}

	@Override
	public int getId() {
		return annotationId;
	}

	/**
	 * setLocation, setZindex and copyData lock the instance, so pending values are not changed
	 * halfway through a copy.
	 */
	public synchronized void setLocation(PointReference pointRef) {
		this.pendingPointRef = pointRef;
		isDirty = true;
	}

	public PointReference getLocation() {
		return pointRef;
	}
	
	public PointReference getPendingLocation() {
		return pendingPointRef;
	}

	public void setImageNamed(String markerName) {
		imageRef = markerName;
		imageRefType = IMAGE_REF_NAMED;
		isDirty = true;
	}
	
	public void setImageCustom(AnchoredDrawable anchoredDrawable) {
		imageRef = anchoredDrawable;
		imageRefType = IMAGE_REF_CUSTOM;
		isDirty = true;
	}
	
	public void setImageDefault() {
		imageRef = null;
		imageRefType = IMAGE_REF_DEFAULT;
		isDirty = true;
	}
	
	public Object getImageReference() {
		return imageRef;
	}
	
	public int getImageRefType() {
		return imageRefType;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setDetailValueList(List<DetailValue> valueList) {
		// The detail codes 2 (value list), 3 (html) and 4 (url) match those decoded by
		// ParsingHelper.loadDetailInfo.
		detailType = 2;
		detailObject = valueList;
	}

	public void setDetailHtml(String html) {
		detailType = 3;
		detailObject = html;
	}

	public void setDetailUrl(String url) {
		detailType = 4;
		detailObject = url;
	}

	public void clearDetail() {
		detailType = 0;
		detailObject = null;
	}

    @Override
    public void setDetail(int type, Object detail) {
        detailType = type;
        detailObject = detail;
    }

	@Override
	public int getDetailType() {
		return detailType;
	}

	@Override
	public Object getDetailObject() {
		return detailObject;
	}
	
	public void setMapLinks(List<MapLink> links) { 
		this.links = links;
	}
	
	@Override
	public List<MapLink> getLinks() {
		return links;
	}

	@Override
	public boolean isClickable() {
		// Any one condition is enough, so a marker with only a name set is clickable.
		boolean isClickable = ((isClickHandler) || (name != null) || (detailType != 0) || (links != null));
		return isClickable;
	}

	public void setIsClickHandler(boolean isClickHandler) {
		this.isClickHandler = isClickHandler;
	}

	@Override
	public boolean isClickHandler() {
		return isClickHandler;
	}

	@Override
	public float[] getMarkerXY(DrawingLevel level) {
		return pointRef.getXY(level);
	}

	@Override
	public String getAnnotationName() {
		return annotationName;
	}
	
	@Override
	public void setAnnotationName(String name) {
		annotationName = name;
	}

    @Override
    public synchronized void setZindex(int zIndex){
        this.pendingZIndex = zIndex;
		isDirty = true;
    }

    @Override
    public int getZIndex(){
        return this.zIndex;
    }
	
    public int getPendingZIndex(){
        return this.pendingZIndex;
    }
    
    /**
     * Copies any "pending" data into active data
     */
    @Override
    public synchronized void copyData() {
    	if (isDirty) {
    		zIndex = pendingZIndex;
			pointRef = pendingPointRef;
    		// The image reference may have changed, so the drawable is resolved again on the next
    		// loadDrawable.
    		anchoredDrawable = null;
    		isDirty = false;
    	}
    }

	/**
	 * A named reference is looked up in the theme, and a custom reference is used as given. The
	 * default type, or a reference whose object does not match its type, falls back to the theme
	 * marker "RedPin". The result is cached for getDrawable.
	 */
	public AnchoredDrawable loadDrawable(MapTheme theme) {
		// get the specified marker drawable
		AnchoredDrawable localAnchoredDrawable = null;
		boolean typeError = false;
		if ( imageRefType == IMAGE_REF_NAMED ) {
			if ( imageRef instanceof String ) {
				String markerName = (String) imageRef;
				localAnchoredDrawable = theme.getMarker(markerName);
			}
			else {
				typeError = true;
				Log.d("Bradeto", "Improperly image reference type for named marker");
			}
		}
		else if ( imageRefType == IMAGE_REF_CUSTOM ) {
			if ( imageRef instanceof AnchoredDrawable ) {
				localAnchoredDrawable =  (AnchoredDrawable) imageRef;			}
			else {
				typeError = true;
				Log.d("Bradeto", "Improperly image reference type for image url");
			}
		}
		
		// wants to use default or there was a problem getting the custom marker
		if ( imageRefType == IMAGE_REF_DEFAULT || typeError  ) {
			localAnchoredDrawable = theme.getMarker("RedPin");
		}
		
		this.anchoredDrawable = localAnchoredDrawable;
		return this.anchoredDrawable;
	}
	
	public AnchoredDrawable getDrawable() {
		return this.anchoredDrawable;
	}

	public static MarkerOverlay load(JSONObject markerJSON) throws Exception {
        MarkerOverlay mo = new MarkerOverlay();
		
        JSONArray pr = markerJSON.getJSONArray("pr"); 
		PointReference pointRef = ParsingHelper.getPointReference(pr);
        mo.pendingPointRef = pointRef;

        // Only the pending location is set here, so copyData must run before getMarkerXY can use
        // it.
        mo.isDirty = true;
        
        if (markerJSON.has("d")) { 		// has detail info
			JSONArray dt = markerJSON.getJSONArray("d");
			// The id passed is 0, so a standard detail (type 1) in the JSON ends up as no detail.
			ParsingHelper.loadDetailInfo(mo, dt, InfoObject.InfoObjectType.MARKER, 0);
    	}
		mo.name = markerJSON.optString("nm", null);
        
        // "in" (named marker) wins over "ic" (custom icon) when both are present.
        if ( markerJSON.has("in") ) {
        	mo.imageRef = markerJSON.getString("in");
        	mo.imageRefType = IMAGE_REF_NAMED;
        }
        else if ( markerJSON.has("ic") ) {
        	JSONObject jsonMarker = markerJSON.getJSONObject("ic");
        	mo.imageRef = MarkerIcon.load(jsonMarker);
        	mo.imageRefType = IMAGE_REF_CUSTOM;
        } else {
        	mo.imageRefType = IMAGE_REF_DEFAULT;
        }
         
        if ( markerJSON.has("lnk") ) {
			JSONArray jsonLinks = markerJSON.getJSONArray("lnk");
			mo.links = MapLink.getMapLinks(jsonLinks);
		}
		
        // Active and pending z-index are both set, so the later copyData keeps the value.
        mo.pendingZIndex = mo.zIndex = markerJSON.optInt("z", 0);
        
        return mo;
	}

	@Override
	public void doNotSetId(int id) {
		this.annotationId = id;
	}

}
