package com.bradeto.mapapi.standard;

import android.os.Bundle;

import com.bradeto.mapapi.BradetoErrors;
import com.bradeto.mapapi.BradetoManager;
import com.bradeto.mapapi.data.AddressGeomReference;
import com.bradeto.mapapi.data.Community;
import com.bradeto.mapapi.data.CommunityChangedListener;
import com.bradeto.mapapi.data.Drawing;
import com.bradeto.mapapi.data.DrawingLevel;
import com.bradeto.mapapi.data.GeomReference;
import com.bradeto.mapapi.data.GeometryInlay;
import com.bradeto.mapapi.data.GeometryOverlay;
import com.bradeto.mapapi.data.IdGeomReference;
import com.bradeto.mapapi.data.InfoObject.InfoObjectType;
import com.bradeto.mapapi.data.InfoObject.StandardDetailInfo;
import com.bradeto.mapapi.data.ListEntry;
import com.bradeto.mapapi.data.MapData;
import com.bradeto.mapapi.data.MapLink;
import com.bradeto.mapapi.data.MapObjectInfo;
import com.bradeto.mapapi.data.MapObjectInfoListener;
import com.bradeto.mapapi.data.MarkerOverlay;
import com.bradeto.mapapi.store.DataStore;
import com.bradeto.mapapi.store.DetailDataListener;

import java.util.List;

/**
 * This is a sample helper class intended to be used with the body of an InfoFragment. It provides
 * handling for common generic cases. It can interract with the SelectionManager, this in order to
 * show selection feedback when "show on map" is activated. InfoHelper can interract with the
 * RouteManager, this in order to set the start or end of a route to the object being shown. This is
 * only one design choice for this class. A custom implementation may reference the DataStore
 * directly and use a different interface for ease and efficiency in handling custom cases.
 */
public class InfoHelper implements CommunityChangedListener, MapObjectInfoListener, DetailDataListener
{
	/**
	 * Read from the "id" argument: the community id, geometry id or marker id, depending on
	 * objectType.
	 */
	private int objectId;
	private InfoObjectType objectType;
	private int lid;
	private int eid;
    /**
     * Zero until requestDetail resolves it from the current community; after that the same id is
     * reused for later detail requests.
     */
    private int cid = 0;
	private boolean isoLevel = false;
	private String addressKey;
	private BradetoManager bradetoManager;
    private SelectionManager selectionManager;
    private RouteManager routeManager;
	private InfoListener listener;
	private MapData mapData;
	private DataStore dataStore;
	
	private String title;
	private MapLink link;
	private boolean doShow;
	private boolean doRoute;
	private int detailType;
	private Object detailObject;
	
	private Community community; 
	private MapObjectInfo mapObjectInfo;
	
	/**
	 * Callbacks may arrive synchronously from initPage when the data is already at hand, or later
	 * from the MapData or DataStore listeners.
	 */
	public interface InfoListener
	{
		public void onObjectLoaded(boolean includeDetail);
		public void onDetailLoaded(int detailType, Object detailObject);
		public void onError(int code);
	}

    /**
     * Construct a new InfoHelper
     *
     * @param bradetoManager -- The Bradeto Manager object
     * @param selectionManager -- The Selection Manager object
     * @param routeManager -- The Route Manager object
     */
    public InfoHelper(BradetoManager bradetoManager, SelectionManager selectionManager, RouteManager routeManager)
    {
        this.bradetoManager = bradetoManager;
        this.selectionManager = selectionManager;
        this.routeManager = routeManager;
    }
	
	/**
	 * Provides a method to generate a minimal arguments Bundle to be used in the initialisation
	 * of an InfoFragment for a community.
	 * 
	 * @param cid - The community id to load
	 * @return A Bundle of arguments for the InfoFragment
	 */
	public static Bundle getCommunityInfoBundle(int cid)
	{
		Bundle args = new Bundle();
		args.putInt("id", cid);
		args.putInt("type", InfoObjectType.COMMUNITY.getValue());
		return args;
	}
	
