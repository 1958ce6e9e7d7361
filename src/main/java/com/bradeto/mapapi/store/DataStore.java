package com.bradeto.mapapi.store;

import android.graphics.Bitmap;
import android.util.Log;

import com.bradeto.mapapi.BradetoErrors;
import com.bradeto.mapapi.BradetoManager;
import com.bradeto.mapapi.data.Community;
import com.bradeto.mapapi.data.InfoObject;
import com.bradeto.mapapi.data.LevelGeometry;
import com.bradeto.mapapi.data.Theme;
import com.bradeto.mapapi.standard.RouteInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The DataStore deals with retrieving resources from the server. It generally persists
 * data in a cache, so redundant map data calls will be served fast on mobile networks.
 */
public class DataStore {
    public static final int MINIMUM_VERSION = 0;
    /**
     * -1 means no version is requested. Community URLs then carry no version segment.
     */
    public static final int UNKNOWN_VERSION = -1;
    public static final int GENERAL_REQUEST = 0;
    public static final int COMMUNITY_REQUEST = 1;
    public static final int THEME_REQUEST = 2;

    private static final String DEFAULT_HOST_URL = "http://maps.mapservice.example";
    /**
     * Static, so it is shared by every DataStore. A new value applies only to URIs built after the
     * call. While unset, the system property bradeto.host is used, else the default.
     */
    private static String hostUrl = null;

    private static boolean skipCheckLatest = false;

    public static void setHostUrl(String url) {
        hostUrl = url;
    }

    public static void setSkipCheckLatest(boolean skip) {
        skipCheckLatest = skip;
    }

    protected static final boolean getSkipCheckLatest() {
        return skipCheckLatest;
    }

    private String sessionToken;
    /**
     * Keyed by unique request key, with one status per resource. It is guarded by its own monitor,
     * separately from this.
     */
    private HashMap<String, RequestStatus> requestInfoMap = new HashMap<String, RequestStatus>();
    private String key = null;
    private String lang = "en";
    private boolean sessionRequestInProcess = false;
    private boolean sessionFailed = false;

    /**
     * Sets the request key, which is used to request future tokens
     * @param key The key used to request a session token.
     */
    public void setRequestKey(String key) {
        this.key = key;
    }

    /**
     * Sets the default language for the DataStore. Requests that don't specify a language
     * will use this.
     */
    public void setLang(String lang) {
        this.lang = lang;
    }

    /**
     * Requests a Community from the server. This is the master index of VenueMaps, so it must
     * be loaded before any other data records.
     *
     * @param cid The community ID
     * @param dataListener The listener that will process the event.
     */
    @SuppressWarnings("unchecked")
    public synchronized void loadCommunity(int cid, CommunityDataListener dataListener) {
        // Asks for UNKNOWN_VERSION and does not require an exact version. The result is kept in
        // the persistent cache but not in RAM.
        CommunityRequestInfo requestInfo = new CommunityRequestInfo(dataListener, cid, lang, UNKNOWN_VERSION,
                false, true, false);
        boolean proceed = initRequest(requestInfo);
        if (proceed) {
            ManagedRequest<Community> cacheRequest = new ManagedRequest<Community>(this, requestInfo);
            cacheRequest.execute();
        }
    }

    /**
     * Request a LevelGeometry by all the associated IDs.
     * @param cid The community ID.
     * @param did The drawing ID
     * @param lid The level ID
     * @param requestVersion The version of the map. Must have the same version as was retrieved from the Community.
     * @param dataListener The listener that will process the data once it is loaded.
     */
    public void loadLevelGeometry(int cid, int did, int lid, int requestVersion, LevelGeometryDataListener dataListener) {
        LevelGeometryRequestInfo requestInfo = new LevelGeometryRequestInfo(dataListener, cid, did, lid, lang, requestVersion,
                true, true, false);
        boolean proceed = initRequest(requestInfo);
        if (proceed) {
            ManagedRequest<LevelGeometry> cacheRequest = new ManagedRequest<LevelGeometry>(this, requestInfo);
            cacheRequest.execute();
        }
    }

