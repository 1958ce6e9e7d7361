/*
 * Pairs a map-type name with the theme version a drawing requests for it.
 */
package com.bradeto.mapapi.data;

public class MapTypeInfo {
    public String mapType;
    public int version;
}
