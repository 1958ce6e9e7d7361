/*
 * Describes one level-geometry request for the generic request pipeline. It builds the service URI
 * from community, level and language, and parses the JSON reply into a LevelGeometry. It supplies
 * the cache key and reads the response version and language from the parsed object. Success or
 * error goes to the listener passed in at construction.
 */
package com.bradeto.mapapi.store;

import com.bradeto.mapapi.BradetoErrors;
import com.bradeto.mapapi.data.LevelGeometry;

import java.io.InputStream;
import java.net.URI;

import org.json.JSONObject;

class LevelGeometryRequestInfo extends RequestInfo<LevelGeometry> {

	private static final String KEY_BASE = "lvlg";
	private static final String REQUEST_STRING = "/v4/resources/levelgeometry/json";
	
    private int cid;
    private int did;
    private int lid;
    private LevelGeometryDataListener dataListener;
    
	LevelGeometryRequestInfo( LevelGeometryDataListener dataListener, int cid, int did, int lid, String requestLang, int requestVersion, boolean doExactVersion, boolean doPersistCache, boolean doRamCache) {
		super(cid, requestLang, requestVersion, doExactVersion,  doPersistCache, doRamCache);
		this.cid = cid;
		this.did = did;
		this.lid = lid;
		this.dataListener = dataListener;
	}
	
	int getRequestType() {
		return 1;
	}
	
	URI getRequestUri() throws RequestException {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(DataStore.getHostUrl());
			sb.append(REQUEST_STRING);
			sb.append("/cid/");
			sb.append(cid);
			sb.append("/lid/");
			sb.append(lid);
			sb.append("/lang/");
			sb.append(getRequestLang());
            
            // -1 asks for the latest version, so no version segment is added; e.g. cid 5, lid 42,
            // version 3 gives
            // "/v4/resources/levelgeometry/json/cid/5/lid/42/lang/<lang>/version/3" after the host
            // URL.
            if( getRequestVersion() != -1) {
				sb.append("/version/");
				sb.append(getRequestVersion());
			}
			
			return new URI(sb.toString());
		} catch (Exception ex) {
			throw new RequestException(BradetoErrors.INVALID_URL, ex);
		}
	}
	

	LevelGeometry parseResponse(InputStream is) throws RequestException {
		LevelGeometry geom = null;
		try {
			// The whole stream is read into memory before JSON parsing; any failure, whether
			// malformed JSON or a load error, becomes LEVEL_GEOM_PARSING_ERROR.
			String data = getStringFromInputStream(is);
			JSONObject json = new JSONObject(data);
			
			geom = LevelGeometry.load(json);
	    } catch (Exception ex) {
	    	throw new RequestException(BradetoErrors.LEVEL_GEOM_PARSING_ERROR, ex);
	    }
        
	    return geom;
	}

    int getResponseVersion(LevelGeometry data) {
        return data.getVersion();
    }
    
    String getResponseLanguage(LevelGeometry data) {
        return data.getLanguage();
    }
    
	/**
	 * ManagedRequest passes this code as the notification title when the request fails.
	 */
	int getNameStringCode() {
		return 7;
	}

	String createRequestKey() {
		// The key is built from lid alone, e.g. lid 42 gives "lvlg42"; cid and language are not
		// part of it.
		return KEY_BASE + lid;
	}
	
	void onDataLoaded(LevelGeometry data) {
		dataListener.levelGeometryLoaded(data);
	}
	
	void onDataError(int error) {
		// lid tells the listener which level failed.
		dataListener.onLevelGeometryError(lid, error);
	}
}
