/*
 * Holds the parsed result of a detail request. load reads the id, type, version and language from
 * short JSON keys and passes the instance to ParsingHelper as a DetailReceiver, whose setDetail
 * callback stores the detail type and object. The getters then expose these values to
 * DetailRequestInfo.
 */
package com.bradeto.mapapi.store;

import com.bradeto.mapapi.data.DetailReceiver;
import com.bradeto.mapapi.data.InfoObject;
import com.bradeto.mapapi.data.ParsingHelper;

import org.json.JSONArray;
import org.json.JSONObject;

class DetailResponse implements DetailReceiver{
	private InfoObject.InfoObjectType objectType;
	private int objectId;
	private int version;
	private String language;
	private int detailType;
	private Object detailObject;

	public InfoObject.InfoObjectType getObjectType() {
		return objectType;
	}

	public int getId() {
		return objectId;
	}

	public int getVersion() {
		return version;
	}

	public String getLanguage() {
		return language;
	}

	public int getDetailType() {
		return detailType;
	}

	public Object getDetailObject() {
		return detailObject;
	}
	
	@Override 
	public void setDetail(int detailType, Object detailObject) {
		this.detailType = detailType;
		this.detailObject = detailObject;		
	}

	public static DetailResponse load(JSONObject json) throws Exception {
		DetailResponse detailResponse = new DetailResponse();
		// Any missing or mistyped key makes org.json throw, and the calling request reports that
		// as a detail parsing error.
		detailResponse.objectId = json.getInt("id");
		int objectType = json.getInt("t");
		// The type is resolved before the detail array is parsed because ParsingHelper receives it
		// as an argument.
		detailResponse.objectType = InfoObject.InfoObjectType.deserializeType(objectType);
		detailResponse.version = json.getInt("v");
		detailResponse.language = json.getString("l");
		JSONArray detailJSON = json.getJSONArray("dtl");
		ParsingHelper.loadDetailInfo(detailResponse, detailJSON, detailResponse.objectType, detailResponse.objectId);
		return detailResponse;
	}
}
