/*
 * Runs one RequestInfo on its own thread and delivers the result or error code to DataStore. When
 * caching is allowed, getData first consults PersistentStore. A request for a specific version is
 * served straight from cache when an entry matches. A request for the latest version gathers the
 * ETags of the newest cached version, then either serves it directly when DataStore says to skip
 * the check, or sends the ETags with the network request. After the network call it reuses,
 * relabels or stores cached entries, and on network failure it falls back to the newest cached
 * copy.
 */
package com.bradeto.mapapi.store;

import android.text.TextUtils;
import android.util.Log;

import com.bradeto.mapapi.BradetoErrors;

import java.util.ArrayList;
import java.util.List;

class ManagedRequest<T> implements Runnable
{
    private static final int COMMUNITY_INFO = 1;
    private static final int COMMUNITY_DETAIL = 2;
    private static final int DIRECTORY = 3;
    private static final int DRAWING_ENTITY = 4;
    private static final int IMAGE = 5;
    private static final int INTRA_COMM_SEARCH = 6;
    private static final int LEVEL_GEOM = 7;
    private static final int THEME = 8;
    
    private DataStore dataStore;
    private RequestInfo<T> requestInfo;
    
    ManagedRequest( DataStore dataStore, RequestInfo<T> requestInfo) {
        this.dataStore = dataStore;
        this. requestInfo = requestInfo;
    }
    
    void execute() {
        // Each call starts a fresh thread, so run and the DataStore callbacks it makes happen off
        // the caller's thread.
        Thread thread = new Thread( this);
        
        thread.start();
    }
    
    public void run() {
        try {
            T data = getData( requestInfo);
            
            // Reached only when getData returns without throwing; the data may come from the cache
            // or from the network.
            dataStore.requestSuccess(requestInfo, data);
        } catch( RequestException re) {
            String msg = re.getMessage();
            
            if( msg != null) {
                Log.d("Bradeto", msg);
            }
            

            // The notification gets the request's name code as both first and last argument, with
            // the error code taken from the exception.
            int errorCode = re.getError();
            int titleCode = requestInfo.getNameStringCode();
            int noticeCode = 9;
            BradetoErrors.showNotification(titleCode, errorCode, noticeCode, titleCode);
            
            
            // The failure callback runs after the notification; only RequestException is caught
            // here.
            dataStore.requestFailure(requestInfo, re.getError());
        }
    }
    
