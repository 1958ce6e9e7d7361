/*
 * Captures a snapshot of a marker overlay or a geometry for one drawing level. loadMarkerOverlay
 * and loadGeometry set the fields specific to their type, then call loadMapObject for the shared
 * ones: id, level id, name, links, click flag and marker position. For a geometry with a nonzero
 * entity id, the name and details come from that single entity, searched for first among the
 * geometry's id entities and then among its internal ones.
 */
package com.bradeto.mapapi.data;

import com.bradeto.mapapi.render.AnchoredDrawable;

import java.util.ArrayList;
import java.util.List;

public class MapObjectInfo
{
    public enum Type
    {
        /**
         * Each constant carries a fixed integer code, returned by getValue.
         */
        GEOMETRY(4),
        MARKER_OVERLAY(6);

        private Type(int value)
        {
            this.value = value;
        }

        private int value;

        public int getValue() {
            return this.value;
        }
    }

    private Type type;
    private int id;
    private boolean isClickable;

    private int lid;
    private boolean isoLevel;
    private PointReference pointReference;
    private float markerOffsetX;
    private float markerOffsetY;

    private String name;
    /**
     * Detail type 0 and the null defaults stay in place until a load method sets them.
     */
    private int detailType = 0;
    private Object detailObject = null;
    private List<MapLink> mapLinks = null;

    // Geometry fields
    private int eid;
    private String geometryType;
    private List<Entity> idEntities = null;
    private List<Entity> contentsEntities = null;
    
    /**
     * Marker position from getMarkerXY for the loaded level, set by loadMapObject.
     */
    private float[] xy;

    public void loadMarkerOverlay(MarkerOverlay marker, DrawingLevel level, boolean isoLevel)
    {
        this.type = Type.MARKER_OVERLAY;

        this.pointReference = marker.getLocation();

        AnchoredDrawable ad = marker.getDrawable();
        // Without a drawable the offsets keep their previous values, which are 0 on a new
        // instance.
        if (ad != null) 
        {
            this.markerOffsetX = ad.getMarkerOffsetX();
            this.markerOffsetY = ad.getMarkerOffsetY();
        }
        
        this.detailType = marker.getDetailType();
        this.detailObject = marker.getDetailObject();

        this.loadMapObject(marker, level, isoLevel);
    }

    void loadGeometry(Geometry geom, DrawingLevel level, boolean isoLevel, int entityId)
    {
        this.type = Type.GEOMETRY;

        GeomReference gr = new IdGeomReference(geom.getId());
        // Only an iso-level request ties the reference to this level's id.
        if (isoLevel)
        {
            gr.setLevelId(level.getLevelId());
        }
        pointReference = gr;

        this.markerOffsetX = 0;
        this.markerOffsetY = 0;

        this.eid = entityId;
        this.geometryType = geom.getType();

        List<Entity> idEntities = geom.getEntities();
        List<Entity> contentsEntities = geom.getInternalEntities();

        // Example: eid 12 that matches no entity gives an empty name, detail type 0 and null
        // lists, while eid 0 copies the geometry's own values and both of its entity lists.
        if (this.eid != 0)
        {
            Entity entity = getEntity(this.eid, idEntities, contentsEntities);

            if (entity != null)
            {
                this.name = entity.getName();
                this.detailType = entity.getDetailType();
                this.detailObject = entity.getDetailObject();
                // The one matched entity stands in for the id entities, and the contents entities
                // are dropped.
                this.idEntities = new ArrayList<Entity>();
                this.idEntities.add(entity);
                this.contentsEntities = null;
            }
            else
            {
                this.name = "";
                this.detailType = 0;
                this.detailObject = null;
                this.idEntities = null;
                this.contentsEntities = null;
            }
        }
        else
        {
            this.name = geom.getName();
            this.detailType = geom.getDetailType();
            this.detailObject = geom.getDetailObject();
            this.idEntities = idEntities;
            this.contentsEntities = contentsEntities;
        }

        // Runs last; it sets id, level, name (kept from an entity above), links, click flag and xy from the object.
        this.loadMapObject(geom, level, isoLevel);
    }

    public Type getType()
    {
        return this.type;
    }

    public int getId()
    {
        return this.id;
    }

    public boolean isClickable()
    {
        return this.isClickable;
    }

    public int getLevelId()
    {
        return this.lid;
    }

    public boolean getIsoLevel()
    {
        return this.isoLevel;
    }

    public int getEntityId()
    {
        return this.eid;
    }

    public String getGeometryType()
    {
        return this.geometryType;
    }

    public String getName()
    {
        return this.name;
    }

    public int getDetailType()
    {
        return this.detailType;
    }

    public Object getDetailObject()
    {
        return this.detailObject;
    }

    public List<MapLink> getMapLinks()
    {
        return this.mapLinks;
    }

    public float getMarkerOffsetX()
    {
        return this.markerOffsetX;
    }

    public float getMarkerOffsetY()
    {
        return this.markerOffsetY;
    }

    public PointReference getReference() {
        return this.pointReference;
    }

    public float[] getXY() {
        return this.xy;
    }

    public List<Entity> getIdEntities() {
        return this.idEntities;
    }

    public List<Entity> getContentsEntities() {
        return this.contentsEntities;
    }

    private void loadMapObject(MapObject mapObject, DrawingLevel level, boolean isoLevel)
    {
        this.id = mapObject.getId();
        this.lid = level.getLevelId();
        this.isoLevel = isoLevel;

        // an entity-narrowed info keeps the entity's name
        if (this.eid == 0)
            this.name = mapObject.getName();
        this.mapLinks = mapObject.getLinks();

        this.isClickable = mapObject.isClickable();

        // getMarkerXY receives the same level whose id was stored above, so xy and lid refer to
        // one level.
        this.xy = mapObject.getMarkerXY(level);
    }

    /**
     * Searches the id entities before the contents entities, so an id found in both resolves to
     * the id-entity copy. Null lists are skipped, and no match returns null.
     */
    private Entity getEntity(int eid, List<Entity> idEntities, List<Entity> contentsEntities)
    {
        if (idEntities != null)
        {
            for (Entity e : idEntities)
            {
                if (e.getId() == eid)
                {
                    return e;
                }
            }
        }

        if (contentsEntities != null)
        {
            for (Entity e : contentsEntities)
            {
                if (e.getId() == eid)
                {
                    return e;
                }
            }
        }

        return null;
    }
}
