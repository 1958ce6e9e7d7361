/*
 * Callback for finished info lookups. Errors arrive with the requester and one of the three
 * negative codes declared here.
 */
package com.bradeto.mapapi.data;

public interface MapObjectInfoListener {
    public static final int GEOMETRY_NOT_FOUND = -1;
    public static final int LEVEL_NOT_FOUND = -2;
    public static final int ERROR_LOADING_LEVEL = -3;

    public void mapObjectInfoLoaded(MapObjectInfo mapObjectInfo);

    public void mapObjectInfoError(Object requester, int error);
}