    private T getData( RequestInfo<T> requestInfo) throws RequestException {
        PersistentStore store = null;
        List<String> requestETagList = null;
        boolean usePersistCache = requestInfo.usePersistCache();
        T data = null;
        List<VersionInfo> entries = null;
        
        try {
            if( usePersistCache) {
                // check the cache if we have ever done the request
                store = new PersistentStore();
                // The store is opened only when caching is allowed; the finally block at the end
                // closes it on every return and throw.
                store.open();
                
                String requestKey = requestInfo.getUnversionedRequestKey();
                int requestVersion = requestInfo.getRequestVersion();
                String requestLang = requestInfo.getRequestLang();
                boolean doExactVersion = requestInfo.getExactVersion();
                
                // entries stays null when caching is off or the store returns null, and later
                // steps check for that.
                entries = store.loadVersions( requestKey);

                if( entries != null) {
                    // cached records exists for this request key, so check further
                    
                    if( requestVersion != -1) {
                        // a specific version was requested
                        VersionInfo versionInfo = null;
                        
                        // need to find version that specifically matches request lang
                        for( VersionInfo lv : entries) {
                            // The first matching entry wins. If none matches, control falls
                            // through to the network request with no ETags, since the ETag list is
                            // built only for latest-version requests.
                            if( lv.isMatch(requestLang, requestVersion, doExactVersion)) {
                                versionInfo = lv;
                                break;
                            }
                        }
                        
                        if( versionInfo != null) {
                            data = store.loadData( requestInfo, versionInfo.reference);
                            return data;
                        }
                    } else {
                        // request is for the latest
                        
                        // collect the etags of the latest cached version
                        int responseVersion = Integer.MIN_VALUE;
                        // Starting at Integer.MIN_VALUE makes the first entry a new highest
                        // version. matchCandidate is cleared only after an ETag has been added.
                        boolean matchCandidate = false;
                        
                        // Example: entries with versions 3 (ETag A), 5 (B), 5 (C), 4 (D) give [A],
                        // then [B] after clearing, then [B, C]. The version-4 entry is neither
                        // higher nor equal, so the list ends as [B, C] and B is the top ETag.
                        for( VersionInfo lv : entries) {
                        	if( lv.responseVersion > responseVersion) {
                                
                                // found a new version
                                responseVersion = lv.responseVersion;
                                matchCandidate = true;
                                
                                if( requestETagList != null) {
                                    // throw out existing ETAGS
                                    requestETagList.clear();
                                }
                            } else if( lv.responseVersion == responseVersion) {
                                // another stored entry with the same version
                                matchCandidate = true;
                            }

                            if( matchCandidate) {
                                if( lv.eTag != null) {
                                    if( requestETagList == null) {
                                        requestETagList = new ArrayList<String>();
                                    }
                                    
                                    requestETagList.add( lv.eTag);
                                    
                                    matchCandidate = false;
                                }
                            }
                        }

                        // With skip-check on, the entry for the first collected ETag is served
                        // with no network traffic; if no entry matches that ETag, the code goes on
                        // to the network.
                        if( DataStore.getSkipCheckLatest() &&
                                requestETagList != null && !requestETagList.isEmpty()) {
                            // app is set to skip verification of most recent version
                            
                            // find the version associated with the top etag and get the data
                            VersionInfo info = null;
                            String topMatchETag = requestETagList.get(0);
                            
                            info = getMatchingStoredVersion(entries, topMatchETag);
                            
                            if( info != null) {
                                data = store.loadData(requestInfo, info.reference);
                                
                                return data;
                            }
                        }
                    }
                }
            }
            
            try {
                NetworkRequest<T> networkRequest = new NetworkRequest<T>( requestInfo);  
                
                try {
                    
                    // Each ETag is sent as an If-None-Match header so the server can answer
                    // not-modified instead of resending the body.
                    if( requestETagList != null && !requestETagList.isEmpty()) {
                        networkRequest.setETagList( requestETagList);
                    }
                    
                    // usePersistCache tells NetworkRequest to keep the raw response bytes, which
                    // are saved below.
                    networkRequest.execute( dataStore, usePersistCache);
                } catch( RequestException rex) {
                    // on failure, fall back to the cached data for the top etag
                    if( requestETagList != null && !requestETagList.isEmpty()) {
                        VersionInfo info = null;
                        // The ETag list is filled only inside the cache branch, so store is open
                        // whenever this fallback runs; without a matching entry the original
                        // network error is rethrown.
                        String topMatchETag = requestETagList.get(0);
                        
                        info = getMatchingStoredVersion(entries, topMatchETag);
                        
                        if( info != null) {
                            data = store.loadData(requestInfo, info.reference);
                            
                            return data;
                        }
                    }
                    
                    throw rex;
                }

                if( usePersistCache) {
                    // versionInfo is set by every successful network request, for both full and
                    // not-modified replies.
                    VersionInfo versionInfo = networkRequest.versionInfo;
                    String responseETag = versionInfo.eTag;
                    
                    // useCachedVersion means the server answered not-modified, so no body was
                    // parsed and the data must come from the cached entry holding the returned
                    // ETag.
                    if( networkRequest.useCachedVersion) {
                        // cached version matched
                        
                        // ensure there is no important lang update
                        VersionInfo matchedVersion = null;
                        
                        if( entries != null && responseETag != null) {
                            for( VersionInfo info : entries) {
                                if( info.isETagMatch( responseETag)) {
                                    matchedVersion = info;
                                    break;
                                }
                            }
                        }
                        
                        if( matchedVersion != null) {
                            // When the matched entry was stored under another request language,
                            // the new record takes its response version and language and is passed
                            // to saveReference with the matched entry's reference.
                            if( !versionInfo.isRequestLangMatch(matchedVersion)) {
                                // the matched entry was not a request lang match, so update it
                                versionInfo.responseVersion = matchedVersion.responseVersion;
                                versionInfo.responseLang = matchedVersion.responseLang;
                                
                                store.saveReference(versionInfo, matchedVersion.reference);
                                
                            }
                            
                            data = store.loadData( requestInfo, matchedVersion.reference);
                            
                            return data;
                        } else {
                            // unexpected
                            Log.d("Bradeto", "Matching cache entry not found for validated etag");
                            // An ETag the store cannot match leaves nothing to load, so the
                            // request fails rather than returning null.
                            throw new RequestException(BradetoErrors.UNKNOWN_ERROR);
                        }
                    } else {
                        // cached version not use, so store the response
                        boolean found = false;
                        
                        if( entries != null) {
                            for( VersionInfo info : entries) {
                                // Entries with an older response version have their data deleted.
                                // The loop stops at the first entry with the same version and
                                // response language, which means this response is already stored.
                                if( info.responseVersion < versionInfo.responseVersion) {
                                    // delete elder responses
                                    store.deleteData(info.reference);
                                } else if( info.responseVersion == versionInfo.responseVersion){
                                    // TextUtils.equals treats two null languages as equal.
                                    if( TextUtils.equals(info.responseLang, versionInfo.responseLang)) {
                                        found = true;
                                        break;
                                    }
                                }
                            }
                        }
                        
                        if( !found) {
                            // binData holds the raw bytes captured while the response was parsed.
                            store.saveData(versionInfo, networkRequest.binData);
                        }
                    }
                }


                // When caching is off this is the only result path, and the cache is never
                // touched.
                data = networkRequest.objectData;
            } catch( RequestException rex) {
                throw rex;
            }
            
        } finally {
            if( store != null) {
                store.close();
            }
        }
             
        return data;
    }
    
    /**
     * Returns the first entry whose ETag matches, or null when none does. entries is non-null at
     * both call sites, because a non-empty ETag list is built only from loaded entries.
     */
    private VersionInfo getMatchingStoredVersion( List<VersionInfo> entries, String eTag) {
        VersionInfo returnVal = null;
        
        for( VersionInfo info : entries) {
            if( info.isETagMatch(eTag)) {
                returnVal = info;
                break;
            }
        }
        
        return returnVal;
    }
}
