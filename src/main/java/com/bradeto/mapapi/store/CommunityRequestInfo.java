package com.bradeto.mapapi.store;

import com.bradeto.mapapi.BradetoErrors;
import com.bradeto.mapapi.data.Community;

import java.io.InputStream;
import java.net.URI;

import org.json.JSONObject;

/**
 * Loads the community map, which other map data records depend on.
 */
class CommunityRequestInfo extends RequestInfo<Community> {
    private static final String REQUEST_STRING = "/v4/resources/communitymap/json";
    private static final String KEY_BASE = "com";

    private CommunityDataListener dataListener;

    /**
     * Constructor of this RequestInfo
     * @param dataListener the listener that receives the event for the given class
     * @param cid the Id of the community
     * @param requestLang the language
     * @param requestVersion the version
     * @param useExactVersion if true, then fail on different version. if false, then just go with the new one.
     * @param doPersistCache whether or not the data should be kept in the persistent cache
     * @param doRamCache whether or not we should keep this data in memory for future requests
     */
    CommunityRequestInfo(CommunityDataListener dataListener, int cid, String requestLang, int requestVersion,
                                boolean useExactVersion, boolean doPersistCache, boolean doRamCache) {
        super(cid, requestLang, requestVersion, useExactVersion, doPersistCache, doRamCache);
        this.dataListener = dataListener;
    }

    @Override
    URI getRequestUri() throws RequestException {
        //there is realistically no error possible here
        try {
            // For example, cid 42, lang "en" and version 7 give host +
            // "/v4/resources/communitymap/json/cid/42/lang/en/version/7".
            StringBuilder sb = new StringBuilder();
            sb.append(DataStore.getHostUrl());
            sb.append(REQUEST_STRING);
            sb.append("/cid/");
            sb.append(getCid());
            sb.append("/lang/");
            sb.append(getRequestLang());
            // -1 is DataStore.UNKNOWN_VERSION. In that case the version segment is left out.
            if (getRequestVersion() != -1) {
                sb.append("/version/");
                sb.append(getRequestVersion());
            }
            return new URI(sb.toString());
        } catch (Exception ex) {
            throw new RequestException(BradetoErrors.INVALID_URL, ex);
        }
    }

    @Override
    Community parseResponse(InputStream is) throws RequestException {
        try {
            String data = getStringFromInputStream(is);
            JSONObject json = new JSONObject(data);
            return Community.load(json);
        } catch (Exception ex) {
            throw new RequestException(BradetoErrors.COMMUNITY_MAP_PARSING_ERROR, ex);
        }
    }

    @Override
    int getResponseVersion(Community data) {
        return data.getVersion();
    }

    @Override
    String getResponseLanguage(Community data) {
        return data.getLang();
    }

    @Override
    String createRequestKey() {
        // The key is "com" plus the cid, for example "com42". Language and version are not part of
        // it.
        return KEY_BASE + getCid();
    }

    @Override
    void onDataLoaded(Community t) {
        //send it to the listener
        dataListener.communityLoaded(t);
    }

    @Override
    void onDataError(int error) {
        dataListener.onCommunityError(getCid(), error);
    }

    @Override
    int getNameStringCode() {
        return 1;
    }

    @Override
    int getRequestType() {
        // This type lets clearRequestInfo(COMMUNITY_REQUEST) flush community statuses.
        return DataStore.COMMUNITY_REQUEST;
    }
}