	/**
	 * Provides a method to generate a minimal arguments Bundle to be used in the initialisation
	 * of an InfoFragment for a MapObjectInfo. This might be typically used when a tap occurs on
	 * an entity or label.
	 * 
	 * @param mapObjectInfo -- The MapObjectInfo for the object whose information should be displayed.
	 * @return - A Bundle of arguments to be used in the InfoFragment creation. 
	 */
	public static Bundle getInfoBundle(MapObjectInfo mapObjectInfo)
	{
		Bundle args = new Bundle();
		args.putInt("id", mapObjectInfo.getId());
		args.putInt("type", mapObjectInfo.getType().getValue());
		args.putInt("lid", mapObjectInfo.getLevelId());
        args.putBoolean("iso", mapObjectInfo.getIsoLevel());
		args.putInt("eid", mapObjectInfo.getEntityId());
		return args;
	}

    /**
     * Only IdGeomReference writes "id" and only AddressGeomReference writes "ak". Any other
     * reference type writes neither, so initPage reads id 0 and a null address key. "iso" is
     * written only when the reference's own level equals the display level; otherwise initPage
     * reads false and leaves the reference unpinned.
     */
    public static Bundle getInfoBundle(GeomReference geomRef, int dispLevel)
    {
        Bundle args = new Bundle();
        if (geomRef instanceof IdGeomReference) {
            int id = ((IdGeomReference) geomRef).getGeomId();
            args.putInt("id", id);
        }
        else if (geomRef instanceof AddressGeomReference) {
            String ak = ((AddressGeomReference) geomRef).getAddressKey();
            args.putString("ak", ak);
        }
        args.putInt("type", InfoObjectType.GEOMETRY.getValue());
        args.putInt("lid", dispLevel);


        int refLevel = geomRef.getLevelId();
        if (refLevel == dispLevel) {
            args.putBoolean("iso", true);
        }


        return args;
    }

    public static Bundle getInfoBundle(GeomReference geomRef, int eid, int dispLevel)
    {
		// Builds the same bundle as the two-argument form and adds only the entity id.
		Bundle args = getInfoBundle(geomRef, dispLevel);
        args.putInt("eid", eid);
		return args;
	}

    /**
     * No "iso" or "eid" is written, so initPage defaults these to false and 0.
     */
    public static Bundle getInfoBundle(MarkerOverlay markerOver, int dispLevel)
    {
        Bundle args = new Bundle();
        args.putInt("id", markerOver.getId());
        args.putInt("type", InfoObjectType.MARKER.getValue());
        args.putInt("lid", dispLevel);

        return args;
    }

    public static Bundle getInfoBundle(GeometryOverlay geomOver)
    {
        Bundle args = new Bundle();
        args.putInt("id", geomOver.getId());
        args.putInt("type", InfoObjectType.GEOMETRY.getValue());
        // Uses the overlay's own level, not a display level supplied by the caller.
        args.putInt("lid", geomOver.getLevelId());

        return args;
    }

	public static Bundle getInfoBundle(GeometryInlay geomInlay, int dispLevel)
    {
		GeomReference geomRef = geomInlay.getGeomReference();
		return getInfoBundle(geomRef, dispLevel);
	}

