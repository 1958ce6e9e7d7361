/*
 * Streams a multipart/form-data upload over one HttpURLConnection. The constructor sets the method
 * and the boundary header, each setParameter appends one part, and post closes the body and reads
 * the status. The output stream opens on the first write, so request properties must all be set
 * before any part is added, and post must be the last call.
 */
package com.garbero.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A multipart/form-data POST: one file part per setParameter, sent by post().
 */
public class ClientHttpRequest {

    private final HttpURLConnection connection;
    private final String boundary = "----garbero" + Strings.randomString();
    private OutputStream out;

    public ClientHttpRequest(String url) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    /**
     * Every text line goes through here, so the connection's output stream opens on first use and
     * all header text is UTF-8 encoded.
     */
    private void write(String s) throws IOException {
        if (out == null) {
            out = connection.getOutputStream();
        }
        out.write(s.getBytes("UTF-8"));
    }

    public void setParameter(String name, String filename, InputStream is, String mimeType) throws IOException {
        write("--" + boundary + "\r\n");
        write("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"\r\n");
        write("Content-Type: " + (mimeType == null ? "application/octet-stream" : mimeType) + "\r\n\r\n");
        try {
            byte[] buf = new byte[4096];
            int n;
            // Copies raw bytes until read returns -1, and the stream passed in is closed even if
            // the copy fails.
            while ((n = is.read(buf)) >= 0) {
                out.write(buf, 0, n);
            }
        } finally {
            is.close();
        }
        write("\r\n");
    }

    /** Sends the request; a reply other than 2xx throws IOException. */
    public InputStream post() throws IOException {
        write("--" + boundary + "--\r\n");
        out.close();
        int status = connection.getResponseCode();
        // Integer division keeps only the status class: 204 gives 2 and passes, while 302 gives 3
        // and throws.
        if (status / 100 != 2) {
            throw new IOException("Upload refused with HTTP status " + status);
        }
        return connection.getInputStream();
    }
}
