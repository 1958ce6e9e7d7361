/*
 * Parses one annotation-layer response. load reads the community id, map version and language from
 * the top-level keys "id", "v" and "l", then hands the nested "a" object to AnnotationLayer.load
 * along with the given name. The getters expose these values after load returns.
 */
package com.bradeto.mapapi.store;

import com.bradeto.mapapi.data.AnnotationLayer;

import org.json.JSONObject;

/**
 * Class that is used to parse the JSON response of an annotation layer request.
 */
class AnnotationResponse {
    private int communityId;
    private int mapVersion;
    private String language;
    private AnnotationLayer layer;

    public int getCommunityId() {
        return communityId;
    }

    public int getMapVersion() {
        return mapVersion;
    }

    public String getLanguage() {
        return language;
    }

    public AnnotationLayer getAnnotationLayer() {
        return layer;
    }

    /**
     * A missing key or a value of the wrong type makes JSONObject throw, so this fails rather than
     * returning a partly filled object.
     */
    public static AnnotationResponse load(JSONObject json, String name) throws Exception {
        AnnotationResponse annotationResult = new AnnotationResponse();
        annotationResult.communityId = json.getInt("id");
        annotationResult.mapVersion = json.getInt("v");
        annotationResult.language = json.getString("l");

        JSONObject layerJSON = json.getJSONObject("a");
        annotationResult.layer = AnnotationLayer.load(layerJSON, name);

        return annotationResult;
    }
}
