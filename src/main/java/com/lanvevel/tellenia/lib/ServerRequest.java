/*
 * Builds and sends one HTTP call to the app's JSON API and reports the outcome through a listener.
 * Settings are chained with the fluent setters, then execute() runs processRequest(), which checks
 * connectivity, adds the API token, builds the request, sends it with an Apache HttpClient and
 * stores the status and body in public fields. handleResponse() then reacts when the server asks
 * for networks to be reset, and passes the result to the listener. Work runs on a worker thread
 * with callbacks on the UI thread when BaseActivity.current is set and fromService is false;
 * otherwise BaseActivity.current_service is used and everything runs on the calling thread.
 */
package com.lanvevel.tellenia.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.BaseMapActivity;
import com.lanvevel.tellenia.activities.MapActivity;
import com.lanvevel.tellenia.lib.network.Network_Facebook;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Each instance holds one request's settings and, after it runs, its result; the setters return
 * this so calls can be chained before execute().
 */
public class ServerRequest  {
	
	private static final String TAG = "XD ServerRequest";

    /**
     * No method here reads the live address; base_url() falls back to the dev address.
     */
    private static final String BASE_URL_DEV = "https://dev.api.example/api/";
    private static final String BASE_URL_LIVE = "https://live.api.example/system/api/";
	
	public enum Method { GET, POST, PUT, DELETE }

    /**
     * When left null, processRequest() uses the static base_url(); path is then appended to
     * whichever base is chosen.
     */
    private String base_url = null;


    public ServerRequest base_url(String url) {
        this.base_url = url;
        return this;
    }

    private ServerRequestListener listener = null;

    /**
     * When true, processRequest() sends through its own connection manager with an explicit
     * http/https scheme registry instead of the client's default one.
     */
    private boolean ignoreSSL = false;
    public ServerRequest ignoreSSL(boolean value) {
        this.ignoreSSL = value;
        return this;
    }
    
    public ServerRequest listener(ServerRequestListener listener) {
        this.listener = listener;
        return this;
    }
	
	/**
	 * Requests default to GET, so params go on the query string unless another method is set.
	 */
	private Method method = Method.GET;
	
	public ServerRequest method(Method method) {
		this.method = method;
		return this;
	}
	
	private String path = "";
	
	public ServerRequest path(String path) {
		this.path = path;
		return this;
	}
	
	/**
	 * Set to true to send without the token parameter.
	 */
	private boolean ignoreToken = false;
	
	public ServerRequest ignoreToken(boolean ignore) {
		this.ignoreToken = ignore;
		return this;
	}
	
	/**
	 * Insertion order is kept: for GET and DELETE the pairs appear on the query string in this
	 * order, otherwise they form the URL-encoded body.
	 */
	private ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		
	/**
	 * A null value is dropped silently, so optional values can be passed without checks; duplicate
	 * keys are kept as separate pairs.
	 */
	public ServerRequest param(String key, String val) {
		if (val != null) {
			params.add(new BasicNameValuePair(key, val));
		}
		return this;
	}

    /**
     * When false, the raw body text is stored as a JsonPrimitive string instead of being parsed.
     */
    private boolean parseJson = true;

    public ServerRequest setParseJson(boolean bool) {
        this.parseJson = bool;
        return this;
    }

    public String path() {
        return this.path;
    }

    /**
     * Forces the service context even while an activity is current, so the connectivity check, the
     * token source and the callbacks all take the service path.
     */
    private boolean fromService = false;
    public ServerRequest fromService(boolean fromService) {
        this.fromService = fromService;
        return this;
    }
	
	/**
	 * With an activity current the request runs on a new background thread; with only a service it
	 * runs synchronously on the caller's thread; with neither, nothing happens and the listener is
	 * never called.
	 */
	public void execute() {
		if (BaseActivity.current != null) {
            Log.d("Xd","run on activity");
			new Thread( new Runnable() {
				public void run() {
					request_store.processRequest();
				}
			}).start();
		} else if (BaseActivity.current_service != null) {
            Log.d("xd","run on service");
            request_store.processRequest();
        }
	}