    /**
     * The GeomReference check comes first. Returns null when the entry's object matches none of
     * the four handled types.
     */
    public static Bundle getInfoBundle(ListEntry listEntry)
    {
        Object obj = listEntry.getObject();
        int lid = listEntry.getLevelId();
        Bundle bundle = null;
        if (obj instanceof GeomReference) {
            int eid = listEntry.getEntityId();
            bundle = getInfoBundle((GeomReference) obj, eid, lid);
        }
        else if (obj instanceof MarkerOverlay) {
            bundle = getInfoBundle((MarkerOverlay) obj, lid);
        }
        else if (obj instanceof GeometryOverlay) {
            bundle = getInfoBundle((GeometryOverlay) obj);
        }
        else if (obj instanceof GeometryInlay) {
            bundle = getInfoBundle((GeometryInlay) obj, lid);
        }
        return bundle;
    }
	
	
	/**
	 * This should be called by the InfoFragment when it is created. It is intended to replace calls
	 * on the fragment, and does not require an extend. Using the data from the arguments of the 
	 * fragment, it will either locate the object directly in the DataStore cache or register through
	 * the DataStore and MapData for asynchronous loading. When the MapObjectInfo is loaded, and 
	 * if the info page user interface can be constructed appropriately if the InfoHelper's infoListener
	 * was set. (routable is ignored for communities). When callbacks occur onObjectLoaded,
	 * onDetailLoaded, or onError, the provide listener may then make calls resulting in showing
	 * of the appropriate user interface 
	 * 
	 * @param listener - This is the handler for core callback informing of data load progress
	 * and will determine the way the ui is updated.
	 */
	public void initPage(InfoListener listener, Bundle args)
	{
		// The listener is stored before any loading starts, because communityInit and markerInit
		// can report completion before initPage returns.
		this.listener = listener;
		
		objectId = args.getInt("id", 0);
		// A missing "type" reads as 0. Types other than the three handled below start no load and
		// produce no callback.
		int objectTypeRaw = args.getInt("type");
		objectType = InfoObjectType.deserializeType(objectTypeRaw);
		lid = args.getInt("lid", 0);
		isoLevel = args.getBoolean("iso", false);
		eid = args.getInt("eid", 0);
		addressKey = args.getString("ak");
		
		// Both must be fetched before the init methods run, because those methods and the later
		// callbacks use them.
		mapData = bradetoManager.getMapData();
		dataStore = bradetoManager.getDataStore();
		
		switch (objectType) {
		case COMMUNITY:
			communityInit();
			break;
			
		case GEOMETRY:
			geometryInit();
			break;
			
		case MARKER:
			markerInit();
			break;
		}
		
	}
	
	/** 
	 * This is called from the InfoFragment to get the page title.
     * @return The title
	 */
	public String getTitle()
	{
		return title;
	}
	
	/**
	 * This is called from the InfoFragment to get the detail type. Only valid after notice of completed 
	 * load is recieved through the onObjectLoaded method of the InfoHelper listener.
	 * @return The detail type id
	 */
	public int getDetailType()
	{
		return detailType;
	}
	
	/**
	 * This is called from the InfoFragment to access the detail object. Only valid after notice
	 * of a completed load is recieved through the onObjectLoaded method of the InfoHelper listener.
	 * @return The detail object
	 */
	public Object getDetailObject()
	{
		return detailObject;
	}
	
	/**
	 * This is called from the InfoFragment to determine if the object contains a MapLink and thus
	 * can be entered into. Only valid after notice of a completed load is recieved through the 
	 * onObjectLoaded method of the InfoHelper listener.
	 * @return If the object can be entered into
	 */
	public boolean getDoEnter()
	{
		return (link != null);
	}
	
	/**
	 * This is called from the InfoFragment to determine if the object showOnMap should be allowed.
	 * Generally true for MapObjectInfo's, false for a community. Only valid after notice of a 
	 * completed load is recieved through the onObjectLoaded method of the InfoHelper listener.
	 * @return If the object can be shown on the map
	 */
	public boolean getDoShow()
	{
		return doShow;
	}
	
	/**
	 * This is called from the InfoFragment to determine if routing should be allowed. This will always
	 * be false for community objects. Only valid after notice of a completed load is recieved 
	 * through the onObjectLoaded method of the InfoHelper listener.
	 * @return If routing to or from the object is allowed
	 */
	public boolean getDoRoute()
	{
		return doRoute;
	}
	
