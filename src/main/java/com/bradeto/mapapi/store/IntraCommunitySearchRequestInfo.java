/*
 * Runs a text search inside one community. The URI carries the community, the language, an
 * optional combined version and the encoded query. parseResponse loads an IntraCommunitySearch,
 * and the outcome goes to the listener. The base class receives false for both cache flags, and,
 * as with the drawing directory, versions are compared as the sum of map and entity version.
 */
package com.bradeto.mapapi.store;

import com.bradeto.mapapi.BradetoErrors;
import com.bradeto.mapapi.data.ListEntry;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

class IntraCommunitySearchRequestInfo extends RequestInfo<IntraCommunitySearch> {

	private static final String REQUEST_STRING = "/v4/resources/search/json";
	
	private static final String KEY_BASE = "ics";
	private String query;
	
	private int mapVersion;
	private int entityVersion;
	private IntraCommunitySearchDataListener dataListener;

	IntraCommunitySearchRequestInfo(IntraCommunitySearchDataListener dataListener, int cid, String query,
	                                String requestLang, int mapVersion, int entityVersion, boolean doExactVersion) {
		// With mapVersion 3 and entityVersion 4 the requested version is 7.
		super(cid, requestLang, mapVersion + entityVersion, doExactVersion, false, false);
		this.query = query;
		this.mapVersion = mapVersion;
		this.entityVersion = entityVersion;
		this.dataListener = dataListener;
	}

	@Override
	URI getRequestUri() throws RequestException {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(DataStore.getHostUrl());
			sb.append(REQUEST_STRING);
			sb.append("/cid/");
			sb.append(getCid());			
			sb.append("/lang/");
			sb.append(getRequestLang());
			// Both versions must be known for the path segment; 3 and 4 give "/version/7", placed
			// before the query string.
			if (mapVersion != -1 && entityVersion != -1) {
				sb.append("/version/");
				sb.append(mapVersion + entityVersion);
			}
			sb.append("?query=");
			//the query is user text, so it must be encoded to form a valid URI
			sb.append(query == null ? null : URLEncoder.encode(query, "UTF-8"));
			
			return new URI(sb.toString());
		} catch (Exception ex) {
			throw new RequestException(BradetoErrors.INVALID_URL, ex);
		}
	}

	@Override
	IntraCommunitySearch parseResponse(InputStream is) throws RequestException {
		try {
			String data = getStringFromInputStream(is);
			JSONObject json = new JSONObject(data);
			IntraCommunitySearch search = IntraCommunitySearch.load(json);
			return search;
		} catch (Exception ex) {
			throw new RequestException(BradetoErrors.RESPONSE_FORMAT_ERROR, ex);
		}
	}

	@Override
	int getResponseVersion(IntraCommunitySearch data) {
		return data.getMapVersion() + data.getEntityVersion();
	}

	@Override
	String getResponseLanguage(IntraCommunitySearch data) {
		return data.getLanguage();
	}

	@Override
	String createRequestKey() {
		// Community id and raw query make the key, e.g. cid 5 and "cafe" give "ics5|cafe";
		// language and version are not included.
		return KEY_BASE + getCid()	+ "|" + query;
	}

	@Override
	void onDataLoaded(IntraCommunitySearch t) {
		int cid = t.getCommunityId();
		int ev = t.getEntityVersion();
		int mv = t.getMapVersion();
		String l = t.getLanguage();
		List<ListEntry> entryList = t.getEntryList();
		// The query comes from this request because the parsed result does not carry it.
		dataListener.searchResultLoaded(cid, query, l, ev, mv, entryList);
	}

	@Override
	void onDataError(int error) {
		dataListener.onSearchResultError(getCid(), error);
	}

	@Override
	int getNameStringCode() {		
		return 6;
	}

	@Override
	int getRequestType() {		
		return 1;
	}
}
