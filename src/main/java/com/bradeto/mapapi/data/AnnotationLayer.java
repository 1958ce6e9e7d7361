package com.bradeto.mapapi.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a layer of annotations, which can be shown or hidden as a group.
 */
public class AnnotationLayer {

	private MapData mapData;
	private List<Annotation> annotationList = new ArrayList<Annotation>();
	private String annotationName;
	private String annotationTitle;
	private boolean noShowHide = false;
	private boolean noDelete = false;
	private AnnotationListener annotationListener;
	private boolean isActive = false;

	/**
	 * Used only by load, which fills in the name and title directly.
	 */
	private AnnotationLayer() {
	}
	
	/**
	 * Create a new annotation with a requested name and optional title
	 * @param annotationName	the name of the annotation group
	 * @param annotationTitle	the optional title of the annotation group
	 */
	public AnnotationLayer(String annotationName, String annotationTitle) {
		this.annotationName = annotationName;
		this.annotationTitle = annotationTitle;
	}
	
	/**
	 * Create a new annotation with extended settings
	 * @param annotationName	the name of the annotation group
	 * @param annotationTitle	the optional title of the annotation group
	 * @param noShowHide		true if the group cannot be shown/hidden by the user
	 * @param noDelete			true if the group cannot be deleted by the user
	 */
	public AnnotationLayer(String annotationName, String annotationTitle, boolean noShowHide, boolean noDelete) {
		this.annotationName = annotationName;
		this.annotationTitle = annotationTitle;
		this.noShowHide = noShowHide;
		this.noDelete = noDelete;
	}

	public String toString() {
		return annotationTitle;
	}

	/**
	 * Gets the name used to identify the annotation group
	 * @return	the name used to identify the annotation group
	 */
	public String getName() {
		return annotationName;
	}

	/**
	 * Sets the title of the annotation group.  If there is not currently 
	 * a title, the title may be null.
	 * @param title		new title of the annotation group
	 */
	public void setTitle(String title) {
		annotationTitle = title;
	}
	
	/**
	 * Gets the title of the annotation group.  If there is not currently 
	 * a title, the title may be null.
	 * @return	the tile of the annotation group
	 */
	public String getTitle() {
		return annotationTitle;
	}
	
	/**
	 * Gets the setting of whether to allow the group to be shown to the user for 
	 * toggling on or off.
	 * @return true if the group cannot be shown/hidden by the user, false otherwise
	 */
	public boolean getNoShowHide() {
		return noShowHide;
	}

	/**
	 * Gets the setting of whether to allow the group to be hidden to the user for 
	 * deletion. 	
	 * @return true if the group cannot be deleted by the user, false otherwise
	 */
	public boolean getNoDelete() {
		return noDelete;
	}
	
	/**
	 * Add a listener for certain group events, such as when the group is shown or hidden
	 * @param al	Listener to receive show/hide events
	 */
	public void setAnnotationListener(AnnotationListener al) {
		annotationListener = al;
	}

	/**
	 * Gets whether the group of annotation is currently showing on the map
	 * @return	true if the group is being shown on the map, false otherwise
	 */
	public boolean isShowing() {
		return isActive;
	}
	
	/**
	 * Does nothing unless the layer is attached to MapData and not already showing. prepareToShow
	 * runs before the annotations are added.
	 */
	public void show() {
		if ((mapData != null) && (!isActive)) {
			mapData.prepareToShow(annotationName);
			isActive = true;
			for (Annotation annotation: annotationList) {
				mapData.addAnnotation(annotation);
			}
			if (annotationListener != null) {
				annotationListener.onShowAnnotation(this);
			}
		}
	}
	
	/**
	 * Removes the whole group from MapData by name. The list is kept so that show() can add it
	 * again.
	 */
	public void hide() {
		if ((mapData != null) && (isActive)) {
			isActive = false;
			mapData.removeAnnotationGroup(annotationName);
			if (annotationListener != null) {
				annotationListener.onHideAnnotation(this);
			}
		}
	}