	/**
	 * This is called from the InfoFragment, and should be called on the InfoHelper before page 
	 * transition with routeFrom or routeTo. Will route to the MapObjectInfo shown on the info page.
	 * If the RouteManager was not set, default route behaviour is available through route manager 
	 * and this function can either be unused or simple used in a context sensitive way.
	 */
	public void routeTo()
	{
        // Does nothing until a MapObjectInfo has loaded, so it is always a no-op for a community
        // page.
        if (mapObjectInfo != null && routeManager != null) {
		    routeManager.setEnd(mapObjectInfo);
        }
	}
	
	/**
	 * This is called from the InfoFragment, and should be called on the InfoHelper before page 
	 * transition with routeFrom or routeTo. Will route from the MapObjectInfo shown on the info page.
	 * If the RouteManager was not set, default route behaviour is available through route manager
	 * and this function can either be unused or simple used in a context sensitive way.
	 */
	public void routeFrom()
	{
        if (mapObjectInfo != null && routeManager != null) {
		    routeManager.setStart(mapObjectInfo);
        }
	}
	
	/**
	 * This may be called from the InfoFragment, and should be done before page transition from the
	 * info page to open a map fragment with the object in view. This opens the MapLink of the
	 * shown object. For custom overlay behaviour or a more interactive opening behaviour a custom
	 * implementation of this method may be appropriate.
	 */
	public void enterMap()
	{
        if (link != null) {
            MapData mapData = bradetoManager.getMapData();
            mapData.openLink(link);
        }
	}
	
	/**
	 * This may be called from the InfoFragment, and should be done before page transition from the
	 * info page to open a map fragment with the object in view. The selection manager will be 
	 * used to set the selected object to draw selection styling on the new map page.
	 */
	public void showOnMap()
	{
        if (this.mapObjectInfo != null) {
		    this.selectionManager.selectMapObject(this.mapObjectInfo);
        }
	}
	
	/**-----------------------------------------------------------------------
	 * Listener methods (internal)
	 * ----------------------------------------------------------------------*/
	
	@Override
	public void onCommunityChanged(Community community, Drawing drawing,
			DrawingLevel level, int flags) {
		
        // The listener is removed only when the requested community arrives. Changes for other
        // communities are ignored and the listener stays registered.
        if (community != null && community.getId() == objectId) {
           	mapData.removeCommunityChangedListener(this);
 			processCommunity(community);
        }

	}

	@Override
	public void onCommunityError(int cid, int did, int lid, int errorCode, int flags) {
		// Errors for other community ids are ignored so that an unrelated failure does not end
		// this page's load.
		if (objectId == cid) {
           	mapData.removeCommunityChangedListener(this);
            if (listener != null) {
                listener.onError(errorCode);
            }
		}
	}

	@Override
	public void mapObjectInfoLoaded(MapObjectInfo mapObjectInfo) {
		processMapObjectInfo(mapObjectInfo);
	}

	@Override
	public void mapObjectInfoError(Object geomRef, int errorCode) {
		if (listener != null) {
			// Always reports UNKNOWN_ERROR, whatever errorCode was passed in.
			listener.onError(BradetoErrors.UNKNOWN_ERROR);
		}
	}

    @Override
    public void onDetailLoaded(StandardDetailInfo sdi, String language, int detailVersion, int detailType, Object detailObject)
    {
        // This is a reference comparison against the StandardDetailInfo that was requested. Once
        // detailObject has been replaced by the loaded detail, further callbacks for that same
        // request no longer match.
        if (sdi == this.detailObject) {
            this.detailType = detailType;
            this.detailObject = detailObject;
            if (listener != null) {
                listener.onDetailLoaded(detailType, detailObject);
            }
        }
    }

    @Override
    public void onDetailError(StandardDetailInfo sdi, int error)
    {
        // Not filtered by sdi, so any detail error delivered to this helper reaches the listener.
        if (listener != null) {
            listener.onError(error);
        }
    }
	

	/**-----------------------------------------------------------------------
	 * Internal functions
	 * ----------------------------------------------------------------------*/
	
