/*
 * Parses link records of four integer ids from JSON; any id missing from an object becomes 0.
 */
package com.bradeto.mapapi.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapLink {
    public int cid;
    public int did;
    public int lid;
    public int gid;

    public MapLink(int cid, int did, int lid, int gid) {
        this.cid = cid;
        this.did = did;
        this.lid = lid;
        this.gid = gid;
    }

    public MapLink() {
        this.cid = 0;
        this.did = 0;
        this.lid = 0;
        this.gid = 0;
    }

    public static List<MapLink> getMapLinks (JSONArray jsonLinks) throws Exception {
        // load in the links of the array, null if there are none
        List<MapLink> list = null;
        int count = jsonLinks.length();
        if (count > 0) {
            list = new ArrayList<MapLink>(count);
            for (int i = 0; i < count; i++) {
                // getJSONObject throws if an element is not an object, so one bad entry fails the
                // whole list.
                JSONObject jsonLink = jsonLinks.getJSONObject(i);
                list.add(MapLink.getMapLink(jsonLink));
            }
        }
        return list;
    }

    public static MapLink getMapLink(JSONObject jsonLink) throws Exception {
            // optInt also returns the fallback 0 for a value it cannot read as a number, so an
            // unreadable id looks the same as an absent one.
            int cid = jsonLink.optInt("cid", 0);
            int did = jsonLink.optInt("did", 0);
            int lid = jsonLink.optInt("lid", 0);
            int gid = jsonLink.optInt("gid", 0);

            MapLink link = new MapLink(cid, did, lid, gid);
            return link;
    }
}
