/*
 * Fetches the directory of one drawing. The URI addresses community, drawing and language,
 * parseResponse loads a DrawingDirectory, and the result or error goes to the
 * DrawingDirectoryDataListener. Map and entity versions are stored separately but handed to the
 * base class as their sum. getResponseVersion sums the response's two versions the same way, so
 * request and response are compared on one scale.
 */
package com.bradeto.mapapi.store;

import com.bradeto.mapapi.BradetoErrors;
import com.bradeto.mapapi.data.ListEntry;

import java.io.InputStream;
import java.net.URI;
import java.util.List;

import org.json.JSONObject;

class DrawingDirectoryRequestInfo extends RequestInfo<DrawingDirectory> {

	private static final String REQUEST_STRING = "/v4/resources/directory/json";
	
	private static final String KEY_BASE = "ddir";
	private int did;
	
	private int mapVersion;
	private int entityVersion;

	private DrawingDirectoryDataListener dataListener;

	DrawingDirectoryRequestInfo(DrawingDirectoryDataListener dataListener, int cid, int did,
	                           String requestLang, int mapVersion, int entityVersion, boolean doExactVersion,
	                           boolean doPersistCache, boolean doRamCache) {
		// Example: mapVersion 3 and entityVersion 5 give a requested version of 8.
		super(cid, requestLang, mapVersion + entityVersion, doExactVersion, doPersistCache, doRamCache);
		this.did = did;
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
			sb.append("/did/");
			sb.append(getDid());
			sb.append("/lang/");
			sb.append(getRequestLang());
			// The version segment is added only when both parts are known; with mapVersion 3 and
			// entityVersion 5 the path ends in "/version/8".
			if (mapVersion != -1 && entityVersion != -1) {
				sb.append("/version/");
				sb.append(mapVersion + entityVersion);
			}
			
			return new URI(sb.toString());
		} catch (Exception ex) {
			throw new RequestException(BradetoErrors.INVALID_URL, ex);
		}
	}

	@Override
	DrawingDirectory parseResponse(InputStream is) throws RequestException {
		try {
			String data = getStringFromInputStream(is);
			JSONObject json = new JSONObject(data);
			DrawingDirectory directory = DrawingDirectory.load(json);
			return directory;
		} catch (Exception ex) {
			throw new RequestException(BradetoErrors.DRAWING_DIR_PARSING_ERROR, ex);
		}
	}

	@Override
	int getResponseVersion(DrawingDirectory data) {
		return data.getMapVersion() + data.getEntityVersion();
	}

	@Override
	String getResponseLanguage(DrawingDirectory data) {
		return data.getLanguage();
	}

	@Override
	String createRequestKey() {
		// Only the drawing id enters the key, e.g. did 42 gives "ddir42".
		return KEY_BASE + getDid();
	}

	@Override
	void onDataLoaded(DrawingDirectory t) {
		// The drawing id reported here is taken from the response, while onDataError reports the
		// request's own did.
		int did = t.getDrawingId();
		int ev = t.getEntityVersion();
		int mv = t.getMapVersion();
		String l = t.getLanguage();
		List<ListEntry> entryList = t.getEntries();
		dataListener.drawingDirectoryLoaded(did, l, mv, ev, entryList);
	}

	@Override
	void onDataError(int error) {
		dataListener.onDrawingDirectoryError(getDid(), error);
	}

	@Override
	int getNameStringCode() {		
		return 3;
	}

	@Override
	int getRequestType() {		
		return 1;
	}

	public int getDid() {
		return did;
	}
	
	
	
	
}
