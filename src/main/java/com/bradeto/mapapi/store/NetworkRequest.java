/*
 * Sends one HTTP request for a RequestInfo with Apache HttpClient and exposes the outcome through
 * public fields, which ManagedRequest reads after execute returns. execute loops over doRequest,
 * adding a session token when the request needs headers. When a 401 arrives it flushes the token
 * and starts over; other failures are retried a limited number of times. doRequest treats 200 and
 * 304 as success: it records the ETag in versionInfo and, for 200, parses the body and optionally
 * keeps its raw bytes for caching. Failures are recorded in errorCode, which execute turns into
 * the thrown RequestException.
 */
package com.bradeto.mapapi.store;

import android.util.Log;

import com.bradeto.mapapi.BradetoErrors;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

class NetworkRequest<T> {
    
    /**
     * Caps the loop at two failed attempts per session and at two session renewals.
     */
    private static final int MAX_FAILED_REQUESTS = 2;
    private static final int MAX_FAILED_SESSIONS = 2;
    private static final String HEADER_TOKEN = "token";
    private static final String HEADER_IF_NONE_MATCH = "If-None-Match";
    private static final String HEADER_ETAG = "ETag";
    
    private RequestInfo<T> requestInfo;
    private String token;
    private boolean retryOk = true;
    private List<String> requestETagList;
    
    private static final int INITIAL_REQUEST_SIZE = 10000;
    
    public T objectData;
    public byte[] binData;
    public VersionInfo versionInfo;
    
    public int errorCode;
    
    public boolean useCachedVersion;
    
    NetworkRequest( RequestInfo<T> requestInfo) {
        this.requestInfo = requestInfo;
    }
    
    public void setETagList( List<String> etagList) {
        this.requestETagList = etagList;
    }

    public void execute( DataStore dataStore, boolean loadCachableData) throws RequestException {
        boolean success = false;
        int failCount = 0;
        int sessionChecks = 0;
        
        while( !success && failCount < MAX_FAILED_REQUESTS && 
                sessionChecks < MAX_FAILED_SESSIONS) {

            // The token is fetched before each attempt, so a token renewed after a flush is used
            // on the next pass.
            if( requestInfo.getNeedsHeaders())
                token = dataStore.getToken();
            
            success = doRequest(loadCachableData);

            if( !success) {
                // retry on failure, renewing the session if it expired
                if( errorCode == BradetoErrors.SESSION_EXPIRED) {
                    if( requestInfo.getNeedsHeaders()) {
                        // get a new session
                        dataStore.flushToken();
                        // A renewal resets the failure count and sets SESSION_ERROR, which is the
                        // error thrown if sessionChecks reaches two; e.g. two 401 replies in a row
                        // end with SESSION_ERROR.
                        failCount = 0;
                        sessionChecks++;
                        errorCode = BradetoErrors.SESSION_ERROR;
                        continue;
                    } else {
                        // unexpected
                        errorCode = BradetoErrors.UNKNOWN_ERROR;
                        break;
                    }
                }
                
                if( !retryOk) {
                    // skip retry on this error
                    break;
                }
                
                // Other failures count toward MAX_FAILED_REQUESTS; e.g. two network errors in a
                // row end the loop and throw FAILED_REQUEST.
                failCount++;
            }
        }
        
        if( !success) {
            throw new RequestException(errorCode);
        }
        
    }
    
    private boolean doRequest( boolean loadCachableData) {
        boolean success = true;
        CachingInputStream in = null;
        
        try {
            URI uri = requestInfo.getRequestUri();

            // A new client is built for each attempt.
            HttpClient client = new DefaultHttpClient();
            HttpRequestBase request;
            
            if( requestInfo.doPost()) {
                HttpPost post = new HttpPost();

                HttpEntity entity = requestInfo.getRequestBody();
                
                // The Content-Type header is set only when there is a body to send.
                if( entity != null) {
                    post.setEntity( entity);
                    
                    String type = requestInfo.getMimeType();
                    
                    post.setHeader("Content-Type", type);
                }
                
                request = post;
            } else {
                HttpGet get = new HttpGet();
                
                request = get;
            }
            
            request.setURI( uri);
            
            if( requestInfo.getNeedsHeaders()) {
                request.addHeader(HEADER_TOKEN, token);
            }
            
            if( requestETagList != null) {
                // Each cached ETag is sent as its own If-None-Match header.
                for( String eTag : requestETagList) {
                    request.addHeader(HEADER_IF_NONE_MATCH, eTag);
                }
            }
            
            HttpResponse response = client.execute( request);
            StatusLine statusLine = response.getStatusLine();
            
            int statusCode = statusLine.getStatusCode();
            
            if( statusCode != HttpURLConnection.HTTP_OK && 
                    statusCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
                if( response.containsHeader("merror")) {
                    String merror;
                    Header header = response.getFirstHeader("merror");

                    merror = header.getValue();
                    
                    Log.d("Bradeto", "Bradeto error in request: " + merror);

                } else {
                    Log.d("Bradeto", "Non-Bradeto error in request: " + statusCode);
                }
                
                // 401 maps to SESSION_EXPIRED, the code execute checks before renewing the
                // session; 403 and every other status fail without renewal.
                if( statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    errorCode = BradetoErrors.SESSION_EXPIRED;
                } else if( statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    errorCode = BradetoErrors.NOT_AUTHORIZED;
                } else {   
                    errorCode = BradetoErrors.FAILED_REQUEST;
                }
                
                success = false;
                
            } else {
                versionInfo = new VersionInfo();
                
                versionInfo.requestKey = requestInfo.getUnversionedRequestKey();
                versionInfo.requestLang = requestInfo.getRequestLang();
                versionInfo.cid = requestInfo.getCid();
                
                if( response.containsHeader(HEADER_ETAG)) {
                    Header header = response.getFirstHeader(HEADER_ETAG);
                    
                    versionInfo.eTag = header.getValue();
                } else {
                    versionInfo.eTag = null;
                }
                
                // A 304 reply sets useCachedVersion and reads nothing. responseVersion and
                // responseLang stay unset, so ManagedRequest takes them from the matched cache
                // entry.
                if( statusCode != HttpURLConnection.HTTP_OK) {
                    useCachedVersion = true;
                } else {
                    useCachedVersion = false;
                    
                    InputStream is = response.getEntity().getContent();

                    if (!loadCachableData) {
                    	objectData = requestInfo.parseResponse(is);
                        binData = null;
                    } else {
                    	in = new CachingInputStream(is, INITIAL_REQUEST_SIZE);
                    	objectData = requestInfo.parseResponse(in);
                        binData = in.getData();
                    }
                    
                    // The version and language come from the parsed object, not from response
                    // headers.
                    versionInfo.responseVersion = requestInfo.getResponseVersion(objectData);
		            versionInfo.responseLang = requestInfo.getResponseLanguage(objectData);
                }
            }
        } catch( Exception ex) {
            ex.printStackTrace();
            // Every exception, including a RequestException from URI building or parsing, is
            // reported as FAILED_REQUEST, so codes such as INVALID_URL do not reach the caller.
            errorCode = BradetoErrors.FAILED_REQUEST;
            success = false;
        } finally {
        	// Only the caching wrapper is closed here; on the non-caching path in stays null.
        	if (in != null) {
	        	try {
	                in.close();
	            } catch (IOException e) {
	                // quietly close
	            }
        	}
        }
        
        return success;
    }
}
