/*
 * Sends three kinds of text to a remote service as HTTP POSTs and turns each reply into a
 * JSONObject or a PellerenError. Each public method puts its text under the single form field
 * "message", builds the URL from a base (overridable with the system property "pelleren.url") plus
 * an endpoint path, and calls executeHttpPost and then parseResponse. executeHttpPost creates and
 * shuts down its own client for every call, so no connection state is shared, and the synchronized
 * static methods make concurrent calls run one at a time on the class lock. A GET path with
 * query-string encoding is also provided.
 */
package com.pelleren.utils;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class PellerenNetworkUtils {
    //TODO WATCHOUT FOR HARDCODED URL
    final static String SERVER_BASE_URL = "https://api.feedback-service.example/api2/";
    final static String FEEDBACK = "feedback";
    final static String CONFIG = "init";
    final static String CRASHREPORT = "crash_report";
    final static String TAG = "PellerenAndroidSDK";
    final static String INTERNAL_ERROR = "Internal error occurred";


    /**
     * Unlike the two submit methods, there is no emptiness check here. The map always holds one
     * entry, so a request is posted even for an empty config.
     */
    public synchronized static JSONObject initConfig(String config) throws PellerenError {

        Map<String,String> configToPost=new HashMap<String,String>();
        configToPost.put("message",config);
        String configURL = System.getProperty("pelleren.url", SERVER_BASE_URL) + CONFIG + "/";

        if(configToPost!= null && configToPost.size()>0)
            return parseResponse(executeHttpPost(configURL,configToPost));
        return null;
    }
    /**
     * A null or empty feedback string returns null without any network call, so callers must
     * handle null as well as a thrown PellerenError.
     */
    public synchronized static JSONObject submitFeedback(String feedback) throws PellerenError {

        Map<String,String> feedbackToPost=new HashMap<String,String>();
        if(feedbackToPost == null || TextUtils.isEmpty(feedback))
            return null;
        feedbackToPost.put("message",feedback);
        String feedbackURL = System.getProperty("pelleren.url", SERVER_BASE_URL) + FEEDBACK + "/";
        if(feedbackToPost!= null && feedbackToPost.size()>0)
            return parseResponse(executeHttpPost(feedbackURL,feedbackToPost));
        return null;
    }
    /**
     * Follows the same flow as submitFeedback: an empty log returns null, and any other log is
     * posted to the crash_report endpoint.
     */
    public synchronized static JSONObject submitLogs(String crashLog) throws PellerenError {

        Map<String,String> crashMap=new HashMap<String,String>();
        if(crashMap == null || TextUtils.isEmpty(crashLog))
            return null;
        crashMap.put("message",crashLog);
        String crashURL = System.getProperty("pelleren.url", SERVER_BASE_URL) + CRASHREPORT + "/";
        if(crashMap!= null && crashMap.size()>0)
            return parseResponse(executeHttpPost(crashURL,crashMap));
        return null;
    }
    /**
     * Only a reply with success true is returned. A false or missing flag throws with the server's
     * error_message if present, otherwise "unknown error". Those PellerenErrors are not caught by
     * the JSONException handler. A body that is not a JSON object, including the empty string,
     * ends at the internal error after the catch.
     */
    private static JSONObject parseResponse(String response) throws PellerenError {

        try {
            // For example, {"success":false,"error_message":"bad key"} throws PellerenError("bad
            // key"), and {"success":true} is returned unchanged.
            JSONObject jsonObject=new JSONObject(response);
            boolean success=jsonObject.optBoolean("success",false);
            if(success)
                return jsonObject;
            else if(jsonObject.has("error_message"))
            {
                String error_message=jsonObject.getString("error_message");
                throw new PellerenError(error_message);
            }
            else
                throw new PellerenError("unknown error");
        } catch (JSONException e) {
        }throw new PellerenError("Internal error occured");
    }
    /**
     * The HTTP status is not checked, so any body the server sends, including an error page, goes
     * to parseResponse. A null response leaves the empty string, which parseResponse turns into
     * the internal error.
     */
    private static String executeHttpPost(String url, Map<String, String> values)throws PellerenError {
        DefaultHttpClient httpclient = null;
        HttpResponse response;
        String responseString = "";

        try {
            HttpParams params = createParamsForPosting();

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            // A new registry, connection manager and client are built for each post, so a request
            // never reuses another call's connection.
            ClientConnectionManager cm = new SingleClientConnManager(params, schemeRegistry);
            httpclient = new DefaultHttpClient(cm, params);

            HttpPost request = new HttpPost(url);
            request.setParams(params);
            request.setEntity(mapToFormEntity(values));
            response = httpclient.execute(request);

            if (response != null) {
                responseString = getResponseFromRawData(response);
            }

        } catch (UnsupportedEncodingException uee) {
            // The first two exceptions are IOException subclasses and must stay before the
            // IOException catch. Each failure is logged by type and rethrown as the same generic
            // PellerenError.
            PellerenUtils.writelog("UnsupportedEncodingException");
            throw new PellerenError(INTERNAL_ERROR);

        } catch (ClientProtocolException cpe) {
            PellerenUtils.writelog("ClientProtocolException");
            throw new PellerenError(INTERNAL_ERROR);

        } catch (IOException ioe) {
            PellerenUtils.writelog("IOException");
            throw new PellerenError(INTERNAL_ERROR);
        } finally {
            if (httpclient != null) {
                // This runs in finally, so the connection is released on both success and the
                // error paths above.
                httpclient.getConnectionManager().shutdown();
            }
        }

        return responseString;
    }

    /**
     * Only a 200 reply returns its body, and any other status gives the empty string. With null
     * parameters, the URL ends with a bare "?".
     */
    private static String executeHttpGet(String url, Map<String, String> params)  throws Exception{

        HttpClient client = new DefaultHttpClient();
        HttpGet request = new HttpGet();
        url = url + "?" + encodeUrl(params);

        request.setURI(new URI(url));
        HttpResponse response = client.execute(request);

        if (response != null && response.getStatusLine().getStatusCode() == 200) {
            return getResponseFromRawData(response);
        }

        return "";
    }

    /**
     * readLine drops line terminators, so a multi-line body is joined without newlines. JSON still
     * parses because those newlines were only whitespace.
     */
    private static String getResponseFromRawData(HttpResponse response) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.
                getEntity().getContent()));

        StringBuffer stringBuffer = new StringBuffer("");
        String line = "";
        while ((line = bufferedReader.readLine()) != null) {
            stringBuffer.append(line);
        }

        bufferedReader.close();

        return stringBuffer.toString();
    }

    private static HttpParams createParamsForPosting() {
        HttpParams params = new BasicHttpParams();
        // The user agent is sent as "PellerenAndroidSDK 0.5".
        HttpProtocolParams.setUserAgent(params,TAG+" 0.5");
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        // With expect-continue off, the form body is sent with the headers instead of waiting for
        // a 100 Continue reply.
        HttpProtocolParams.setUseExpectContinue(params, false);

        params.setParameter("http.conn-manager.max-total", 30);
        params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(30));

        return params;
    }

    /**
     * Encodes the pairs as application/x-www-form-urlencoded in UTF-8. For example, message "a
     * b&c" becomes "message=a+b%26c".
     */
    private static UrlEncodedFormEntity mapToFormEntity(
            Map<String, String> parameters) throws UnsupportedEncodingException {

        ArrayList<BasicNameValuePair> paramAsList =
                new ArrayList<BasicNameValuePair>(parameters.size());

        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            paramAsList.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }

        UrlEncodedFormEntity urlEncodedFormEntity =
                new UrlEncodedFormEntity(paramAsList, HTTP.UTF_8);

        return urlEncodedFormEntity;
    }

    /**
     * Pairs come out in the map's iteration order, joined by "&". For example, {"q":"a b"} becomes
     * "q=a+b".
     */
    private static String encodeUrl(Map<String, String> parameters) {
        if (parameters == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String key : parameters.keySet()) {
            if (first) first = false; else sb.append("&");
            sb.append(URLEncoder.encode(key) + "=" + URLEncoder.encode(parameters.get(key)));
        }
        return sb.toString();
    }

}
