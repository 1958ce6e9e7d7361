// Shared by the sign-in stand-ins (com.facebook.android, com.jiramot.foursquare.android, signin.twitter): plain HTTP
// calls to the stand-in server whose base URL a system property names.
package signin;

import android.os.Bundle;

import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class StandInHttp {
	private StandInHttp() {
	}

	/** The base URL from the system property, else the stand-in server on its default port. */
	public static String base(String property, String part) {
		return System.getProperty(property, "http://127.0.0.1:8080/" + part + "/");
	}

	/** A token from the stand-in server: the "access_token" of its answer to a POST. */
	public static String token(String url, Bundle params) throws IOException {
		return JsonParser.parseString(call("POST", url, params)).getAsJsonObject().get("access_token").getAsString();
	}

	/** GET or DELETE send the params in the query, other methods as a url-encoded form; any status but 2xx throws. */
	public static String call(String method, String url, Bundle params) throws IOException {
		StringBuilder form = new StringBuilder();
		for (String key : params.keySet()) {
			if (form.length() > 0)
				form.append('&');
			form.append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
		}
		boolean inQuery = method.equals("GET") || method.equals("DELETE");
		HttpURLConnection connection = (HttpURLConnection) new URL(inQuery && form.length() > 0 ? url + "?" + form : url).openConnection();
		try {
			connection.setRequestMethod(method);
			if (!inQuery) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(form.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = connection.getResponseCode();
			InputStream in = status / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;)
					body.write(buffer, 0, n);
				in.close();
			}
			String text = body.toString("UTF-8");
			if (status / 100 != 2)
				throw new IOException(method + " " + url + ": HTTP " + status + " " + text);
			return text;
		} finally {
			connection.disconnect();
		}
	}
}
