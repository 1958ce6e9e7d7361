/*
 * Posts UTF-8 request bodies, given as text or as a Tree's minified JSON, either to a URL or to a
 * path under a configurable base address, and parses the reply as a JSON object. It also sends
 * files as an upload through ClientHttpRequest, labelling each with a content type guessed from
 * its extension. Malformed URLs, unparseable replies and a rejected POST method come back as null.
 * Connection and I/O failures propagate from sendRequest and become false in uploadFiles.
 */
package com.garbero.android.util;

import android.net.Uri;

import com.garbero.android.common.Tree;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class Network {

    private static final String ENCODING = "UTF-8";

    private static final String TAG = Network.class.getSimpleName();

    private static Map<String, String> TYPES;

    private Network() {}

    /**
     * Joins the base from the garbero.url system property, or a built-in default, with the path
     * after dropping one leading slash, so "/log" and "log" give the same address.
     */
    private static String getURL(String path) {
        return java.lang.System.getProperty("garbero.url", "https://service.example/") + (path.startsWith("/") ? path.substring(1) : path);
    }

    public static Uri getUri(String host) {
        return Uri.parse(host.startsWith("http://") || host.startsWith("https://") ? host : "http://" + host);
    }

    public static JSONObject sendRequest(String path, Tree tree) throws IOException {
        return sendRequest(path, tree.toMinifiedJSON());
    }

    public static JSONObject sendRequest(String path, String data) throws IOException {
        URL url = null;
        try {
            url = new URL(getURL(path));
        } catch (MalformedURLException e) {
            return null;
        }
        return sendRequest(url, data);
    }

    public static JSONObject sendRequest(URL url, Tree tree) throws IOException {
        return sendRequest(url, tree.toMinifiedJSON());
    }

    public static JSONObject sendRequest(URL url, String data) throws IOException {
        URLConnection conn = url.openConnection();
        // Only HTTP connections get POST and the 30-second connect and read timeouts. Other
        // connection types are written with their defaults.
        if (conn instanceof HttpURLConnection) {
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            try {
                httpConn.setRequestMethod("POST");
            } catch (ProtocolException e1) {
                return null;
            }
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            httpConn.setReadTimeout(30000);
            httpConn.setConnectTimeout(30000);
        }

        byte[] postData = data.getBytes(ENCODING);

        OutputStream out = new BufferedOutputStream(conn.getOutputStream());
        try {
            out.write(postData);
            out.flush();

            StringWriter sw = new StringWriter();
            // Reads the whole reply as UTF-8 text in 1024-char steps before parsing, so a reply
            // that is not a single JSON object gives null.
            Reader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), ENCODING));
            char[] cs = new char[1024];
            int len = 0;
            while ((len = reader.read(cs)) != -1) {
                sw.write(cs, 0, len);
            }

            String resp = sw.toString();
            try {
                return new JSONObject(resp);
            } catch (JSONException e) {
                return null;
            }
        } finally {
            // Closes the request stream even when reading or parsing fails.
            out.close();
        }
    }

    static {
        // Keys are lower-case extensions with their dot, as getExtension returns them, so
        // "photo.PNG" finds no type.
        if (null == TYPES) {
            TYPES = new HashMap<String, String>();
            TYPES.put(".png", "image/png");
            TYPES.put(".jpg", "image/jpeg");
            TYPES.put(".gif", "image/gif");
        }
    }

    private static String detectMimeType(String filename) {
        if (null == filename || filename.length() == 0) { throw new IllegalArgumentException(
                "Filename must not be null or empty"); }
        String ext = Files.getExtension(filename);
        // Returns null for a name without an extension or with one not in TYPES.
        return (null == ext || ext.length() == 0) ? null : TYPES.get(ext);
    }

    /**
     * Each map key becomes the form field name for its file. Any IOException, including a missing
     * file, is logged and reported as false.
     */
    public static boolean uploadFiles(String url, Map<String, File> files) {
        if (null == url || url.length() == 0) { throw new IllegalArgumentException("URL must not be null or empty"); }
        if (null == files || files.size() == 0) { throw new IllegalArgumentException(
                "No files specified for upload"); }
        try {
            ClientHttpRequest chr = createFilesUploadRequest(url, files);
            chr.post();
            return true;
        } catch (IOException e) {
            LibLog.d(TAG, "Exception occured while uploading files", e);
            return false;
        }
    }

    private static ClientHttpRequest createFilesUploadRequest(String url, Map<String, File> files) throws IOException,
            FileNotFoundException {
        ClientHttpRequest chr = new ClientHttpRequest(url);
        for (Map.Entry<String, File> e : files.entrySet()) {
            String param = e.getKey();
            File file = e.getValue();
            String fileName = file.getName();
            chr.setParameter(param, fileName, new FileInputStream(file), detectMimeType(fileName));
        }
        return chr;
    }
}
