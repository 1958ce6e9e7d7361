package com.bradeto.mapapi.standard;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.Toast;

import com.bradeto.mapapi.MapViewListener;
import com.bradeto.mapapi.BradetoManager;
import com.bradeto.mapapi.data.AnnotationLayer;
import com.bradeto.mapapi.data.Drawing;
import com.bradeto.mapapi.data.DrawingLevel;
import com.bradeto.mapapi.data.GeomReference;
import com.bradeto.mapapi.data.GeometryInlay;
import com.bradeto.mapapi.data.MapData;
import com.bradeto.mapapi.data.MapLink;
import com.bradeto.mapapi.data.MapObjectInfo;
import com.bradeto.mapapi.data.MapObjectInfoListener;
import com.bradeto.mapapi.data.MarkerOverlay;
import com.bradeto.mapapi.data.PointReference;
import com.bradeto.mapapi.render.AnimationOp;
import com.bradeto.mapapi.render.ChangeViewAnimationOp;
import com.bradeto.mapapi.render.MapClickedListener;
import com.bradeto.mapapi.render.MapViewRegion;
import com.bradeto.mapapi.render.BradetoMapView;

/**
 * Keeps at most one selected map object. It marks the object with a geometry highlight and a popup
 * marker, both on a single annotation layer. By default it is also its own ObjectSelectedListener,
 * so selecting an object shows the popup and centers the view.
 */
public class SelectionManager implements MapClickedListener, ObjectSelectedListener, MapViewListener, MapObjectInfoListener {
	/**
	 * The name of the selection layer.
	 */
    public static final String SELECTION_LAYER_NAME = "MIC_SELECT";
    
    private static final int SELECTION_ZINDEX = 100;
    private GeometryInlay selectionHighlight = null;
    
    private static final int POPUP_ZINDEX = 100;
    private MarkerOverlay popup = null;
    private StandardPopup popupBody;
    private boolean popupActive = false;
    
    /**
     * Read only in setMapView, so changing it affects only later setMapView calls.
     */
    private boolean doStandardMapClickedListener = false;
    
    private ObjectSelectedListener objectSelectedListener = null;
    private StandardPopup.PopupListener popupListener = null;
    
    private MapViewRegion viewRegion;
    
    private GeomReference selectedGeomRef = null;
    private MapObjectInfo selectedMapObjectInfo = null;
    
    private AnnotationLayer selectionLayer;
    
    private MapData mapData;
    
    private BradetoMapView mapView;
    
    
    /**
     * Initialize a SelectionManager object.
     */
    public SelectionManager() {
    	// The same layer instance is added in connect and added again by clearOldSelection
    	// whenever it is not showing.
    	selectionLayer = new AnnotationLayer(SELECTION_LAYER_NAME, SELECTION_LAYER_NAME, true, true);
    	
    	selectionHighlight = new GeometryInlay();
    	selectionHighlight.setZindex(SELECTION_ZINDEX);
    	selectionHighlight.setStyle("Selected");
    	
    	popup = new MarkerOverlay();
    	popup.setZindex(POPUP_ZINDEX);
    	popup.setIsClickHandler(true);
    	
    	doStandardMapClickedListener = true;
    	// Replacing this listener via setObjectSelectedListener drops the built-in popup and
    	// centering behaviour of onMapObjectSelected.
    	objectSelectedListener = this;
    }
    
    public void setDoStandardMapClickedListener(boolean enable) {
    	this.doStandardMapClickedListener = enable;
    }
    
    
	/**
	 * Connects the SelectionManager to the map data of a BradetoManager.
	 * 
	 * @param bradetoManager The BradetoManager to connect to.
	 */
	public void connect(BradetoManager bradetoManager) {
		this.mapData = bradetoManager.getMapData();
		// With no map data nothing is registered, and viewRegion keeps its previous value.
		if (mapData != null) {
			this.viewRegion = bradetoManager.getViewRegion();
			mapData.addLayer(selectionLayer);
			selectionLayer.show();
			bradetoManager.addMapViewListener(this);
		} else {
			Log.d("SelectionManager::connect", "mapData == null");
		}
	}
	
