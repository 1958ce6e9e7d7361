/*
 * Reference to a geometry that records its level and resolves against a DrawingLevel.
 */
package com.bradeto.mapapi.data;

public interface GeomReference extends PointReference {
    public int getLevelId();
    void setLevelId(int levelId);
    public Geometry getGeometry(DrawingLevel drawingLevel);
}