	private void communityInit()
	{
		// If the community is already open, it is processed at once without registering. Otherwise
		// the listener is added before openCommunity so that a callback fired during the open is
		// not missed.
		Community currentCommunity = mapData.getCommunity();
		if (currentCommunity != null && currentCommunity.getId() == objectId) {
			processCommunity(currentCommunity);
			return;
		}
		
		mapData.addCommunityChangedListener(this);
		mapData.openCommunity(objectId);
	}
		
	private void geometryInit()
	{
		GeomReference geomRef;
		// The address key takes precedence over the numeric id whenever both are present.
		if (addressKey != null) {
			geomRef = new AddressGeomReference(addressKey);
		}
		else {
			geomRef = new IdGeomReference(objectId);
		}
		
		// The reference is pinned to the level only when the tapped object was on the displayed
		// level.
		if (isoLevel) {
			geomRef.setLevelId(lid);
		}
	
		mapData.getMapObjectInfo(geomRef, lid, eid, this);
	}
	
	private void markerInit()
	{
		// Synchronous lookup only. When it returns null, no callback of any kind reaches the
		// listener.
		MapObjectInfo mapObjectInfo = mapData.getMapObjectInfo(objectId, lid);
		if (mapObjectInfo != null) {
			processMapObjectInfo(mapObjectInfo);
		}
	}
	
	private void processCommunity(Community community)
	{
		this.community = community;
		title = community.getName();
		// The link points at the community itself. A community page therefore always offers enter,
		// but never show or route.
		link = new MapLink();
		link.cid = community.getId();
		doShow = false;
		doRoute = false;
		
		detailType = community.getDetailType();
		detailObject = community.getDetailObject();
		
		finishObjectLoad();
	}
		
	private void processMapObjectInfo(MapObjectInfo mapObjectInfo)
	{
		this.mapObjectInfo =mapObjectInfo;
		title = mapObjectInfo.getName();
		List<MapLink> mapLinks = mapObjectInfo.getMapLinks();
		// Only the first map link is used. With no links, link keeps whatever value it already
		// had.
		if (mapLinks != null && !mapLinks.isEmpty()) {
			link = mapLinks.get(0);
		}
		doShow = true;
		doRoute = true;
		
		detailType = mapObjectInfo.getDetailType();
		detailObject = mapObjectInfo.getDetailObject();
		
		finishObjectLoad();
	}
	
	private void finishObjectLoad()
	{
		// includeDetail is false when the detail is still loading; in that case it arrives later
		// through onDetailLoaded.
		boolean includeDetail = true;
		// Detail type 1 is standard detail info that still has to be loaded; 0 means no detail
		if (detailType == 1) {
			if (detailObject != null && detailObject instanceof StandardDetailInfo) {
				includeDetail = false;
				requestDetail((StandardDetailInfo) detailObject);
			}
			else {
				// Type 1 without a StandardDetailInfo cannot be requested, so the page is
				// downgraded to having no detail.
				detailType = 0;
				detailObject = null;
			}
		}
		if (listener != null) {
			listener.onObjectLoaded(includeDetail);
		}
	}

    /**
     * Failures here are sent through onDetailError, so the listener sees them as onError.
     */
    private void requestDetail(StandardDetailInfo sdi)
    {
        // The version to request depends on the kind of object the detail belongs to
        int version;
        switch (sdi.type) {
            case COMMUNITY:
            case ENTITY:
                version = mapData.getEntityVersion();
                break;
            case GEOMETRY:
                version = mapData.getMapVersion();
                break;
            default:
                onDetailError(sdi, BradetoErrors.UNKNOWN_ERROR);
                return;
        }

        // Also overwrites the community field with whatever community is currently open.
        if (cid == 0) {
            community = mapData.getCommunity();
            if (community == null) {
                onDetailError(sdi, BradetoErrors.UNKNOWN_ERROR);
                return;
            }
            cid = community.getId();
        }

        dataStore.loadDetail(cid, sdi, version, this);
    }
}
