package com.bradeto.mapapi.store;

import com.bradeto.mapapi.data.AnnotationLayer;

/**
 * A listener for loading annotations on a level.
 * There is one listener for all of the annotations for a given layer.
 * @hidden
 */
public interface AnnotationResponseDataListener {
    /**
     * Called when the layer has loaded
     * @param cid the community Id
     * @param lang the string that represents the language (like 'en' for English).
     * @param mapVersion the version of the map. You should always use this version to look up this map from now on
     * @param layer the loaded layer
     * @param reference the reference Object that was passed with the request
     */
    void layerLoaded(int cid, String lang, int mapVersion, AnnotationLayer layer, Object reference);

    /**
     * Called when the layer has an error.
     * @param communityId the community Id
     * @param error the BradetoErrors code
     */
    void onLayerError(int communityId, int error);
}