    /**
     * Request a DrawingEntities by all the associated IDs.
     * @param cid The community ID.
     * @param did The drawing ID
     * @param associatedMapVersion The version of the map the entities belong to.
     * @param dataListener The listener that will process the data once it is loaded.
     */
    public void loadDrawingEntities(int cid, int did, int associatedMapVersion, DrawingEntitiesDataListener dataListener) {
        // Entities are always requested without a version. associatedMapVersion is passed
        // separately.
        int requestVersion = DataStore.UNKNOWN_VERSION;

        DrawingEntitiesRequestInfo requestInfo = new DrawingEntitiesRequestInfo(dataListener, cid, did, lang, requestVersion,
                associatedMapVersion, true, true, false);
        boolean proceed = initRequest(requestInfo);
        if (proceed) {
            ManagedRequest<DrawingEntities> cacheRequest = new ManagedRequest<DrawingEntities>(this, requestInfo);
            cacheRequest.execute();
        }
    }

    public void loadTheme(String family, String mapType, int mapTypeVersion, ThemeDataListener dataListener) {
        ThemeRequestInfo requestInfo = new ThemeRequestInfo(dataListener, family, mapType, mapTypeVersion,
                false, true, false);
        boolean proceed = initRequest(requestInfo);
        if (proceed) {
            ManagedRequest<Theme> cacheRequest = new ManagedRequest<Theme>(this, requestInfo);
            cacheRequest.execute();
        }
    }

    /**
     * Load the DrawingDirectory for a level.
     * @param cid Community ID
     * @param did DrawingDirectory ID
     * @param mapVersion The version of the map. Must have the same version as was retrieved from the Community
     * @param entityVersion The version of the drawing entities
     * @param dataListener The listener that will process the event after it loads
     */
    public void loadDrawingDirectory(int cid, int did, int mapVersion, int entityVersion, DrawingDirectoryDataListener dataListener) {
        DrawingDirectoryRequestInfo requestInfo = new DrawingDirectoryRequestInfo(dataListener, cid, did, lang, mapVersion,
                entityVersion, true, true, true);
        boolean proceed = initRequest(requestInfo);
        if (proceed) {
            ManagedRequest<DrawingDirectory> cacheRequest = new ManagedRequest<DrawingDirectory>(this, requestInfo);
            cacheRequest.execute();
        }
    }

    /**
     * Load the detail for an entity.
     * @param cid Community ID
     * @param detailInfo The description of the requested detail
     * @param entityVersion The version of the data
     * @param dataListener The listener that will process the event after it loads
     */
    public void loadDetail(int cid, InfoObject.StandardDetailInfo detailInfo, int entityVersion, DetailDataListener dataListener) {
        DetailRequestInfo requestInfo = new DetailRequestInfo(dataListener, cid, detailInfo, lang, entityVersion, true,
                false, true);
        boolean proceed = initRequest(requestInfo);
        if (proceed) {
            ManagedRequest<DetailResponse> cacheRequest = new ManagedRequest<DetailResponse>(this, requestInfo);
            cacheRequest.execute();
        }
    }

    /**
     * Searches within a community.
     * @param cid Community ID
     * @param query The search query
     * @param mapVersion The version of the map. Must have the same version as was retrieved from the Community
     * @param entityVersion The version of the drawing entities
     * @param dataListener The listener that will process the event after it loads
     */
    public void intraCommunitySearch(int cid, String query, int mapVersion, int entityVersion, IntraCommunitySearchDataListener dataListener) {
        IntraCommunitySearchRequestInfo requestInfo = new IntraCommunitySearchRequestInfo(dataListener, cid, query,
                lang, mapVersion, entityVersion, true);
        boolean proceed = initRequest(requestInfo);
        if (proceed) {
            ManagedRequest<IntraCommunitySearch> cacheRequest = new ManagedRequest<IntraCommunitySearch>(this, requestInfo);
            cacheRequest.execute();
        }
    }

