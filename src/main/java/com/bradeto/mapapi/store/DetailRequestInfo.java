/*
 * Builds and parses one detail request for a community, geometry or entity. getRequestUri picks
 * the endpoint from the info object's type. parseResponse turns the JSON body into a
 * DetailResponse, and onDataLoaded or onDataError forwards the outcome to the listener together
 * with the original info object. The base RequestInfo holds the cid, language, requested version
 * and cache flags, while this class adds the info object and an optional associated map version.
 * That map version only has an effect if setAssociatedVersion is called before the URI is built.
 */
package com.bradeto.mapapi.store;

import com.bradeto.mapapi.BradetoErrors;
import com.bradeto.mapapi.data.InfoObject;

import java.io.InputStream;
import java.net.URI;

import org.json.JSONObject;

//class for passing around and uniquely identifying a detail request
class DetailRequestInfo extends RequestInfo<DetailResponse> {

	private static final String COMMUNITY_REQUEST_STRING = "/v4/resources/communitydetail/json";
	private static final String ENTITY_REQUEST_STRING = "/v4/resources/entitydetail/json";
	private static final String GEOMETRY_REQUEST_STRING = "/v4/resources/geometrydetail/json";
	
	private static final String KEY_BASE = "dtl";

	/**
	 * Identifies what to fetch: its type selects the endpoint, its id goes into the URI and the
	 * request key, and the object itself is echoed back to the listener.
	 */
	private InfoObject.StandardDetailInfo sdi;
	
	//map version sent along with entity and community requests when no exact version is requested
	private int associatedVersion = -1;

	private DetailDataListener dataListener;
	
	DetailRequestInfo(DetailDataListener dataListener, int cid,  InfoObject.StandardDetailInfo sdi,
	                  String requestLang, int version,
	                  boolean doExactVersion, boolean doPersistCache, boolean doRamCache) {
		super(cid, requestLang, version, doExactVersion, doPersistCache, doRamCache);
		this.sdi = sdi;
		this.dataListener = dataListener;
	}

	public void setAssociatedVersion(int associatedVersion) {
		this.associatedVersion = associatedVersion;
	}

	@Override
    URI getRequestUri() throws RequestException {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(DataStore.getHostUrl());
			int cid = getCid();
			switch (sdi.type) {
				case COMMUNITY:
					sb.append(COMMUNITY_REQUEST_STRING);
					sb.append("/cid/");
					sb.append(cid);
					break;
				case GEOMETRY:
					sb.append(GEOMETRY_REQUEST_STRING);
					sb.append("/cid/");
					sb.append(cid);
					sb.append("/gid/");
					sb.append(sdi.id);
					break;
				case ENTITY:
					sb.append(ENTITY_REQUEST_STRING);
					sb.append("/cid/");
					sb.append(cid);
					sb.append("/eid/");
					sb.append(sdi.id);
					break;
				default:
					break;
			}
			sb.append("/lang/");
			sb.append(getRequestLang());
			// An explicit version in the path takes precedence; only without one do entity and
			// community requests fall back to the mv query, so geometry requests never carry it.
			// Example: entity request, version -1, associatedVersion 12 gives ".../lang/en?mv=12".
			if (getRequestVersion() != -1) {
				sb.append("/version/");
				sb.append(getRequestVersion());
			} else if ((sdi.type == InfoObject.InfoObjectType.ENTITY || sdi.type == InfoObject.InfoObjectType.COMMUNITY) && 
					associatedVersion != -1) {
				sb.append("?mv=");
				sb.append(associatedVersion);
			}
			
			return new URI(sb.toString());
		} catch (Exception ex) {
			throw new RequestException(BradetoErrors.INVALID_URL, ex);
		}
	}
	
	@Override
	DetailResponse parseResponse(InputStream is) throws RequestException {
		try {
			String data = getStringFromInputStream(is);
			JSONObject json = new JSONObject(data);
			DetailResponse response = DetailResponse.load(json);
			return response;
		} catch (Exception ex) {
			throw new RequestException(BradetoErrors.DETAIL_PARSING_ERROR, ex);
		}
	}
	
	@Override
	int getResponseVersion(DetailResponse data) {
		return data.getVersion();
	}
	
	@Override
	String getResponseLanguage(DetailResponse data) {
		return data.getLanguage();
	}
	
	@Override
	String createRequestKey() {		
		// For id 17 the key is "dtl", then the type's value, then "|17"; cid, language and version
		// are not part of it.
		return KEY_BASE + sdi.type.getValue() + "|" + sdi.id;		
	}
	
	@Override
	void onDataLoaded(DetailResponse t) {
		dataListener.onDetailLoaded(sdi, t.getLanguage(), t.getVersion(), t.getDetailType(), 
				t.getDetailObject());		
	}

	@Override
	void onDataError(int error) {
		dataListener.onDetailError(sdi, error);
	}
	
	@Override
	int getNameStringCode() {		
		return 2;
	}

	@Override
	int getRequestType() {		
		// Request type 1 is shared with the directory, entities and search requests, while image
		// requests return 0.
		return 1;
	}
}
