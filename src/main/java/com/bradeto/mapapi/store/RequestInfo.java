package com.bradeto.mapapi.store;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpEntity;

/*
 * RequestInfo defines an abstract class used for creating a request to the server
 */
abstract class RequestInfo<T> {
  // this is the base null destination for requests that don't distribute to a community
  protected static final int BASE_CID = 0;
  // This is a special invalid version number that indicates that a version number has not yet been requested.
  protected static final int NOT_DEFINED_VERSION = -1;

  private int cid;
  private String requestLang;
  private int requestVersion;
  private String requestKey;
  private boolean doExactVersion;
  private boolean usePersistCache;
  private boolean useRamCache;

  // Return the URI that specifies the source of the request.
  abstract URI getRequestUri() throws RequestException;

  // Return the request type used as part of the request table key.
  abstract int getRequestType();

  // Parse the response from the server into the request type.
  abstract T parseResponse(InputStream input) throws RequestException;

  // return a unique request key based upon the object, type, and other properties.
  abstract String createRequestKey();

  // return the version number used to sort the response info.
  abstract int getResponseVersion(T data);

  // return the language code used to sort the response info.
  abstract String getResponseLanguage(T data);

  // Called by the request task that loaded the data.
  abstract void onDataLoaded(T data);

  // Called by the request task when the data couldn't be loaded.
  abstract void onDataError(int error);

  // returns the string code used in exception messages
  abstract int getNameStringCode();
  
  /**
   * These are the defaults for a request without a body. A request that posts overrides all three.
   */
  boolean doPost() {
    return false;
  }
  
  HttpEntity getRequestBody()
  {
    return null;
  }
  
  String getMimeType()
  {
    return null;
  }
  
  int getCid() {
    return cid;
  }
  
  boolean getNeedsHeaders() {
    return true;
  }
  
  RequestInfo(int cid, String requestLang, int requestVersion,
      boolean doExactVersion, boolean usePersistCache, boolean useRamCache) {
    this.cid = cid;
    this.requestLang = requestLang;
    this.requestVersion = requestVersion;
    this.doExactVersion = doExactVersion;
    this.usePersistCache = usePersistCache;
    this.useRamCache = useRamCache;
  }
  
  /**
   * Computed once and cached. Later changes to the fields read by createRequestKey do not alter
   * the returned key.
   */
  String getUnversionedRequestKey() {
    if (requestKey == null) {
      requestKey = createRequestKey();
    }
    return requestKey;
  }
  
  /**
   * With no language and version 5, "thm|f|m" becomes "thm|f|m|5". With language "en" and no
   * defined version, it becomes "thm|f|m|en".
   */
  String getUniqueRequestKey() {
    String result = getUnversionedRequestKey();
    if (requestLang != null) {
      result += "|" + requestLang;
    }
    // NOT_DEFINED_VERSION leaves the version out, so every request that has not chosen a version
    // shares one key.
    if (requestVersion != NOT_DEFINED_VERSION) {
      result += "|" + requestVersion;
    }
    return result;
  }
  
  String getRequestLang() {
    return requestLang;
  }
  
  int getRequestVersion() {
    return requestVersion;
  }
  
  boolean getExactVersion() {
    return doExactVersion;
  }
  
  boolean useRamCache() {
    return useRamCache;
  }
  
  boolean usePersistCache() {
    return usePersistCache;
  }
  
  // Returns the passed InputStream as a string
  String getStringFromInputStream(InputStream in) throws Exception {
    // Uses the platform default charset. readLine drops line breaks, so the lines are joined with
    // nothing between them.
    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

    StringBuilder sb = new StringBuilder();

    String line = null;
    while ((line = reader.readLine()) != null) {
      sb.append(line);
    }

    return sb.toString();
  }
}