    /**
     * Requests a route as an annotation layer.
     * @param cid The community ID
     * @param routeInfo The details of the data being requested, along with other search information
     * @param mapVersion The version of the map. The result should match this version
     * @param dataListener The listener that will process the event once it is finished loading.
     * @param layerName The name of the resulting layer
     */
    public void routeRequest(int cid, RouteInfo routeInfo, int mapVersion, AnnotationResponseDataListener dataListener, String layerName) {
        String url = routeInfo.getRouteUrl(DataStore.getHostUrl(), cid, mapVersion, lang);

        //add an anti-caching string
        url += "?t=" + System.currentTimeMillis();
        AnnotationResponseRequestInfo requestInfo = new AnnotationResponseRequestInfo(dataListener, cid, url,
                lang, mapVersion, true, routeInfo, layerName);
        // Routes are sent as POST with the body and MIME type from routeInfo.
        requestInfo.setDoPost(routeInfo.getBody(), routeInfo.getMimeType());

        if (url == null) {
            requestInfo.onDataError(BradetoErrors.INVALID_URL);
        } else {
            boolean proceed = initRequest(requestInfo);
            if (proceed) {
                ManagedRequest<AnnotationResponse> urRequest =
                        new ManagedRequest<AnnotationResponse>(this, requestInfo);
                urRequest.execute();
            }
        }
    }

    public void loadImage(String url, String ref, ImageDataListener listener, BradetoManager bradetoManager) {
        ImageRequestInfo ufInfo = new ImageRequestInfo(listener, bradetoManager, url, ref, true, true);
        boolean proceed = initRequest(ufInfo);
        if (proceed) {
            ManagedRequest<Bitmap> ufRequest = new ManagedRequest<Bitmap>(this, ufInfo);
            ufRequest.execute();
        }
    }

    /**
     * Flushes records of a certain request type, if they are in cache
     */
    public void clearRequestInfo(int requestType) {
        // Keys are gathered first and removed afterwards, because removing from the map while
        // iterating values() would throw ConcurrentModificationException.
        List<String> keysToRemove = new ArrayList<String>();
        synchronized(requestInfoMap) {
            for  (RequestStatus rs : requestInfoMap.values()) {
                if (rs.type == requestType) {
                    keysToRemove.add(rs.key);
                }
            }
            for (String key : keysToRemove) {
                requestInfoMap.remove(key);
            }
        }
    }

