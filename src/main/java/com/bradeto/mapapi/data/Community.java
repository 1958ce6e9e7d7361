/*
 * Holds a community parsed from JSON: its id, version, language, name, the drawings it lists and
 * an optional map from address keys to display text. load builds each Drawing in order and sets
 * the detail to a StandardDetailInfo for this community; the detail setters then replace it, each
 * tagging detailObject with a numeric detailType.
 */
package com.bradeto.mapapi.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents an enterprise, public venue, or other navigable geographic area.  A community lists 
 * the {@link Drawing}s that provide detail for different areas of this {@link Community}.
 */
public class Community implements InfoObject {
	
	private int communityId;
	private int version;
	private String language;
	private String name;
    private List<Drawing> drawingList = new ArrayList<Drawing>();
    /**
     * 0 means no detail; load uses 1 and the setters below use 2, 3 and 4 for a value list, HTML
     * and a URL, so detailType says how detailObject must be cast.
     */
    private int detailType = 0;
    private Object detailObject = null;
    /**
     * Stays null when the JSON has no ak object, and getAddressDisplayValue then returns null for
     * every key.
     */
    private HashMap<String, String> addressKeyMap = null;

	public int getId() {
		return communityId;
	}

	public int getVersion() {
		return version;
	}

	public String getLang() {
		return language;
	}

	public List<Drawing> getDrawings() {
		return drawingList;
	}

	/**
	 * Prefers the first drawing flagged as root, falls back to the first drawing, and returns null
	 * only when the list is empty.
	 */
	public Drawing getMainDrawing() {
		if (drawingList != null) {
			for (Drawing drawing : drawingList) {				
				if (drawing.getIsRoot()) {
					return drawing;
				}
			}
			if (drawingList.size() > 0) {
				return drawingList.get(0);
			}
		}
		return null;
	}
	
	public String getAddressDisplayValue(String addressKey) {
		return (addressKeyMap != null) ? addressKeyMap.get(addressKey) : null;
	}
		
	@Override
	public int getDetailType() {
		return detailType;
	}
	@Override
	public Object getDetailObject() {
		return detailObject;
	}
	@Override
	public String getName() {
		return this.name;
	}
	public void setDetailValueList(List<DetailValue> valueList) {
		detailType = 2;
		detailObject = valueList;
	}
	public void setDetailHtml(String html) {
		detailType = 3;
		detailObject = html;
	}
	public void setDetailUrl(String url) {
		detailType = 4;
		detailObject = url;
	}
	public void clearDetail() {
		detailType = 0;
		detailObject = null;
	}
	public void setDetail(int detailType, Object detailObject) {
		this.detailType = detailType;
		this.detailObject = detailObject;
	}

	/**
	 * The id, v, l, nm and d keys are required and a missing one throws; each element of d is
	 * handed to Drawing.load in order.
	 */
	public static Community load(JSONObject json) throws Exception {
        Community community = new Community();
        community.communityId = json.getInt("id");
        community.version = json.getInt("v");
        community.language = json.getString("l");
        community.name = json.getString("nm");
		
        JSONArray drawings = json.getJSONArray("d");
        int count = drawings.length();
        for (int i = 0; i < count; i++) {
            JSONObject drawingJSON = drawings.getJSONObject(i);
            Drawing drawing = Drawing.load(drawingJSON);
            community.drawingList.add(drawing);                
        }
        community.detailType = 1;
        community.detailObject = new StandardDetailInfo(InfoObjectType.COMMUNITY, community.getId());
        // Copies every entry of ak as a string into a map sized to its entry count.
        if (json.has("ak")) {
	        JSONObject addressKeys = json.getJSONObject("ak");
	        Iterator<String> iter = addressKeys.keys();
	        int addressCount = addressKeys.length();
	        HashMap<String, String> addressKeyMap = new HashMap<String, String>(addressCount);
	        while (iter.hasNext()) {
	        	String key = iter.next();
	        	addressKeyMap.put(key, addressKeys.getString(key));
	        }
	        community.addressKeyMap = addressKeyMap;
        }
        return community;
	}

}
