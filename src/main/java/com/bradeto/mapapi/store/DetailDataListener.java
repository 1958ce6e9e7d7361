package com.bradeto.mapapi.store;

import com.bradeto.mapapi.data.InfoObject;

/**
 * A listener for loading the detail of an entity.
 * @hidden
 */
public interface DetailDataListener {

    /**
     * Receives the loaded detail together with the language and both versions it belongs to.
     */
    void onDetailLoaded(InfoObject.StandardDetailInfo detailInfo, String lang, int mapVersion, int entityVersion, Object reference);

    void onDetailError(InfoObject.StandardDetailInfo detailInfo, int error);
}
