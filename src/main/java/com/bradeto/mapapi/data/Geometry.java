/*
 * Holds one map geometry parsed from JSON: its shape, label area, marker point, style, and detail
 * data. It works out what is shown for it by layering attached inlays and ID entities over its own
 * values. load and loadGeometry fill the fields from short JSON keys and compute bounds, and level
 * code then attaches entities and inlays, which reset infoConfigured. Name, detail and links are
 * resolved lazily in loadInfo, and style and label are resolved lazily on first render. Each
 * prefers the effective inlay, then ID entities, then the geometry's own fields. With several
 * inlays, they are kept sorted by Z-index and merged into a separate effective inlay.
 */
package com.bradeto.mapapi.data;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bradeto.mapapi.shape.MShape;
import com.bradeto.mapapi.shape.RotRect;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class Geometry implements MapObject {
	
	/**
	 * Separator used by getEntityLabelListText when joining the label texts of several ID
	 * entities.
	 */
	public static final String LIST_DELIMITER = ", ";
	
	/**
	 * Initial capacity of inlayList, created when a second distinct inlay is added.
	 */
	private static final int INLAY_LIST_SIZE = 5;
	
	private int geomId;
	/**
	 * Read from key "r" only in load; loadGeometry never sets it.
	 */
	private boolean isRoot;

	private MShape shape;
	private String geometryType;
	private RotRect labelArea;
	private boolean externalLabel;
	/**
	 * Either null or a two-element {x, y} array, set only when both "mx" and "my" are present.
	 */
	private float[] markerXY;
	
	/**
	 * Union of the shape bounds and the label area bounds, rebuilt by computeBounds whenever the
	 * shape or label area is set.
	 */
	private RectF bounds;
	
	/**
	 * Geometry's own detail, used by loadInfo only when neither the effective inlay nor any ID
	 * entity supplies one.
	 */
	private int detailType = 0;
	private Object detailObject = null;
	private List<MapLink> mapLinks = null;
	
	/**
	 * ID entities change the resolved name, detail, style and label, while contents entities are
	 * only stored and returned.
	 */
	private List<Entity> idEntities = null;
	private List<Entity> contentsEntities = null;
	
	private int levelId = 0;
	
	//Only one of effectiveInlay vs inlayList will be used, not both (to conserve memory)
	private GeometryInlay effectiveInlay = null; //Used when there is only one inlay.
	/**
	 * Once inlayList exists, effectiveInlay is a separate GeometryInlay holding the merge of all
	 * list members, rebuilt by updateEffectiveInlay.
	 */
	private List<GeometryInlay> inlayList = null; //List of GeometryInlays ordered by ascending Z-index. Only used when multiple GeometryInlays
	
	/**
	 * Render cache: both are reset by clearRenderCache, so style and label are rebuilt on the next
	 * render call.
	 */
	private boolean labelConfigured = false;
	private MStyle style = null;
	private LabelInfo labelInfo = null;
	
	//Effective name/detail information (based on inlays/ID entities).
	//This is calculated dynamically, not at load time.
	private boolean infoConfigured = false;
	private String name;
	private String styleName;
	private MStyle overrideStyle;
	private int labelType;
	private String labelRef;
	
	/**
	 * Outputs of loadInfo, meaningful only while infoConfigured is true.
	 */
	private String effectiveName;
	private int effectiveDetailType;
	private Object effectiveDetailObject;
	private List<MapLink> effectiveMapLinks;
	
	private GeometryAddress geomAddress;
	
	@Override
	public String toString() {
		// Goes through getName, so it can trigger loadInfo and can return null.
		return this.getName();
	}
	
	@Override
	public int getId() {
		return geomId;
	}

	public boolean getIsRoot() {
		return isRoot;
	}
	
	public RotRect getLabelArea() {
		return labelArea;
	}
	
	public boolean getExternalLabel() {
		return externalLabel;
	}
	
	public String getType() {
		return this.geometryType;
	}
	
	public GeometryAddress getGeometryAddress() {
		return geomAddress;
	}

	public List<Entity> getEntities() {
		return idEntities;
	}
	
	public List<Entity> getInternalEntities() {
		return contentsEntities;
	}

	public int getLevelId() {
		return levelId;
	}
	
	public RectF getBounds() {
		return this.bounds;
	}
	
	/**
	 * Returns the label reference of this Geometry.
	 */
	protected String getLabelRef() {
		return labelRef;
	}
	
	/**
	 * Returns the style name set on this Geometry.
	 */
	protected String getGeomStyleName() {
		return styleName;
	}
	
	protected MStyle getOverrideStyle() {
		return overrideStyle;
	}

	@Override
	public String getName() {
		// Lazily resolves all effective info at once; the other effective getters share the same
		// infoConfigured flag.
		if(!infoConfigured) {
			loadInfo();
		}
		return effectiveName;
	}	
	
	@Override
	public int getDetailType() {
		if(!infoConfigured) {
			loadInfo();
		}
		return effectiveDetailType;
	}
	
	@Override
	public Object getDetailObject() {
		if(!infoConfigured) {
			loadInfo();
		}
		return effectiveDetailObject;
	}	
	
	@Override
	public List<MapLink> getLinks() {
		if (!infoConfigured) {
			loadInfo();
		}
		return effectiveMapLinks;
	}
	
	@Override
	public boolean isClickable() {
		// A geometry is clickable only if inlay, entity or own data resolves a non-null name.
		return getName() != null;
	}

	@Override 
	public boolean isClickHandler() {
		return false;
	}
	
	@Override 
	public float[] getMarkerXY(DrawingLevel level) {
		// The level argument is ignored; the same stored point (possibly null) is returned for
		// every level.
		return markerXY;
	}
	
	/**
	 * labelInfo itself is kept; it is replaced on the next loadLabelInfo call, which runs because
	 * labelConfigured is false.
	 */
	public void clearRenderCache() {
		this.labelConfigured = false;
		this.style = null;
	}
	
	public void renderShape(Canvas canvas, float mapDensity, MapTheme render) {
		if(this.shape != null) {
			// The style is resolved once and cached until clearRenderCache; it may stay null if
			// the theme returns none, in which case nothing is drawn.
			if(this.style == null) {
				this.loadStyle(render);
			}
			
			if (this.style != null) {
				if (this.shape != null) {
					this.shape.renderShape(canvas, mapDensity, style);
				}
			}
		}
	}

	/**
	 * The style is loaded before the label because loadLabelInfo takes its text paint from the
	 * style.
	 */
	public void renderLabel(Canvas canvas, float mapDensity, float degToSouth, MapTheme render) {
		if(this.style == null) {
			this.loadStyle(render);
		}
		
		if(!this.labelConfigured) {
			this.loadLabelInfo(render);
		}
		
		if (this.labelInfo != null) {	
			labelInfo.renderLabel(canvas, mapDensity, degToSouth);
		}
	}
	
	/**
	 * Key "id" is required, since getInt throws if it is absent.
	 */
	public static Geometry load(JSONObject jobj) throws Exception {
		Geometry geom = new Geometry();
		geom.geomId = jobj.getInt("id");
		geom.isRoot = BooleanParser.getBoolean(jobj, "r");
		loadGeometry(geom, jobj);
		
		return geom;
	}
	
	/**
	 * Shared parser. Key "t" is required, while the other keys are optional. Label array "l" holds
	 * x, y, width, height and angle in radians. The "el" flag is read only when that array is
	 * present.
	 */
	protected static final void loadGeometry(Geometry geom, JSONObject jobj) throws Exception {
		geom.shape = MShape.loadShape(jobj);
		
		if(jobj.has("l")) {
			JSONArray labelJarray = jobj.getJSONArray("l");
		    float labX = (float) labelJarray.getDouble(0);
		    float labY = (float) labelJarray.getDouble(1);
		    float labWidth = (float) labelJarray.getDouble(2);
		    float labHeight = (float) labelJarray.getDouble(3);
		    float angleRad = (float) labelJarray.getDouble(4);
			geom.labelArea = new RotRect(labX, labY, labWidth, labHeight, angleRad);
			geom.externalLabel = BooleanParser.getBoolean(jobj, "el");
		}
		else {
			geom.labelArea = null;
			geom.externalLabel = false;
		}
		
		if(jobj.has("mx") && jobj.has("my")) {
		    float mx = (float) jobj.getDouble("mx");
		    float my = (float) jobj.getDouble("my");
			geom.markerXY = new float[] {mx,my};
		}
		else {
			geom.markerXY = null;
		}
		
		
		geom.geometryType = jobj.getString("t");
		// optString with a null default leaves the style name null when "s" is absent, so
		// getStyleName falls back further.
		geom.styleName = jobj.optString("s", null);
		// Without "os" the field is left as it was, which is null for a geometry created by load.
		if(jobj.has("os")) {
			JSONObject styleJSON = jobj.getJSONObject("os");
			geom.overrideStyle = MStyle.load(styleJSON);
		}
		
		geom.name = jobj.optString("nm", null);
		geom.labelType = jobj.optInt("lt", 0);
		geom.labelRef = jobj.optString("lr", null);
		
		if(jobj.has("d")) {
			JSONArray detailJA = jobj.getJSONArray("d");
			DetailReceiverObject dro = new DetailReceiverObject();
			// The detail array is parsed into a receiver object, and the resulting type and object
			// are copied out.
			ParsingHelper.loadDetailInfo(dro, detailJA, InfoObject.InfoObjectType.GEOMETRY, geom.geomId);
			geom.detailType = dro.detailType;
			geom.detailObject = dro.detailObject;
		}
		else {
			geom.detailType = 0;
			geom.detailObject = null;
		}
		
		geom.geomAddress = GeometryAddress.load(jobj);
		// As with "os", the links stay unchanged when "lnk" is absent.
		if(jobj.has("lnk")) {
			JSONArray jmapLinks = jobj.getJSONArray("lnk");
			geom.mapLinks = MapLink.getMapLinks(jmapLinks);
		}
		
		// This must run last because the bounds depend on both the shape and the label area parsed
		// above.
		geom.computeBounds();
	}
	
	public boolean hitCheck(float mx, float my) {
		if(this.shape != null) {
			return this.shape.hitCheck(mx, my);
		}
		return false;
	}
	
	protected void setInternalGeometryType(String geomType) {
		this.geometryType = geomType;
	}
	
	/**
	 * The shape and label area setters recompute bounds, while the other internal setters do not
	 * touch bounds or the caches.
	 */
	protected void setInternalShape(MShape shape) {
		this.shape = shape;
		this.computeBounds();
	}
	
	protected void setInternalLabelArea(RotRect labelArea) {
		this.labelArea = labelArea;
		this.computeBounds();
	}
	
	protected void setInternalLabelType(int labelType) {
		this.labelType = labelType;
	}
	
	protected void setInternalLabelRef(String labelRef) {
		this.labelRef = labelRef;
	}
	
	protected void setInternalName(String name) {
		this.name = name;
	}
	
	protected void setInternalExternalLabel(boolean externalLabel) {
		this.externalLabel = externalLabel;
	}
	
	protected void setInternalMarkerXY(float[] markerXY) {
		this.markerXY = markerXY;
	}
	
	protected void setInternalLinks(List<MapLink> links) {
		mapLinks = links;
	}
	
	protected void setInternalStyleName(String styleName) {
		this.styleName = styleName;
	}
	
	protected void setInternalOverrideStyle(MStyle style) {
		this.overrideStyle = style;
	}
	
	protected void setGeomId(int id) {
		this.geomId = id;
	}
	
	/**
	 * Copies this geometry's own fields, not the values resolved from inlays or entities.
	 */
	protected void copyToGeomOverlay(GeometryOverlay geomOverlay) {
		geomOverlay.setGeometryType(this.geometryType);
		
		geomOverlay.setShape(this.shape);
		geomOverlay.setLabelArea(this.labelArea);
		geomOverlay.setLabelType(this.labelType);
		geomOverlay.setLabelRef(this.labelRef);
		geomOverlay.setExternalLabel(this.externalLabel);
		geomOverlay.setStyle(this.styleName);
		geomOverlay.setOverrideStyle(this.overrideStyle);
	}
	
	
	
	
	/*************************************************************************************************************
	 *                                                 Level-level Functions *
	 ***********************************************************************************************************/

	void setLevelId(int id) {
		this.levelId = id;
	}
	
	/**
	 * ID entities affect name, style and label, so both the info and render caches are
	 * invalidated. An entity already in the list by equals is not added again.
	 */
	void addIdEntity(Entity entity) {
		infoConfigured = false;
		clearRenderCache();
		
		if(this.idEntities == null) {
			this.idEntities = new ArrayList<Entity>();
		}
		if(!this.idEntities.contains(entity)) {
			this.idEntities.add(entity);
		}
	}
	
	/**
	 * Contents entities do not feed style or label, so only the info flag is reset here.
	 */
	void addContentsEntity(Entity entity) {
		infoConfigured = false;
		if(this.contentsEntities == null) {
			this.contentsEntities = new ArrayList<Entity>();
		}
		if(!this.contentsEntities.contains(entity)) {
			this.contentsEntities.add(entity);
		}
	}
	
	/**
	 * The first inlay is held directly as effectiveInlay. A second distinct inlay moves the first
	 * into a new list, nulls effectiveInlay, then inserts and re-merges. Adding the sole inlay
	 * again is a no-op.
	 */
	void addInlay(GeometryInlay inlay) {
		infoConfigured = false;
		clearRenderCache();
		
		if(inlayList == null) {
			if(effectiveInlay == null) {
				effectiveInlay = inlay;
				return;
			}
			
			if(effectiveInlay == inlay) {
				return;
			}
			
			inlayList = new ArrayList<GeometryInlay>(INLAY_LIST_SIZE);
			inlayList.add(effectiveInlay);
			effectiveInlay = null;
		}
		
		addToInlayList(inlay);
	}
	
	
	/**
	 * With a list, only members are searched, because effectiveInlay is then a merged object whose
	 * id need not match any member.
	 */
	boolean hasInlay(int annoId) {
		if(this.inlayList != null) {
			for(GeometryInlay inlay : inlayList) {
				if(inlay.getId() == annoId) {
					return true;
				}
			}
			return false;
		}
		
		if(effectiveInlay != null) {
			return (effectiveInlay.getId() == annoId);
		}
		return false;
	}
	
	
	/**
	 * Removes only the first inlay with a matching id. For example, a list of two that drops to
	 * one keeps a one-element list and rebuilds the merge from it; only an empty list nulls both
	 * fields.
	 */
	boolean removeInlay(int annoId) {
		GeometryInlay removedInlay = null;
		int count;
		
		if(inlayList != null) {
			count = inlayList.size();
			for(int i = 0; i < count; i++) {
				GeometryInlay temp = inlayList.get(i);
				
				if(temp.getId() == annoId) {
					removedInlay = temp;
					inlayList.remove(i);
					break;
				}
			}
		}
		else if(effectiveInlay != null) {
			if(annoId == effectiveInlay.getId()) {
				removedInlay = effectiveInlay;
				effectiveInlay = null;
			}
		}

		if(removedInlay != null) {
			infoConfigured = false;
			clearRenderCache();
			updateEffectiveInlay();
		}
		
		return removedInlay != null;
	}
	
	/**
	 * Removes every inlay whose name matches, and annoName must be non-null. After a removal, i is
	 * not advanced, so the shifted element is checked. Example: names [A,B,A] for A removes index
	 * 0, skips B, then removes the last A, leaving [B].
	 */
	boolean removeInlaysByName(String annoName, List<Annotation> deletedInlays) {
		boolean removedInlay = false;
		int count;
		
		if(inlayList != null) {
			count = inlayList.size();
			int i = 0;
			while(i < count) {
				GeometryInlay temp = inlayList.get(i);
				if(annoName.equals(temp.getAnnotationName())) {
					inlayList.remove(i);
					removedInlay = true;
					count--;
					if(deletedInlays != null) {
						deletedInlays.add(temp);
					}
				}
				else {
					i++;
				}
			}
		}
		else if(effectiveInlay != null) {
			if(annoName.equals(effectiveInlay.getAnnotationName())) {
				if(deletedInlays != null) {
					deletedInlays.add(effectiveInlay);
				}
				effectiveInlay = null;
				removedInlay = true;
			}
		}

		if(removedInlay) {
			infoConfigured = false;
			clearRenderCache();
			updateEffectiveInlay();
		}
		
		return removedInlay;
	}
	
	/**
	 * Drops both single and list inlays and invalidates both caches, so everything is recomputed
	 * from entities and own data.
	 */
	void clearInlays() {
		effectiveInlay = null;
		if(inlayList != null) {
			inlayList = null;
		}
		
		infoConfigured = false;
		clearRenderCache();
	}
	
	/**
	 * Only the info cache is reset, since detail does not affect rendering.
	 */
	void setDetail(int type, Object dataObject) {
		infoConfigured = false;
		this.detailType = type;
		this.detailObject = dataObject;
	}
	
	
	/*************************************************************************************************************
	 *                                         Internal Implementation *
	 ***********************************************************************************************************/
	
	private void loadStyle(MapTheme render) {
		// An override style from the inlay, an ID entity or the geometry wins. Otherwise the theme
		// resolves a style name, and the default style is used only if every name, including
		// geometryType, is null.
		MStyle temp = getActiveOverrideStyle();
		if(temp != null) {
			style = temp;
		}
		else {
			String styleName = getStyleName();
			if(styleName != null) {
				style = render.getStyle(styleName);
			}
			else {
				style = render.getDefaultStyle();
			}
		}
	}
	
	/**
	 * Returns the first non-null override, checking the effective inlay, then ID entities in list
	 * order, then the geometry itself.
	 */
	private MStyle getActiveOverrideStyle() {
		if(this.effectiveInlay != null) {
			MStyle temp = this.effectiveInlay.getOverrideStyle();
			if(temp != null) {
				return temp;
			}
		}
		
		List<Entity> workingIdEntities = getEntities();
		if(workingIdEntities != null) {
			for(Entity entity : workingIdEntities) {
				MStyle temp = entity.getOverrideStyle();
				if(temp != null) {
					return temp;
				}
			}
		}
		
		return this.overrideStyle;
	}

	/**
	 * The same precedence as getActiveOverrideStyle, finally falling back to the geometry type as
	 * a style name.
	 */
	private String getStyleName() {
		if(this.effectiveInlay != null) {
			String temp = this.effectiveInlay.getStyleName();
			if(temp != null) {
				return temp;
			}
		}
		
		List<Entity> workingIdEntities = getEntities();
		if(workingIdEntities != null) {
			for(Entity entity : workingIdEntities) {
				String temp = entity.getStyleName();
				if(temp != null) {
					return temp;
				}
			}
		}
		
		if(this.styleName != null) {
			return styleName;
		}
		
		return this.geometryType;
	}
	
	
	private void loadLabelInfo(MapTheme render) {
		// The flag is set before building, so a null label (for example no label area) is cached
		// and not retried until clearRenderCache.
		this.labelConfigured = true;
		
		labelInfo = null;
		if (this.labelArea == null) {
			return;
		}

		Paint textPaint = null;
		if (this.style != null) {
			textPaint = this.style.getTextPaint();
		}

		if (this.effectiveInlay != null && this.effectiveInlay.hasLabelInfo()) {
			this.labelInfo = this.effectiveInlay.getLabelInfo(this.labelArea, render, textPaint, this);
		} 
		else {
			List<Entity> workingIdEntities = getEntities();
			if(workingIdEntities != null) {
				// Several entities get one joined text label. If none of them has label text, the
				// labelType switch below is used instead.
				if(workingIdEntities.size() > 1) {
					String labelText = getEntityLabelListText(workingIdEntities);
					if(labelText != null) {
						this.labelInfo = TextLabelInfo.createTextLabel(labelText, labelArea, textPaint);
						return;
					}
					
					//Otherwise, try the below options
				}
				else if(workingIdEntities.size() == 1) {
					Entity entity = workingIdEntities.get(0);
					this.labelInfo = entity.getEntityLabel(this.labelArea, render, textPaint);
					if(this.labelInfo != null) {
						return;
					}
					
					//Otherwise, try the below options
				}
			}

			//Label types: 1 = text, 2 = icon, 3 = image
			switch(this.labelType) {
			// Text label: labelRef is preferred as the text, with the name used as a fallback; no
			// label is built if both are null.
			case 1: {
				String text = getGeometryLabelText(); //Checks labelRef or name to get label text.
				if(text != null) {
					this.labelInfo = TextLabelInfo.createTextLabel(text, labelArea, textPaint);
				}
				break;
			}
			// Icon and image labels (types 2 and 3) need labelRef as their source; any other
			// labelType leaves labelInfo null.
			case 2: {
				if(this.labelRef != null) {
					this.labelInfo = IconLabelInfo.createIconLabel(this.labelRef, labelArea, render);
				}
				break;
			}
			case 3: {
				if(this.labelRef != null) {
					this.labelInfo = ImageLabelInfo.createImageLabel(this.labelRef, labelArea);
				}
				break;
			}
			}
		}
	}

	private String getGeometryLabelText() {
		if(labelRef != null) {
			return labelRef;
		}
		return this.name;
	}
	
	/**
	 * Entity label texts "A", null, "B" give "A, B". If every entity returns null, the result is
	 * null rather than an empty string.
	 */
	private String getEntityLabelListText(List<Entity> entities) {
		StringBuilder sb = new StringBuilder();
		for(Entity entity : entities) {
			String temp = entity.getLabelText();
			if(temp != null) {
				if(sb.length() > 0) {
					sb.append(LIST_DELIMITER);
				}
				sb.append(temp);
			}
		}
		return (sb.length() > 0 ? sb.toString() : null);
	}
	
	
	/**
	 * Three flags record which outputs a higher-priority source has already filled. The effective
	 * inlay is applied first, then ID entities, then the geometry's own name, detail and links.
	 */
	private void loadInfo() {
		boolean textSet = false;
		boolean detailSet = false;
		boolean mapLinkSet = false;
		
		//Override with any Anno Inlay configuration
		if(effectiveInlay != null) {
			String temp = effectiveInlay.getName();
			if(temp != null) {
				effectiveName = temp;
				textSet = true;
			}
			
			if(effectiveInlay.detailTypeDefined()) {
				effectiveDetailType = effectiveInlay.getDetailType();
				effectiveDetailObject = effectiveInlay.getDetailObject();
				detailSet = true;
			}
			
			if (effectiveInlay.getLinks() != null) {
				effectiveMapLinks = effectiveInlay.getLinks();
				mapLinkSet = true;
			}
		}
		
		//Override with any information inherited from attached ID entities
		List<Entity> workingIdEntities = getEntities();
		if(workingIdEntities != null) {
			if(workingIdEntities.size() > 1) {
				if(!textSet) {
					String temp = getEntityLabelListText(workingIdEntities);
					if(temp != null) {
						effectiveName = temp;
						textSet = true;
					}
				}
				
				if(!detailSet) {
					// For several entities, the detail becomes type 2 with one DetailValue per
					// entity, each with an empty label, the entity name as its value, and a
					// reference to the entity.
					List<DetailValue> detailValues = new ArrayList<DetailValue>();
					for(Entity entity : workingIdEntities) {
						DetailValue temp = new DetailValue();
						temp.label = "";
						temp.value = entity.getName();
						temp.type = DetailValue.Type.INFO;
						temp.entity = entity;
						detailValues.add(temp);
					}
					effectiveDetailType = 2;
					effectiveDetailObject = detailValues;
					detailSet = true;
				}
			}
			else if(workingIdEntities.size() == 1) {
				Entity entity = workingIdEntities.get(0);
				if(!textSet) {
					String temp = entity.getName();
					if(temp != null) {
						effectiveName = temp;
						textSet = true;
					}
				}
				// A single entity always supplies the detail, even a null or zero one, so the
				// geometry's own detail is not used in that case.
				if(!detailSet) {
					effectiveDetailType = entity.getDetailType();
					effectiveDetailObject = entity.getDetailObject();
					detailSet = true;
				}
			}
		}
		
		//Otherwise use geometry data if there is no inlay/entity overriding name or detail
		if(!textSet) {
			effectiveName = name;
		}
		if(!detailSet) {
			effectiveDetailType = detailType;
			effectiveDetailObject = detailObject;
		}
		
		// Links come only from the inlay or the geometry, never from entities.
		if (!mapLinkSet) {
			effectiveMapLinks = mapLinks;
		}
		
		// The flag is set only after all effective fields are assigned, so the getters never see a
		// partial result.
		infoConfigured = true;
	}
	
	
	/*************************************************************************************************************
	 *                                         Multi-Inlay Implementation *
	 * Code to be used only when there are multiple inlay displays for this Geometry. 					         *
	 ***********************************************************************************************************/
	private void addToInlayList(GeometryInlay inlay) {
		// Inserts before the first member with a strictly greater Z-index, keeping insertion order
		// among equal Z. For example, Z list [1,3,3] plus Z 2 gives [1,2,3,3], and plus Z 3
		// appends at the end.
		int count = inlayList.size();
		boolean added = false;
		for(int i = 0; i < count; i++) {
			GeometryInlay temp = inlayList.get(i);
			if(inlay == temp) {
				added = true;
				break;
			}
			
			if(inlay.getZIndex() < temp.getZIndex()) {
				inlayList.add(i, inlay);
				added = true;
				break;
			}
		}
		
		if(!added) {
			inlayList.add(inlay);	
		}
		
		updateEffectiveInlay();
	}

	/**
	 * Rebuilds the merged inlay by merging members in ascending Z order. If the list is null this
	 * does nothing; if the list is empty, both fields are nulled.
	 */
	private void updateEffectiveInlay() {
		if(inlayList != null) {
			int count = inlayList.size();
			if(count == 0) {
				effectiveInlay = null;
				inlayList = null;
			}
			else {
				if(effectiveInlay == null) {
					effectiveInlay = new GeometryInlay();
				}
				else {
					// Clearing is possible because the merged object is never a list member:
					// addInlay nulls effectiveInlay before the first merge, so a fresh one is
					// created.
					effectiveInlay.clear();
				}
				
				for(GeometryInlay temp : inlayList) {
					effectiveInlay.mergeUnder(temp);
				}
			}
		}
	}

	

	
	/**
	 * Example: shape bounds (0,0,10,10) and label bounds (8,8,20,12) give (0,0,20,12). With only
	 * one of them present, that one is used; with neither, bounds is null.
	 */
	private void computeBounds() {
		this.bounds = null;
		if(this.shape != null) {
			this.bounds = this.shape.computeBounds();
		}
		RectF labelBounds = null;
		if(this.labelArea != null) {
			labelBounds = this.labelArea.computeBounds();
		}
		
		if(this.bounds != null) {
			if(labelBounds != null) {
				this.bounds.union(labelBounds);
			}
		}
		else if(labelBounds != null) {
			this.bounds = labelBounds;
		}
	}


}