	/**
	 * Disconnects a BradetoManager from the SelectionManager.
	 * 
	 * @param bradetoManager The BradetoManager to disconnect from.
	 */
	public void disconnect(BradetoManager bradetoManager) {
		// Requires a connect that found map data, because mapData is dereferenced without a check.
		mapData.removeLayer(selectionLayer);
		mapData = null;
		viewRegion = null;
		bradetoManager.removeMapViewListener(this);
	}
	
	/**
	 * Initialize a standard pop-up.
	 * 
	 * @param resources Resources used to load the bitmap images.
	 */
	public void initStandardPopup(Resources resources) {
		// StandardPopup needs the MapData, so a popup can only be built after a successful
		// connect.
		if (mapData == null)
			throw new RuntimeException("The Popup can only be initialized for a connected SelectionManager.");
		
		popupBody = new StandardPopup(mapData);
		popupBody.initResources(resources);
		popup.setImageCustom(popupBody);
	}
	
	/**
	 * Initialize a modified pop-up with customized left and right icons.
	 * 
	 * @param resources Resources used to load the bitmap images.
	 * @param leftIcon The left-hand icon.
	 * @param rightIcon The right-hand icon.
	 */
	public void initModifiedPopup(Resources resources, Drawable leftIcon, Drawable rightIcon) {
		if (mapData == null)
			throw new RuntimeException("The Popup can only be initialized for a connected SelectionManager.");
		
		popupBody = new StandardPopup(mapData);
		popupBody.initResources(resources, leftIcon, rightIcon);
		popup.setImageCustom(popupBody);
	}
	
	/**
	 * Initialize a custom pop-up.
	 * 
	 * @param background The pop-up background.
	 * @param textPaint The pop-up text paint.
	 * @param arrow The arrow icon.
	 * @param leftIcon The left-hand icon.
	 * @param rightIcon The right-hand icon.
	 */
	public void initCustomPopup(Drawable background, Paint textPaint, Drawable arrow, Drawable leftIcon, Drawable rightIcon) {
		if (mapData == null)
			throw new RuntimeException("The Popup can only be initialized for a connected SelectionManager.");
		
		popupBody = new StandardPopup(mapData);
		popupBody.initResources(background, textPaint, arrow, leftIcon, rightIcon);
		popup.setImageCustom(popupBody);
	}
	
	/**
	 * Initialize the pop-up metrics.
	 * 
	 * @param h_padding The pop-up horizontal padding.
	 * @param v_padding The pop-up vertical padding.
	 * @param textSize The pop-up text size.
	 */
	public void initPopupMetrics(int h_padding, int v_padding, int textSize) {
		// Has no effect until one of the init*Popup methods has created the popup body.
		if (popupBody != null)
			popupBody.initMetrics(h_padding, v_padding, textSize);
	}
	
	/**
	 * Set the pop-up listener.
	 * 
	 * @param listener The listener which responds to left-hand icon pushes and right-hand icon pushes.
	 */
	public void setPopupListener(StandardPopup.PopupListener listener) {
		// Kept here as well, because showPopup reapplies it each time. A later init*Popup call
		// creates a new body that has no listener.
		popupListener = listener;
		// Requires an initialized popup body.
		popupBody.setPopupListener(listener);
	}
	
	/**
	 * Connects to a MapView.  Do NOT call directly; called by BradetoManager.
	 * 
	 * @param view The MapView to which the SelectionManager connects.
	 */
	public synchronized void setMapView(BradetoMapView view) {
		this.mapView = view;
		// only set our own MapClickedListener if the standard listener is enabled
		if (mapView != null && doStandardMapClickedListener) {
			mapView.setMapClickedListener(this);
		}
	}
	
	
	/**
	 * Set global handler.
	 * @param listener The listener notified of selection changes.
	 */
	public void setObjectSelectedListener(ObjectSelectedListener listener) {
		objectSelectedListener = listener;
	}
	