    public synchronized void clearCommunityCache(final int cid) {
        //make this on a background thread to avoid jank
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                PersistentStore ps = new PersistentStore();
                ps.open();
                ps.deleteCommunityData(cid);
                ps.close();
            }
        });
        t.start();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    synchronized <T> void requestSuccess(RequestInfo<T> requestInfo, T data) {
        // Stores the RAM copy before notifying listeners, so later requests are answered from it.
        // inProcess is cleared only after every waiting listener has been called. If the status
        // was removed meanwhile, for example by clearRequestInfo, nobody is notified and only a
        // log line is written.
        String key = requestInfo.getUniqueRequestKey();
        RequestStatus<T> requestStatus;
        synchronized(requestInfoMap) {
            requestStatus = requestInfoMap.get(key);
        }
        if (requestStatus != null) {
            if (requestInfo.useRamCache()) {
                requestStatus.ramCacheData = data;
            }
            requestStatus.failed = false;
            requestStatus.onSuccess(data);
            requestStatus.inProcess = false;
        } else {
            Log.d("Bradeto", "Unknown error: request status not found for succesful request.");
        }
    }

    synchronized <T> void requestFailure(RequestInfo<T> requestInfo, int error) {
        String key = requestInfo.getUniqueRequestKey();
        RequestStatus<T> requestStatus;
        synchronized(requestInfoMap) {
            requestStatus = requestInfoMap.get(key);
        }
        if (requestStatus != null) {
            // Notifies and clears the waiting listeners. Resetting inProcess lets a later
            // initRequest start a new fetch.
            requestStatus.onError(error);
            requestStatus.inProcess = false; //make sure that we don't let the request sit there forever
        } else {
            Log.d("Bradeto", "Unknown error: request status not found for failed request.");
        }
    }

    /**
     * Returns the cached token or waits for one already being fetched. Otherwise it fetches one
     * outside the monitor, so the network call does not hold the DataStore lock.
     */
    String getToken() throws RequestException {
        //do we need to make a request for a token?
        boolean requestToken = false;
        synchronized (this) {
            if (sessionFailed) {
                Log.d("Bradeto", "Repeat attempt to get a failed session token.");
                throw new RequestException(BradetoErrors.SESSION_ERROR);
            } else if (sessionToken != null) {
                return sessionToken;
            } else if (sessionRequestInProcess) {
                //wait for result
                try {
                    // If the wait throws, control falls through and returns whatever token is set,
                    // which may be null.
                    this.wait();
                    return sessionToken;
                } catch (Exception ex) {
                    //we don't care
                }
            } else {
                requestToken = true;
                sessionRequestInProcess = true;
            }
        }

        if (requestToken) {
            getSessionToken();
        }

        return sessionToken;
    }

    /**
     * The next getToken call will fetch a new token.
     */
    synchronized void flushToken() {
        sessionToken = null;
    }

    static final String getHostUrl() {
        return hostUrl != null ? hostUrl : System.getProperty("bradeto.host", DEFAULT_HOST_URL);
    }

    //a low-level check
    private <T> boolean initRequest(RequestInfo<T> requestInfo) {
        String key = requestInfo.getUniqueRequestKey();
        RequestStatus<T> requestStatus;
        boolean requestCreated = false;
        synchronized(requestInfoMap) {
            requestStatus = requestInfoMap.get(key);
            if (requestStatus == null) {
                requestStatus = new RequestStatus<T>(requestInfo, key);
                requestInfoMap.put(key, requestStatus);
                requestCreated = false;
            }
        }

        if (!requestCreated) {
            if (requestStatus.failed) {
                //notify the listener immediately
                requestStatus.onError(BradetoErrors.REPEAT_FAILED_REQUEST);
                return false;
            } else if (requestStatus.ramCacheData != null) {
                // A RAM cache hit is delivered on the caller's thread before this method returns.
                requestInfo.onDataLoaded(requestStatus.ramCacheData);
                return false;
            } else {
                requestStatus.addRequestInfo(requestInfo);
                // Later callers for the same key only join the queue. The first caller, which saw
                // inProcess false, runs the single fetch.
                if (requestStatus.inProcess) {
                    //there is nothing else to do here - a request is in process
                    return false;
                }
            }
        }
        //set the fact that this request is being handled
        requestStatus.inProcess = true;
        return true;
    }

    private void getSessionToken() throws RequestException {
        try {
            SessionRequest sessionRequest = new SessionRequest();
            String token = sessionRequest.requestToken(key);
            synchronized (DataStore.this) {
                // A null token leaves no token, so the next getToken fetches again.
                if (token != null) {
                    sessionToken = token;
                }
                sessionRequestInProcess = false;
                DataStore.this.notifyAll();
            }
        } catch (RequestException ex) {
            synchronized (DataStore.this) {
                sessionRequestInProcess = false;
                if (ex.getError() == BradetoErrors.INVALID_SESSION_KEY_ERROR) {
                    sessionFailed = true;
                }
                DataStore.this.notifyAll();
            }
            throw ex;
        }
    }

    /**
     * One per request key. It collects every RequestInfo waiting on the same resource so that one
     * fetch answers them all.
     */
    private static class RequestStatus<T> {
        public List<RequestInfo<T>> requestInfos;
        public String key;
        public int type;
        public boolean inProcess = false;
        public boolean failed = false;
        public T ramCacheData = null;

        public RequestStatus(RequestInfo<T> requestInfo, String key) {
            requestInfos = new ArrayList<RequestInfo<T>>(3);
            this.key = key;
            type = requestInfo.getRequestType();
            requestInfos.add(requestInfo);
        }

        public void onSuccess(T data) {
            for (RequestInfo<T> requestInfo : requestInfos) {
                requestInfo.onDataLoaded(data);
            }
            // Cleared after notifying, so each listener is called once per fetch. Later callers
            // must queue again.
            requestInfos.clear();
        }

        public void onError(int error) {
            for (RequestInfo<T> requestInfo : requestInfos) {
                requestInfo.onDataError(error);
            }
            requestInfos.clear();
        }

        public void addRequestInfo(RequestInfo<T> requestInfo) {
            // Duplicates are detected with equals, so the same info is never notified twice.
            if (!requestInfos.contains(requestInfo)) {
                requestInfos.add(requestInfo);
            }
        }
    }
}