    private void processRequest() {
        Activity act = null;
        Service serv = null;
        // The activity is used only when fromService is false, matching hasConnection(); with no
        // context at all the request is dropped without any callback.
        if (BaseActivity.current != null && !fromService) {
            act = BaseActivity.current;
        }  else if (BaseActivity.current_service != null) {
            serv = BaseActivity.current_service;
        } else {
            return;
        }

        // Without a connection nothing is sent and serverRequestDidFail is reported instead.
        if (!hasConnection(fromService)) {
            
            // Make sure this thread has a Looper for the Toast below
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            // On the activity path the failure callback and the toast run on the UI thread, and
            // the toast is shown only when a listener is set.
            if (BaseActivity.current != null && !fromService) {
                BaseActivity.current.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {


                        if (listener != null) {
                            listener.serverRequestDidFail();

                            Toast.makeText( BaseActivity.current, "Unable to create a data connection", 60000 ).show();
                        }
                        }
                    }
                );
            } else {
                if (listener != null) {
                    listener.serverRequestDidFail();
                }

                if (BaseActivity.current != null) Toast.makeText( BaseActivity.current, "Unable to create a data connection", 60000 ).show();
            }
        } else {
            // The base is resolved before the token is added, so for GET the token lands on the
            // query string with the other params.
            String uri = (base_url == null ? base_url() : base_url) + path;

            // Add the API token to the params
            if (!ignoreToken) {
                Log.d("xd","current activity: "+BaseActivity.current+ " - fromService: "+fromService);
                // Activity requests take the token from Auth; service requests read it from the
                // "apiToken" shared preference and send it only if that key exists.
                if (BaseActivity.current != null && !fromService) {
                    Log.d(TAG,"API Token present: "+(Auth.instance().token() != null));
                    String token = Auth.instance().token();
                    if (token != null) {
                        this.param("token",token);
                    }
                } else if (BaseActivity.current_service != null) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(BaseActivity.current_service);
                    Log.d("xd","service token present: "+(settings.getString("apiToken",null) != null));
                    if (settings.contains("apiToken")) {
                        this.param("token",settings.getString("apiToken",null));
                    }
                }
            }

            // Set request type
            boolean set_params = false;
            // No case ends with break, so control falls through every later case; each later case
            // creates a request only if none exists yet, so the first matching case decides the
            // type. DELETE and GET both reach the query-string code and set set_params, while POST
            // and PUT leave it false so params go into the body.
            switch (method) {
                case DELETE: { this.request = new HttpDelete(); }
                case GET: {
                    if (this.request == null) this.request  = new HttpGet();
                    set_params = true;

                    // Set the params on the url
                    if (!params.isEmpty()) {
                        uri += "?";

                        String seperator = "";
                        for (NameValuePair param : params) {
                            try {
                                // Every value except "location" is URL-encoded as UTF-8; for
                                // example token=abc and q=a b give "path?token=abc&q=a+b". The
                                // "location" value is inserted as given, and an encoding failure
                                // drops that pair but still sets the separator.
                                uri += seperator+param.getName()+"="+(param.getName().equals("location") ? param.getValue() : URLEncoder.encode( param.getValue(), "UTF-8" ) );
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            seperator = "&";
                        }
                    }
                }
                case POST: {
                    if ( this.request == null) {
                        this.request = new HttpPost();
                    }
                }
                case PUT: {
                    if ( this.request == null) {
                        this.request = new HttpPut();
                    }
                }
                default: {
                    HttpDelete delete = new HttpDelete();
                    if (this.request == null) {
                        this.request = new HttpDelete();
                    }
                }
            }

            Log.d("ServerRequest","ServerRequest Base URL: "+uri);

            // A malformed URI is only printed; execution continues with the request as it stands.
            try {
                this.request.setURI(new URI(uri));
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            Log.d("ServerRequest","URI Set");

            // Add the body/params to non GET requests
            if (!set_params && !params.isEmpty()) {
                // Only POST and PUT reach here, and both are entity-enclosing, so the cast holds;
                // the pairs are sent as a UTF-8 form body.
                try {
                    ((HttpEntityEnclosingRequestBase)this.request).setEntity( new UrlEncodedFormEntity( params, "UTF-8" ) );
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            Log.d("ServerRequest","Params set");


            // Set the params
            HttpParams conn = new BasicHttpParams();
            org.apache.http.conn.ClientConnectionManager connManager = null;

            // Use an explicit scheme registry if needed
            if (ignoreSSL) {
                // Registers plain sockets for http on 80 and the default SSL socket factory for
                // https on 443; any exception is swallowed, leaving connManager null so the
                // default client below is used.
                Log.d("ServerRequest","Setting up SSL scheme registry");

                try {
                    SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

                    SchemeRegistry registry = new SchemeRegistry();
                    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                    registry.register(new Scheme("https", sf, 443));

                    connManager = new ThreadSafeClientConnManager(conn, registry);
                } catch (Exception ex) {}

                Log.d("ServerRequest","SSL scheme registry done");
            }

            // Timeouts come from the public fields, so callers may change them before execute():
            // by default 20 seconds to connect and 40 seconds between reads.
            HttpConnectionParams.setConnectionTimeout( conn, this.connectionTimeout );
            HttpConnectionParams.setSoTimeout( conn, this.timeout );
            // The pool allows at most 200 connections overall and 50 per route.
            ConnManagerParams.setMaxTotalConnections(conn, 200);

            ConnPerRoute connPerRoute = new ConnPerRoute() {
                @Override
                public int getMaxForRoute(HttpRoute route) {
                    return 50;
                }
            };

            ConnManagerParams.setMaxConnectionsPerRoute(conn, connPerRoute);

            if (connManager != null) {
                this.client = new DefaultHttpClient(connManager, conn);
            } else {
                this.client = new DefaultHttpClient(conn);
            }

            HttpResponse res;
            try {
                // isProcessing is true while client.execute() blocks, which is the window in which
                // cancel() can abort the call.
                isProcessing = true;
                res = this.client.execute(this.request);
                isProcessing = false;

                this.response_code = res.getStatusLine().getStatusCode();
                this.response_message = res.getStatusLine().getReasonPhrase();

                Log.d("xd","service request: response code: "+response_code+" - "+this.path);

                // A 403 on the activity path logs the user out on the UI thread; the body is still
                // read and handed to handleResponse(), where it reaches the error callback.
                if (this.response_code == 403 && BaseActivity.current != null && !fromService) {
                    BaseActivity.current.runOnUiThread(new Runnable() { public void run() {
                    if (BaseActivity.current instanceof BaseActivity) {
                        ((BaseActivity)BaseActivity.current).logout(true);
                    } else if (BaseActivity.current instanceof BaseMapActivity) {
                        ((BaseMapActivity)BaseActivity.current).logout(true);
                    }
                    }});
                }

                // Get the response contents and parse it to JSON
                HttpEntity entity = res.getEntity();
                // With no entity, response keeps its previous value, null for a fresh instance, so
                // a 200 without a body ends in serverRequestDidReceiveError.
                if (entity != null) {
                    InputStream is = entity.getContent();
                    String result = convertStreamToString(is);
    Log.d("XD","SERVER REQUEST: "+result);
                    is.close();

                    if (!this.parseJson) {
                        this.response = new JsonPrimitive( result );
                    } else {
                                            
                        // A parse failure reports serverRequestDidReceiveError with the status
                        // code and the response as it stood before parsing, then returns without
                        // calling handleResponse().
                        try {
                            this.response = new JsonParser().parse(result);
                        } catch (Exception e) {
                            // Error parsing
                            if (BaseActivity.current != null && !fromService) {
                                BaseActivity.current.runOnUiThread(
                                    new Runnable() {
                                     @Override
                                         public void run() {
                                             if (ServerRequest.this.listener != null) {
                                                 ServerRequest.this.listener.serverRequestDidReceiveError( ServerRequest.this.request_store, ServerRequest.this.response_code, ServerRequest.this.response );
                                             }
                                         }
                                    }
                                ); 
                            } else {
                                if (listener != null) {
                                    listener.serverRequestDidReceiveError( request_store, response_code, response );
                                }
                            }
                            return;
                        }

                        if (this.response == null) {
                            Log.d("XD", "NULL RESPONSE");
                        }
                    }
                }

                        // Activity requests get their result on the UI thread, so listeners may
                        // touch views; service requests are handled on the current thread. If
                        // neither context exists any more, the result is stored but never
                        // delivered.
                        if (BaseActivity.current != null && !fromService) {
                            BaseActivity.current.runOnUiThread(
                                new Runnable() {
                                 @Override
                                     public void run() {
                                         ServerRequest.this.request_store.handleResponse();                                     
                                     }
                                }
                            );
                        } else if (BaseActivity.current_service != null) {
                            request_store.handleResponse();
                        }
            } catch (Exception e) {
                // Any failure while sending or reading, including an abort from cancel(), shuts
                // down this client's connections and reports serverRequestDidFail.
                this.client.getConnectionManager().shutdown();
                e.printStackTrace();
    Log.d("XD","SERVER REQUEST EXCEPTION");

                if (BaseActivity.current != null && !fromService) {
                    BaseActivity.current.runOnUiThread(
                        new Runnable() {
                         @Override
                             public void run() {
                                 if (ServerRequest.this.listener != null) {
                                    Log.d("xd","listener");
                                    ServerRequest.this.listener.serverRequestDidFail();
                                 }
                             }
                        }
                    ); 
                } else {
                    if (listener != null) {
                        listener.serverRequestDidFail();
                    }
                }
            }
        }
    }
	
    /**
     * Reads with the platform default charset and appends "\n" after every line, so "a\r\nb"
     * becomes "a\nb\n". A read error is printed and the text read so far is returned; the stream
     * is closed in every case.
     */
    private String convertStreamToString(InputStream is) {
    	InputStreamReader isReader = new InputStreamReader(is);
        BufferedReader reader = new BufferedReader(isReader);
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        try {
			isReader.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        return sb.toString();
    }
    
    // ----------------------------------
    // Server request interface
	public interface ServerRequestListener extends EventListener {
		/**
		 * Called with the request itself and the body when the status is 200 and a body is
		 * present.
		 */
		public abstract void serverRequestDidReceiveResponse(ServerRequest req, JsonElement response);
		/**
		 * Called for any other status, for a 200 without a body, or for a body that fails to
		 * parse; response may be null.
		 */
		public abstract void serverRequestDidReceiveError(ServerRequest req, int response_code, JsonElement response);
		/**
		 * Called when there is no connection or the call threw, so no status or body is available.
		 */
		public abstract void serverRequestDidFail();
	}
    
    // ----------------------------------
    // Cancel request vars
	private HttpClient client = null;
	/**
	 * Kept on the instance so cancel() can abort it from another thread.
	 */
	private HttpRequestBase request = null;
	
	/**
	 * Alias of this for the anonymous Runnables, which pass it to the listener as the request.
	 */
	private ServerRequest request_store = this;
	
	private boolean isProcessing = false;

	/**
	 * Aborting makes client.execute() throw, which leads to serverRequestDidFail; outside that
	 * window the call does nothing.
	 */
	public void cancel() {
		if (isProcessing) {
			request.abort();
			isProcessing = false;
		}
	}


    /**
     * The API root comes from the "tellenia.api" system property when set, else the dev address.
     */
    public static String base_url() {
        Activity act;
        Service serv;
        if (BaseActivity.current != null) {
            act = BaseActivity.current;
        } else if (BaseActivity.current_service  != null) {
            serv = BaseActivity.current_service;
        }
        return System.getProperty("tellenia.api", BASE_URL_DEV);
    }

    // --------------------------------------------------------
    // Timeout values, in milliseconds
    public int connectionTimeout = 20000;
    public int timeout = 40000;

    // --------------------------------------------------------
    // Response store
    public int response_code = 200;
    public String response_message = "";
    /**
     * Stays null until a body is read; with parseJson false it holds the raw text as a string
     * primitive.
     */
    public JsonElement response = null;

    // -------------------------------------------
    // Connection check
    public static boolean hasConnection(boolean fromService) {
        android.content.Context ctx = null;
        android.content.Context cont = null;

        Log.d("xd","had connection");
        
        // Returns true only when a context exists, the active network is connected or connecting,
        // and the airplane_mode_on system setting is 0.
        if (BaseActivity.current != null && !fromService) {
            ctx = BaseActivity.current;
            cont = BaseActivity.current;
        } else if (BaseActivity.current_service != null) {
            ctx = BaseActivity.current_service;
            cont = BaseActivity.current_service;
        } else {
            return false;
        }

        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        
        NetworkInfo netInfo = manager.getActiveNetworkInfo();
        
        if (netInfo != null && netInfo.isConnectedOrConnecting() && Settings.System.getInt(cont.getContentResolver(), "airplane_mode_on", 0) == 0) {
        	Log.d("xd","had connection - YES");
            return true;
        } else {
        	Log.d("xd","had connection - NO");
            return false;
        }
    }

    /**
     * Once a reset dialog has been built it stays set, so this instance shows at most one reset
     * dialog.
     */
    private AlertDialog resetDialog = null;

    private void handleResponse() {
        // Reset handling needs a JSON object body and a current activity to host the dialog;
        // otherwise only the listener step below runs.
        if (this.response != null && this.response.isJsonObject() && BaseActivity.current != null && this.resetDialog == null) {

            final JsonObject responseObject = this.response.getAsJsonObject();

            // Networks the server asks to reset; only the first one is handled
            if (responseObject.get("reset_networks") != null) {
                if (responseObject.get("reset_networks").isJsonArray()) {
                    final Iterator<JsonElement> reset_networks_iterator = responseObject.get("reset_networks").getAsJsonArray().iterator();

                    // MapActivity sync is paused before the dialog and resumed only from the
                    // dialog's button handlers.
                    if (BaseActivity.current.getClass().equals(MapActivity.class)) {
                        ((MapActivity)BaseActivity.current).pause_sync( true );
                    }

                    // The break at the end of the loop means only the first entry is handled; for
                    // ["facebook","x"] only "facebook" is deleted and offered for re-login.
                    while (reset_networks_iterator.hasNext()) {
                        final String reset_ref = reset_networks_iterator.next().getAsString();

                        // The network is removed from the local db before the user answers,
                        // whichever button is pressed later.
                        BaseActivity.db.deleteNetwork(reset_ref);

                        this.resetDialog = new AlertDialog.Builder(BaseActivity.current)
                        .setMessage( "It seems there's been a problem with "+reset_ref+" and we require you to re-login to continue using it." )
                        .setTitle( "Ooops!" )
                        .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Cancel resumes sync and disables the network on a background
                                    // thread, through an anonymous Network whose _enable does
                                    // nothing.
                                    new Thread(new Runnable() {
                                        public void run() {
                                            if (BaseActivity.current instanceof MapActivity) ((MapActivity)BaseActivity.current).pause_sync( false );
                                            new Network(reset_ref) { protected void _enable(NetworkListener callback, boolean skipRemote) {} }.disable();
                                        }
                                    }).start();                                    
                                }
                            }
                        ).setPositiveButton("Re-Authorise",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        // Re-Authorise acts only for "facebook"; for any other ref
                                        // the button does nothing.
                                        if (reset_ref.equals("facebook")) {
                                            BaseActivity.initFacebook();
                                        
                                            // Sync is resumed whether the Facebook enable succeeds
                                            // or fails.
                                            new Network_Facebook().enable( new Network.NetworkListener() {
                                                @Override
                                                public void networkDidEnable(String ref, JsonObject userInfo) {
                                                    if (BaseActivity.current instanceof MapActivity) ((MapActivity)BaseActivity.current).pause_sync( false );
                                                    Log.d("xd","fb enabled");
                                                }

                                                @Override
                                                public void networkDidNotEnable(boolean supressDialogs) {
                                                    if (BaseActivity.current instanceof MapActivity) ((MapActivity)BaseActivity.current).pause_sync( false );
                                                    Log.d("xd","fb not enabked");
                                                }
                                            }, false );
                                        }


                                    }
                                }
                            ).show();

                        break;
                    }
                }
            }
        }

        if (this.listener != null) {
            Log.d("xd","has listener - "+Integer.toString(this.response_code));
            
            // This step runs even when a reset dialog was shown; a 200 with a body goes to the
            // response callback, and every other case, including 403, goes to the error callback.
            if (this.response_code == 200 && this.response != null) {
                Log.d("xd","server request ok");
                this.listener.serverRequestDidReceiveResponse( this.request_store, this.response );
            } else {
                Log.d("xd","server request not ok");
                this.listener.serverRequestDidReceiveError( this.request_store, this.response_code, this.response );
            }
        }
    }

}
