/*
 * Describes a request for the theme of one theme family and map type. It builds the server URI
 * from both, parses the JSON reply into a Theme, and forwards the result or error code to a
 * ThemeDataListener. Themes use the base community and no request language, so keys and version
 * matching depend only on family, map type and map type version.
 */
package com.bradeto.mapapi.store;

import com.bradeto.mapapi.BradetoErrors;
import com.bradeto.mapapi.data.Theme;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;

import org.json.JSONObject;

class ThemeRequestInfo extends RequestInfo<Theme> {
  // the complete request string is the server path along with this string
  private static final String REQUEST_STRING = "/v4/resources/theme/json";
  // The base string to differentiate theme requested entries in the database
  private static final String KEY_BASE = "thm";
  
  private String family;
  private String mapType;
  
  private ThemeDataListener dataListener;
  
  ThemeRequestInfo(ThemeDataListener dataListener, String themeFamily, String mapType, int mapTypeVersion,
      boolean doExactVersion, boolean usePersistCache, boolean useRamCache) {
    // A null language means getUniqueRequestKey appends only the version. For example, family
    // "day", map type "road" and version 3 give "thm|day|road|3", while NOT_DEFINED_VERSION leaves
    // "thm|day|road".
    super(BASE_CID, null, mapTypeVersion, doExactVersion, usePersistCache, useRamCache);
    this.family = themeFamily;
    this.mapType = mapType;
    this.dataListener = dataListener;
  }

  public String getFamily() {
    return family;
  }

  @Override
  URI getRequestUri() throws RequestException {
    try {
      String hostUrl = DataStore.getHostUrl();
      // Encoding each path segment stops characters such as '/' or '&' in the names from changing
      // the path, and any failure is reported as INVALID_URL.
      String encodedFamily = URLEncoder.encode(getFamily());
      String encodedMapType = URLEncoder.encode(mapType);
      return new URI(hostUrl + REQUEST_STRING + "/family/" + encodedFamily + "/maptype/" + encodedMapType);
    }
    catch (Exception e) {
      throw new RequestException(BradetoErrors.INVALID_URL, e);
    }
  }

  @Override
  Theme parseResponse(InputStream input) throws RequestException {
    try {
      // A read, JSON or Theme.load failure is wrapped as THEME_PARSING_ERROR, so callers see one
      // error code.
      String jsonString = getStringFromInputStream(input);
      JSONObject jsonObj = new JSONObject(jsonString);
      return Theme.load(jsonObj);
    }
    catch (Exception e) {
      throw new RequestException(BradetoErrors.THEME_PARSING_ERROR, e);
    }
  }
  
  @Override
  String createRequestKey() {
    return KEY_BASE  + "|" + getFamily() + "|" + mapType;
  }

  @Override
  int getResponseVersion(Theme data) {
    return data.getMapTypeVersion();
  }

  @Override
  String getResponseLanguage(Theme data) {
    // A null response language means a stored theme matches VersionInfo.isMatch only when the
    // request language is also null.
    return null;
  }

  @Override
  void onDataLoaded(Theme data) {
    dataListener.onThemeLoaded(data);
  }

  @Override
  void onDataError(int error) {
    dataListener.onThemeError(error);
  }

  @Override
  int getRequestType() {
    return 2;
  }

  @Override
  int getNameStringCode() {
    return 8;
  }

}
