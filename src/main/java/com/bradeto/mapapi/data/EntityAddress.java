/*
 * Ties an entity to a geometry reference, with an identifier flag read from JSON and a matched
 * flag set after loading.
 */
package com.bradeto.mapapi.data;

import org.json.JSONArray;

public class EntityAddress {
    private GeomReference geomRef;
    private boolean       isIdentifier = false;
    private boolean       isMatched    = false;

    public GeomReference getGeomRef() {
        return geomRef;
    }

    public boolean isIdentifier() {
        return isIdentifier;
    }

    public boolean isMatched() {
        return isMatched;
    }
    
    public void setIsMatched(boolean isMatched) {
        this.isMatched = isMatched;
    }
    
    public static EntityAddress load(JSONArray json) throws Exception {
        EntityAddress addr = new EntityAddress();
        addr.geomRef = ParsingHelper.getGeomReference(json);
        // Index 2 of the array holds the identifier flag; any nonzero value counts as true.
        addr.isIdentifier = json.getInt(2) != 0;
        return addr;
    }
}
