/*
 * Runs Server, a Thread that sends one HTTP request and reports through a handler, against a local
 * com.sun HttpServer on a free port. Each test configures a Server with setServer and setMethod.
 * run then joins the thread and idles the main looper, so the posted codes land in codes. The
 * local server records each client's source port, which shows whether connections are reused. It
 * answers either an echo of the request or a fixed body of a JSON array line, a JSON object line
 * and a non-JSON line. Server_OLD and Server_OLD2 are checked on the shared singleton client.
 */
package com.garrivik.serverlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

	private static HttpServer http;
	private static String root;
	/**
	 * Static and synchronized because the HTTP server's threads add to it while tests read it.
	 */
	private static final List<Integer> clientPorts = Collections.synchronizedList(new ArrayList<Integer>());
	private final List<Integer> codes = new ArrayList<Integer>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			codes.add(msg.what);
		}
	};

	/** /echo answers one JSON line describing the request; any other path answers lines. */
	@BeforeClass
	public static void startHttp() throws Exception {
		// Port 0 lets the system pick a free port, and root is built from the port actually bound.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			String path = exchange.getRequestURI().getPath();
			clientPorts.add(exchange.getRemoteAddress().getPort());
			// /slow waits 1.5 s before answering, longer than the 300 ms second timeout set in
			// timeOutsReachTheClient.
			if (path.equals("/slow")) {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
				}
			}
			// Echo fields go into the JSON unescaped, so tests must send values with no quotes or
			// line breaks.
			String answer = path.equals("/echo") ? "{\"method\":\"" + exchange.getRequestMethod()
					+ "\",\"query\":\"" + exchange.getRequestURI().getRawQuery() + "\",\"token\":\""
					+ exchange.getRequestHeaders().getFirst("token") + "\",\"body\":\"" + body + "\"}\n"
					: "[{\"a\":1},{\"a\":2}]\n{\"b\":3}\nnot json\n";
			byte[] bytes = answer.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		http.start();
		root = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	@AfterClass
	public static void stopHttp() {
		http.stop(0);
	}

	private Server server() throws HandlerException {
		Server server = new Server();
		server.setServer(RuntimeEnvironment.getApplication(), handler);
		return server;
	}

	/**
	 * Pairs consecutive arguments as name and value; an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static ArrayList<BasicNameValuePair> params(String... namesAndValues) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			Server.insertParam(params, namesAndValues[i], namesAndValues[i + 1]);
		}
		return params;
	}

	private void run(Thread server) throws InterruptedException {
		// Waits at most 10 s; for a thread that was never started, join returns at once.
		server.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void getSendsEncodedParametersAndTokenOnlyInTheHeader() throws Exception {
		Server server = server();
		// The token pair must end up only in a token header; the other value is form-encoded in
		// UTF-8, with spaces as plus signs.
		server.setMethod(root + "/echo", params("token", "tk", "q", "Rio & S\u00e3o"), false, Server.GET_METHOD);
		run(server);
		assertEquals(List.of(1), codes);
		JSONObject echo = server.getJsonResult().get(0);
		assertEquals("GET", echo.getString("method"));
		assertEquals("q=Rio+%26+S%C3%A3o", echo.getString("query"));
		assertEquals("tk", echo.getString("token"));
		// getResultString holds the raw body, which parses to the same object.
		assertEquals(echo.toString(), new JSONObject(server.getResultString().toString()).toString());
	}

	@Test
	public void postSendsFormBodyAndTokenHeader() throws Exception {
		Server server = server();
		server.setMethod(root + "/echo", params("token", "tk", "nome", "Ana"), false, Server.POST_METHOD);
		run(server);
		assertEquals(List.of(1), codes);
		JSONObject echo = server.getJsonResult().get(0);
		assertEquals("POST", echo.getString("method"));
		// POST sends every pair, token included, in the form body, and also sets the token header.
		assertEquals("token=tk&nome=Ana", echo.getString("body"));
		assertEquals("tk", echo.getString("token"));
	}

	@Test
	public void jsonReadModesAndFinishedListener() throws Exception {
		final List<Object> finished = new ArrayList<Object>();
		Server server = server();
		server.setOnServerFinishedListener((ok, list) -> finished.add(ok + " " + list));
		// In the default mode an array line adds each element and an object line adds itself,
		// while the non-JSON line is skipped; the result string keeps the raw body.
		server.setMethod(root + "/lines", null, false, Server.GET_METHOD);
		run(server);
		assertEquals("[{\"a\":1}, {\"a\":2}, {\"b\":3}]", server.getJsonResult().toString());
		assertEquals("[{\"a\":1},{\"a\":2}]\n{\"b\":3}\nnot json\n", server.getResultString().toString());

		server = server();
		// MODO_LEITURA_JSON_OBJECT_LINES keeps only lines that are JSON objects.
		server.setJsonReadMode(Server.MODO_LEITURA_JSON_OBJECT_LINES);
		server.setOnServerFinishedListener((ok, list) -> finished.add(ok + " " + list));
		server.setMethod(root + "/lines", null, false, Server.POST_METHOD);
		run(server);
		assertEquals("[{\"b\":3}]", server.getJsonResult().toString());

		server = server();
		server.setOnServerFinishedListener((ok, list) -> finished.add(ok + " " + list));
		// A port that was just freed has no listener, so the request fails: the listener gets
		// false and null, and the handler gets 2 instead of 1.
		server.setMethod("http://127.0.0.1:" + closedPort(), null, false, Server.GET_METHOD);
		run(server);
		assertEquals(List.of("true [{\"a\":1}, {\"a\":2}, {\"b\":3}]", "true [{\"b\":3}]", "false null"),
				finished);
		assertEquals(List.of(1, 1, 2), codes);
	}

	@Test
	public void timeOutsReachTheClient() throws Exception {
		Server server = server();
		// 300 ms is far under the 1.5 s delay of /slow; the finally puts back 60000 and 120000
		// even when run fails.
		server.setTimeOut(5000, 300);
		try {
			server.setMethod(root + "/slow", null, false, Server.GET_METHOD);
			run(server);
		} finally {
			server.setTimeOut(60000, 120000);
		}
		assertEquals(List.of(2), codes);
		assertTrue(server.getExceptionMessage(), server.getExceptionMessage().contains("timed out"));
	}

	@Test
	public void keepConnectionReusesItUntilClosedAndAutoCloseDoesNot() throws Exception {
		// Two requests per mode: with KEEP_CONNECTION_MODE both come from the same client port,
		// with AUTO_CLOSE_MODE from different ones.
		for (int mode : new int[] { Server.KEEP_CONNECTION_MODE, Server.AUTO_CLOSE_MODE }) {
			clientPorts.clear();
			for (int i = 0; i < 2; i++) {
				Server server = new Server();
				server.setServer(RuntimeEnvironment.getApplication(), handler, mode);
				server.setMethod(root + "/lines", null, false, Server.GET_METHOD);
				run(server);
			}
			assertEquals(mode == Server.KEEP_CONNECTION_MODE, clientPorts.get(0).equals(clientPorts.get(1)));
		}
		Object shared = HttpClientSingleton.getHttpClientInstace();
		// closeConnection clears the singleton client, and the next request must create a new one.
		server().closeConnection();
		assertNull(HttpClientSingleton.getHttpClientInstace());
		Server server = server();
		server.setMethod(root + "/lines", null, false, Server.GET_METHOD);
		run(server);
		assertNotEquals(shared, HttpClientSingleton.getHttpClientInstace());
		assertEquals(List.of(1, 1, 1, 1, 1), codes);
	}

	@Test
	public void retryHandlerRetriesUnansweredRequestsUnlessDisabled() throws Exception {
		for (boolean disable : new boolean[] { false, true }) {
			// Accepts connections and counts them, reads each request until the last four bytes
			// seen equal 0x0d0a0d0a, then closes without answering.
			final ServerSocket silent = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
			final AtomicInteger accepted = new AtomicInteger();
			Thread closer = new Thread(() -> {
				try {
					while (true) {
						Socket socket = silent.accept();
						accepted.incrementAndGet();
						InputStream in = socket.getInputStream();
						int last = 0;
						for (int b; (b = in.read()) != -1 && (last = (last << 8 | b)) != 0x0d0a0d0a;) {
						}
						socket.close();
					}
				} catch (Exception e) {
				}
			});
			closer.start();
			Server server = server();
			server.setDisableRetryHandler(disable);
			server.setMethod("http://127.0.0.1:" + silent.getLocalPort() + "/", null, false, Server.GET_METHOD);
			run(server);
			silent.close();
			// With the retry handler on, the request arrives 4 times, one try plus three retries,
			// and only once when it is off; either way the error names NoHttpResponseException and
			// the handler gets 2.
			assertEquals(disable ? 1 : 4, accepted.get());
			assertTrue(server.getExceptionMessage().contains("NoHttpResponseException"));
		}
		assertEquals(List.of(2, 2), codes);
	}

	@Test
	public void noNetworkSendsThreeWithoutStarting() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network Server posts 3 and never starts the thread.
		shadowOf(cm).setActiveNetworkInfo(null);
		Server server = server();
		server.setMethod(root + "/echo", null, false, Server.GET_METHOD);
		run(server);
		assertEquals(Thread.State.NEW, server.getState());
		assertEquals(List.of(3), codes);
	}

	@Test
	public void oldServersRunOnTheSharedClient() throws Exception {
		Server_OLD old = new Server_OLD();
		old.setServer(RuntimeEnvironment.getApplication(), handler);
		// In Server_OLD's reading only the object line survives, giving the single b object.
		old.setMethod(root + "/lines", params("q", "a b"), false, Server_OLD.GET_METHOD);
		run(old);
		Object shared = HttpClientSingleton.getHttpClientInstace();
		assertEquals("[{\"b\":3}]", old.getJsonResult().toString());

		final List<Object> finished = new ArrayList<Object>();
		Server_OLD2 old2 = new Server_OLD2();
		old2.setServer(RuntimeEnvironment.getApplication(), handler);
		old2.setOnServerFinishedListener((ok, list) -> finished.add(ok + " " + list));
		old2.setMethod(root + "/echo", params("nome", "Ana"), false, Server_OLD2.POST_METHOD);
		run(old2);
		// Server_OLD2 must reuse the HTTP client that Server_OLD created.
		assertSame(shared, HttpClientSingleton.getHttpClientInstace());

		Server_OLD2 get2 = new Server_OLD2();
		get2.setServer(RuntimeEnvironment.getApplication(), handler);
		get2.setMethod(root + "/lines", params("q", "a b"), false, Server_OLD2.GET_METHOD);
		run(get2);
		// Here only the array line's elements are kept, and the listener set on the echo POST,
		// whose answer is an object line, got true with an empty list.
		assertEquals("[{\"a\":1}, {\"a\":2}]", get2.getJsonResult().toString());
		assertEquals(List.of(1, 1, 1), codes);
		assertEquals(List.of("true []"), finished);
		assertTrue(old2.getResultString().toString().contains("\"body\":\"nome=Ana\""));
	}

	/**
	 * Binds port 0 for a free port and closes it, so nothing listens there when the test connects.
	 */
	static int closedPort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}
}