	/**
	 * Gets the list of annotations that belong to this group
	 * @return	the list of annotations that belong to this group
	 */
	public List<Annotation> getAnnotationList() {
		// This is the internal list. Editing it directly skips the map updates that addAnnotation
		// and removeAnnotation perform.
		return annotationList;
	}

	/**
	 * Add an annotation to this group.  If the group is currently active, 
	 * the new annotation is added to the map immediately.
	 * @param annotation	the annotation to add to the annotation
	 */
	public void addAnnotation(Annotation annotation) {
		// Duplicates are ignored. The group name is stamped on the annotation, and
		// DataGlobals.removeFromAnnotationList matches on that name.
		if (!annotationList.contains(annotation)) {
			annotation.setAnnotationName(annotationName);
			annotationList.add(annotation);
			if ((mapData != null) && isActive) {
				mapData.addAnnotation(annotation);
			}
		}
	}
	
	/**
	 * Update/refresh an annotation in this group on the map.
	 * The annotation must already belong to the group.
	 * @param annotation The annotation to update.  Must already exist in the group.
	 */
	public void updateAnnotation(Annotation annotation) {
		// Annotations outside the group, or in a hidden group, are ignored.
		if (annotationList.contains(annotation)) {
			if ((mapData != null) && isActive) {
				mapData.updateAnnotation(annotation);
			}
		}
	}

	/**
	 * Removes an annotation from this group and the map.
	 * @param annotation The annotation to remove.
	 */
	public void removeAnnotation(Annotation annotation) {
		// The annotation leaves the map only while the group is showing, but it is always dropped
		// from the list.
		if ((mapData != null) && isActive) {
			mapData.removeAnnotation(annotation);			
		}
		annotationList.remove(annotation);
	}
	
	/**
	 * Remove all annotations from this group and the map.
	 */
	public void clear() {
		// Always takes element 0, because each removeAnnotation call shrinks the list.
		while (annotationList.size() > 0) {
			removeAnnotation(annotationList.get(0));
		}
	}
	
	/**
	 * "t" is the optional title. "g", "m" and "i" hold geometry overlays, marker overlays and
	 * geometry inlays, added in that order. The layer has no MapData until setMapData is called.
	 */
	public static AnnotationLayer load(JSONObject json, String name) throws Exception {
		AnnotationLayer layer = new AnnotationLayer();
		layer.annotationTitle = json.optString("t", null);
		layer.annotationName = name;
		if (json.has("g")) {
			JSONArray listJson = json.getJSONArray("g");
			int count = listJson.length();
			for (int i = 0; i < count; i++) {
				JSONObject anJson = listJson.getJSONObject(i);
				Annotation an = GeometryOverlay.loadOverlay(anJson);
				layer.addAnnotation(an);
			}
		}
		if (json.has("m")) {
			JSONArray listJson = json.getJSONArray("m");
			int count = listJson.length();
			for (int i = 0; i < count; i++) {
				JSONObject anJson = listJson.getJSONObject(i);
				Annotation an = MarkerOverlay.load(anJson);
				layer.addAnnotation(an);
			}
		}
		if (json.has("i")) {
			JSONArray listJson = json.getJSONArray("i");
			int count = listJson.length();
			for (int i = 0; i < count; i++) {
				JSONObject anJson = listJson.getJSONObject(i);
				Annotation an = GeometryInlay.load(anJson);
				layer.addAnnotation(an);
			}
		}
		return layer;
	}
	
	/**
	 * Switching to a different MapData removes every annotation from the old one and marks the
	 * layer hidden, so show() must be called again. Passing the same MapData does nothing.
	 */
	void setMapData(MapData mapData) {
		if (this.mapData != mapData) {
			if (this.mapData != null) {
				for (Annotation a: annotationList) {
					this.mapData.removeAnnotation(a);
				}
			}
			this.mapData = mapData;
			isActive = false;
		}
	}	
}