	/**
	 * Jump to a MapLink's objects (opens the link).
	 * 
	 * @param link The MapLink to follow.
	 * @param activity The activity used to show a toast naming the target, or null.
	 */
	public void followMapLink(MapLink link, Activity activity) {
		// The link is opened before any toast text is built.
		mapData.openLink(link);
		if (activity != null) {
			// display a toast mentioning the link
			Drawing drawing = mapData.getDrawing(link.did);
			DrawingLevel level = mapData.getLevel(link.lid);
			// The toast text is the drawing name and the level name joined by a newline; either
			// may be missing. If both are missing, no toast is shown.
			StringBuffer sb = new StringBuffer();
			if (drawing != null) {
				sb.append(drawing.getName());
			}
			if (level != null) {
				if (drawing != null) {
					sb.append("\n");
				}
				sb.append(level.getName());
			}
			if (sb.length() > 0) {
				final String finalMsg = sb.toString(); 
				// Toasts must be shown on the UI thread, and this method may run on another
				// thread.
				activity.runOnUiThread( new Runnable() {
					public void run() {
						Toast.makeText(activity, finalMsg, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}
	
	/**
	 * Select a map object, supplying a MapObjectInfo object.
	 * This will emphasize the object in some manner (by default, via a GeometryInlay on the selectionLayer).
	 * Can be used to specify a pre-selected map object (such as when the app first launches).
	 * Can also automatically handle selection of an object based upon a GeomReference.
	 * 
	 * @param mapObjectInfo The MapObjectInfo corresponding to the map object to be selected.
	 */
	public void selectMapObject(MapObjectInfo mapObjectInfo) {
		// Returns false when the same object (by equals) is already selected, so re-selecting it
		// notifies no one. Passing null with nothing selected still fires onSelectionCleared.
		boolean selectionChanged = clearOldSelection(mapObjectInfo);
		if (selectionChanged) {
			if (mapObjectInfo != null) {
				PointReference pointRef = mapObjectInfo.getReference();
				// Only geometry references get a highlight; other point references are selected
				// without one.
				if (pointRef instanceof GeomReference) {
					showGeomHighlight((GeomReference)pointRef);
				}
				selectedMapObjectInfo = mapObjectInfo;
				int lid = mapObjectInfo.getLevelId();
				// Switches to the object's level before the listener runs, so the popup and
				// centering work on that level.
				mapData.setLevel(lid);
				
				if (objectSelectedListener != null) {
					objectSelectedListener.onMapObjectSelected(mapObjectInfo);
				}
				
			} else {
				if (objectSelectedListener != null) {
					objectSelectedListener.onSelectionCleared();
				}
			}
		}
	}
	
	/**
	 * Select a map object, supplying a GeomReference for the geometry as well as the ID of the level.
	 * This will emphasize the object in some manner (by default, via a GeometryInlay on the selectionLayer).
	 * Can be used to specify a pre-selected map object (such as when the app first launches or a map object search was performed).
	 * Will invoke onMapObjectSelected() or onSelectionCleared() to handle the selection event.
	 * 
	 * @param geomRef Reference to the geometry to be hightlighted.
	 * @param lid ID of the level.
	 */
	public void selectGeomReference(GeomReference geomRef, int lid) {
		// The answer arrives asynchronously in mapObjectInfoLoaded. On error, mapObjectInfoError
		// leaves the selection unchanged.
		mapData.getMapObjectInfo(geomRef, lid, this);
	}
	
	/**
	 * Clear any existing selection and notify the object selected listener.
	 */
	public void clearSelection() {
		clearOldSelection(null);
		// Notifies even when nothing was selected.
		if (objectSelectedListener != null) {
			objectSelectedListener.onSelectionCleared();
		}
	}
	
	
	/**
	 * Handler for map clicks.
	 */
	public void onMapClicked(float mapX, float mapY, MapObjectInfo mapObjectInfo) {
		// Non-clickable objects are handled like a click on empty map.
		if (mapObjectInfo == null || !mapObjectInfo.isClickable()) {
			clearSelection();
		} else {
			selectMapObject(mapObjectInfo);
		}
	}
	
	
	/**
	 * An object is selected.
	 * @param mapObjectInfo The selected map object.
	 */
	public void onMapObjectSelected(MapObjectInfo mapObjectInfo) {
		// first, ensure any old popup is clear...
		if (popupActive) {
			// Only one popup annotation is on the layer at a time.
			clearPopup();
		}
		if (mapObjectInfo != null) {
			// Requires an initialized popup body.
			showPopup(mapObjectInfo);
			PointReference pr = mapObjectInfo.getReference();
			if (pr != null) {
				center(pr, mapObjectInfo.getLevelId());
			}
		}
	}
	
	/**
	 * Clear/default view.
	 */
	public void onSelectionCleared() {
		clearPopup();
	}
	
	
	/**
	 * Handler once attributes are loaded.
	 */
	public void mapObjectInfoLoaded(MapObjectInfo mapObjectInfo) {
		// here is some mapObjectInfo we just requested
		selectMapObject(mapObjectInfo);
	}
	
	/**
	 * An error occurred -- reference is the geomReference, mapObjectRef, or markerId that was requested.
	 */
	public void mapObjectInfoError(Object reference, int error) {
	}
	
	
	/**
	 * Clear any old selection & selection-related working data.
	 */
	private boolean clearOldSelection(MapObjectInfo newMapObjectInfo) {
		boolean needsClearance = true;
		// Restores the layer if it was hidden or removed, but only while connected.
		if (!selectionLayer.isShowing() && mapData != null) {
			
			mapData.addLayer(selectionLayer);
			selectionLayer.show();
			
		}
		if (selectedMapObjectInfo != null) {
			if (selectedMapObjectInfo.equals(newMapObjectInfo)) {
				// same, no need to clear it...
				needsClearance = false;
			} else {
				// do we need to clear a geometry highlight?
				if (selectedGeomRef != null) {
					// The highlight inlay is a single shared instance; it is removed here and
					// re-added with a new reference by showGeomHighlight.
					selectionLayer.removeAnnotation(selectionHighlight);
					selectedGeomRef = null;
				}
				// The popup is not removed here. The listener's onMapObjectSelected or
				// onSelectionCleared removes it.
				selectedMapObjectInfo = null;
			}
		}
		return needsClearance;
	}
	
	private void showGeomHighlight(GeomReference geomRef) {
		selectedGeomRef = geomRef;
		selectionHighlight.setGeomReference(geomRef);
		selectionLayer.addAnnotation(selectionHighlight);
	}

	
	/**
	 * Center the view on the point representing the pointRef: animated through the mapView if available,
	 * otherwise by setting the viewRegion directly. Does nothing if the level or point cannot be resolved.
	 * 
	 * @param pointRef The point to center on.
	 * @param lid ID of the level of the point.
	 */
	private void center(PointReference pointRef, int lid) {
		DrawingLevel level = mapData.getLevel(lid);
		if (level != null) {
			float[] markerXY = pointRef.getXY(level);
			if (markerXY != null) {
				
				// Both branches read viewRegion, which is set only by connect. The direct branch
				// keeps the current total zoom and moves only the center.
				if (mapView != null) {
					AnimationOp ao = new ChangeViewAnimationOp(markerXY[0], markerXY[1], viewRegion);
					mapView.setAnimationOp(ao);
				} else {
					// we don't have a mapView, so just go right to setting the viewRegion instead... (there will be no animation)
					float zoomScale = viewRegion.getTotalZoomScale();
					viewRegion.setView(zoomScale, markerXY[0], markerXY[1]);
				}
			}
		}
	}
	
	/**
	 * Show a marker popup describing the map object at its reference point, by
	 * doing: selectionLayer.addAnnotation(popup);
	 * 
	 * @param mapObjectInfo The map object the popup describes.
	 */
	private void showPopup(MapObjectInfo mapObjectInfo) {
		PointReference pointRef = mapObjectInfo.getReference();
		// With no reference point, no popup is shown and popupActive stays false.
		if (pointRef != null) {
			popup.setLocation(pointRef);
			
			popupBody.setMapObject(mapObjectInfo);
			popupBody.setPopupListener(popupListener);
			
			selectionLayer.addAnnotation(popup);
			popupActive = true;
		}
	}
	
	private void clearPopup() {
		selectionLayer.removeAnnotation(popup);
		popupActive = false;
	}
	
	
} // SelectionManager
