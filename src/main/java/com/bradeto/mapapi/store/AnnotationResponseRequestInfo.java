package com.bradeto.mapapi.store;

import com.bradeto.mapapi.BradetoErrors;
import com.bradeto.mapapi.data.AnnotationLayer;

import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

/**
 * Fetches an annotation layer from a URL the caller built in full. The URL is used as given, with
 * no host prefix added.
 */
class AnnotationResponseRequestInfo extends RequestInfo<AnnotationResponse> {
    private String url;
    private String name = null;
    private AnnotationResponseDataListener dataListener;
    private Object refData;
    private boolean doPost = false;
    private HttpEntity body = null;
    private String mimeType = null;
    private int mapVersion;

    /**
     * Constructor of this RequestInfo
     * @param dataListener the listener that receives the event for the given class
     * @param cid the Id of the community
     * @param url the url for the resource
     * @param requestLang the language
     * @param requestVersion the version
     * @param useExactVersion if true, then fail on different version. if false, then just go with the new one.
     * @param refData a user-defined reference that is not used internally.
     * @param name the name of the layer. This may be null
     */
    AnnotationResponseRequestInfo(AnnotationResponseDataListener dataListener, int cid, String url, String requestLang, int requestVersion,
                           boolean useExactVersion, Object refData, String name) {
        // Passes false for both persistent and RAM caching, so every result comes from a fresh
        // fetch.
        super(cid, requestLang, requestVersion, useExactVersion, false, false);
        this.url = url;
        this.name = name;
        mapVersion = requestVersion;
        this.dataListener = dataListener;
        this.refData = refData;
    }

    /**
     * Switches the request to POST. Unless this is called, doPost() returns false and the body and
     * MIME type stay null.
     */
    void setDoPost(HttpEntity body, String mimeType) {
        doPost = true;
        this.body = body;
        this.mimeType = mimeType;
    }

    @Override
    URI getRequestUri() throws RequestException {
        //there is realistically no error possible here
        try {
            return new URI(url);
        } catch (Exception ex) {
            throw new RequestException(BradetoErrors.INVALID_URL, ex);
        }
    }

    @Override
    boolean doPost() {
        return doPost;
    }

    @Override
    HttpEntity getRequestBody() {
        return body;
    }

    @Override
    String getMimeType() {
        return mimeType;
    }

    @Override
    AnnotationResponse parseResponse(InputStream is) throws RequestException {
        //get the elements from the JSON
        try {
            String data = getStringFromInputStream(is);
            JSONObject json = new JSONObject(data);
            return AnnotationResponse.load(json, name);

        } catch (Exception ex) {
            // Any read or JSON failure, including a missing key, is reported with this single
            // error code.
            throw new RequestException(BradetoErrors.RESPONSE_FORMAT_ERROR, ex);
        }
    }

    @Override
    int getResponseVersion(AnnotationResponse data) {
        return data.getMapVersion();
    }

    @Override
    String getResponseLanguage(AnnotationResponse data) {
        return data.getLanguage();
    }

    @Override
    String createRequestKey() {
        // The request key is the full URL. Two requests share a status only if their URLs match
        // exactly, including the query string that routeRequest adds.
        return url;
    }

    @Override
    void onDataLoaded(AnnotationResponse t) {
        //send it to the listener
        int cid = t.getCommunityId();
        int v = t.getMapVersion();
        String l = t.getLanguage();
        AnnotationLayer layer = t.getAnnotationLayer();
        // Community, version and language come from the response, not the request. refData is
        // handed back without being used here.
        dataListener.layerLoaded(cid, l, v, layer, refData);
    }

    @Override
    void onDataError(int error) {
        dataListener.onLayerError(getCid(), error);
    }

    @Override
    int getNameStringCode() {
        return 0;
    }

    @Override
    int getRequestType() {
        return 1;
    }
}
