/*
 * Checks how ServerRequest turns HTTP replies into listener callbacks. It uses a
 * com.sun.net.httpserver server on a free loopback port and sets the tellenia.api system property
 * to that server's /api/ URL. The handler picks the status and body from the path after /api/ and
 * records the method and raw query in lastQuery. call() runs one request, waits for its first
 * callback, then waits a little longer so that a duplicate callback would also be caught. A Screen
 * becomes BaseActivity.current with apiToken t1, so requests carry a token and a logout can be
 * observed.
 */
package com.lanvevel.tellenia.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonElement;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** ServerRequest's status paths, against a small server that answers each path with a fixed status and body. */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestTest {
	/** A screen whose logout only notes the thread it ran on. */
	public static class Screen extends BaseActivity {
		/**
		 * Stays null until logout is called; forbiddenLogsOutOnTheUiThread compares it with the
		 * main looper's thread.
		 */
		Thread loggedOutOn;

		@Override
		public void logout(boolean skipApiLogout) {
			loggedOutOn = Thread.currentThread();
		}
	}

	private HttpServer http;
	private String lastQuery;
	private Screen screen;

	@Before
	public void start() throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/api/", ex -> {
			// substring(5) drops the leading "/api/", so /api/user/network.json gives
			// "user/network.json".
			String path = ex.getRequestURI().getPath().substring(5);
			lastQuery = ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery();
			// "none" gives 304, "denied" gives 403, and every other path gives 200.
			int status = path.equals("none") ? 304 : path.equals("denied") ? 403 : 200;
			// "broken" gets a body that is not JSON; every other path echoes itself as
			// {"path":"..."}.
			byte[] body = (path.equals("broken") ? "not json at all" : "{\"path\":\"" + path + "\"}").getBytes(StandardCharsets.UTF_8);
			if (status == 304) {
				// A length of -1 sends no body at all, and ServerRequest must still report this
				// case.
				ex.sendResponseHeaders(status, -1);
			} else {
				ex.sendResponseHeaders(status, body.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
			}
			// Closing the exchange ends the response, including the 304 case, where no body stream
			// was opened.
			ex.close();
		});
		http.start();
		// Cleared again in stop(), so the property never points later tests at a stopped server.
		System.setProperty("tellenia.api", "http://127.0.0.1:" + http.getAddress().getPort() + "/api/");
		screen = Robolectric.buildActivity(Screen.class).setup().get();
		// Set explicitly so that BaseActivity.current is this Screen, whose logout only records
		// the thread.
		BaseActivity.current = screen;
		// This token is what appears as token=t1 on every request's query.
		screen.preferences.edit().putString("apiToken", "t1").commit();
	}

	@After
	public void stop() {
		http.stop(0);
		System.clearProperty("tellenia.api");
		BaseActivity.current = null;
	}

	/** Every callback the listener got, as "ok <body>", "error <code> <body>" or "fail". */
	private String call(ServerRequest request) throws InterruptedException {
		final StringBuilder calls = new StringBuilder();
		request.listener(new ServerRequest.ServerRequestListener() {
			public void serverRequestDidReceiveResponse(ServerRequest req, JsonElement response) {
				calls.append("ok ").append(response).append(';');
			}

			public void serverRequestDidReceiveError(ServerRequest req, int code, JsonElement response) {
				calls.append("error ").append(code).append(' ').append(response).append(';');
			}

			public void serverRequestDidFail() {
				calls.append("fail;");
			}
		}).execute();
		// Polls up to 200 times at 20 ms, about 4 s, idling the main looper each time so callbacks
		// posted to it can run.
		for (int i = 0; i < 200 && calls.length() == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// a second callback would come right after the first
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		return calls.toString();
	}

	@Test
	public void answersReachTheListenerOnce() throws Exception {
		assertEquals("ok {\"path\":\"checkin.json\"};", call(new ServerRequest().path("checkin.json")));
		// A GET with no params of its own carries only the token on its query.
		assertEquals("GET token=t1", lastQuery);
		// a body-less 304 still gets an answer
		assertEquals("error 304 null;", call(new ServerRequest().path("none")));
		// an unparsable body is one error, not two
		assertEquals("error 200 null;", call(new ServerRequest().path("broken")));
	}

	@Test
	public void deleteSendsItsParamsOnTheQuery() throws Exception {
		assertEquals("ok {\"path\":\"user/network.json\"};",
				call(new ServerRequest().method(ServerRequest.Method.DELETE).path("user/network.json").param("ref", "twitter")));
		// The request's own param comes first and the token is appended after it, both on the
		// query of a DELETE.
		assertEquals("DELETE ref=twitter&token=t1", lastQuery);
	}

	@Test
	public void forbiddenLogsOutOnTheUiThread() throws Exception {
		assertEquals("error 403 {\"path\":\"denied\"};", call(new ServerRequest().path("denied")));
		// logout must have run on the main thread.
		assertSame(Looper.getMainLooper().getThread(), screen.loggedOutOn);
	}
}
