/*
 * Fetches the entities of one drawing. getRequestUri addresses community, drawing and language,
 * parseResponse loads a DrawingEntities object, and onDataLoaded or onDataError forwards the
 * outcome to the listener. The requested version goes to the base class, while the map version
 * stays here and is used only to build the URI.
 */
package com.bradeto.mapapi.store;

import com.bradeto.mapapi.BradetoErrors;
import com.bradeto.mapapi.data.Entity;

import java.io.InputStream;
import java.net.URI;
import java.util.List;

import org.json.JSONObject;

class DrawingEntitiesRequestInfo extends RequestInfo<DrawingEntities> {

	private static final String REQUEST_STRING = "/v4/resources/drawingentities/json";
	
	private static final String KEY_BASE = "dent";
	private int did;
	private DrawingEntitiesDataListener dataListener;
	/**
	 * Map version sent as a query parameter when no exact entity version is requested; -1 means
	 * none.
	 */
	private int mapVersion;

	
	DrawingEntitiesRequestInfo(DrawingEntitiesDataListener dataListener, 
	                           int cid, int did,
	                           String requestLang,
	                           int requestVersion, int mapVersion, boolean doExactVersion,
	                           boolean doPersistCache, boolean doRamCache) {
		super(cid, requestLang, requestVersion, doExactVersion, doPersistCache, doRamCache);
		this.did = did;
		this.dataListener = dataListener;
		this.mapVersion = mapVersion;
	}

	@Override
	URI getRequestUri() throws RequestException {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(DataStore.getHostUrl());
			sb.append(REQUEST_STRING);
			sb.append("/cid/");
			sb.append(getCid());
			sb.append("/did/");
			sb.append(getDid());
			sb.append("/lang/");
			sb.append(getRequestLang());
			// An exact version in the path wins; otherwise a known map version is sent as a query.
			// For example, requestVersion -1 and mapVersion 9 give ".../lang/en?mv=9", and with
			// both at -1 nothing is appended.
			if (getRequestVersion() != -1) {
				sb.append("/version/");
				sb.append(getRequestVersion());
			} else if (mapVersion != -1) {
				sb.append("?mv=");
				sb.append(mapVersion);
			}
			
			return new URI(sb.toString());
		} catch (Exception ex) {
			throw new RequestException(BradetoErrors.INVALID_URL, ex);
		}
	}

	@Override
	DrawingEntities parseResponse(InputStream is) throws RequestException {
		try {
			String data = getStringFromInputStream(is);
			JSONObject json = new JSONObject(data);
			DrawingEntities entities = DrawingEntities.load(json);
			return entities;
		} catch (Exception ex) {
			throw new RequestException(BradetoErrors.DRAWING_ENTITY_PARSING_ERROR, ex);
		}
	}

	@Override
	int getResponseVersion(DrawingEntities data) {
		return data.getVersion();
	}

	@Override
	String getResponseLanguage(DrawingEntities data) {
		return data.getLanguage();
	}

	@Override
	String createRequestKey() {
		// The key depends only on the drawing id, e.g. did 42 gives "dent42", which differs from
		// the directory key "ddir42" for the same drawing.
		return KEY_BASE + getDid();
	}

	@Override
	void onDataLoaded(DrawingEntities t) {
		int did = t.getDrawingId();
		int v = t.getVersion();
		String l = t.getLanguage();
		
		// The listener gets the response's drawing id and version, not the requested ones.
		List<Entity> levelList = t.getEntities();
		dataListener.drawingEntitiesLoaded(did, l, v, levelList);		
	}

	@Override
	void onDataError(int error) {
		dataListener.onDrawingEntitiesError(getDid(), error);
	}

	@Override
	int getNameStringCode() {		
		return 4;
	}

	@Override
	int getRequestType() {		
		return 1;
	}

	public int getDid() {
		return did;
	}

}
