/*
 * Exchanges a session key for a token by sending a POST to the host's session endpoint with the
 * key in a "key" header, then reading the "token" field of the JSON reply. Any outcome without a
 * token becomes a RequestException. A 401 maps to INVALID_SESSION_KEY_ERROR, while other statuses
 * and thrown exceptions map to SESSION_ERROR.
 */
package com.bradeto.mapapi.store;

import android.util.Log;

import com.bradeto.mapapi.BradetoErrors;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

class SessionRequest {
  // the complete request string is the server path along with this string
  private static final String REQUEST_STRING = "/v4/resources/msession/json";

  public String requestToken(String sessionKey)  throws RequestException {
    int error = 0;
    String token = null;
    
    BufferedReader reader = null; 
    try {
      URI uri = new URI(DataStore.getHostUrl() + REQUEST_STRING);
      HttpClient client = new DefaultHttpClient();
      HttpPost httppost = new HttpPost();
      httppost.setURI(uri);
      //add request header
      httppost.addHeader("key", sessionKey);
      HttpResponse response = client.execute(httppost);
      
      StatusLine status = response.getStatusLine();
      int statusCode = status.getStatusCode();
      if ( statusCode == HttpStatus.SC_OK ) {
        reader = new BufferedReader(
                new InputStreamReader(
                  response.getEntity().getContent()));

        StringBuilder sb = new StringBuilder();

        String line = null;
        // Lines are joined without separators, which is harmless for JSON because line breaks
        // there are only whitespace.
        while ((line = reader.readLine()) != null) {
          sb.append(line);
        }
        String sResult = sb.toString();
        
        JSONObject responseObj = new JSONObject(sResult);
        token = responseObj.getString("token");
      } else if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
          error = BradetoErrors.INVALID_SESSION_KEY_ERROR;
      } else {
        error = BradetoErrors.SESSION_ERROR;
      }
    } catch (Exception e) {
      Log.getStackTraceString(e);
      error = BradetoErrors.SESSION_ERROR;
    } finally {
      // Closing the reader in finally releases the response content stream whether parsing
      // succeeds or throws.
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {}
      }
    }
    // The token is set only on the 200 path after the JSON parses, so a null token here means
    // error was already set. For example, a 500 response leaves token null with SESSION_ERROR, and
    // a 200 response without a "token" field throws into the catch.
    if (token == null) {
      throw new RequestException(error);
    }
    return token;
  }
}
