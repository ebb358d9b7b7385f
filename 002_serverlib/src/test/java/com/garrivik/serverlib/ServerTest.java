/*
 * Sends GET and POST requests through Server to a local HTTP server, then checks the codes posted
 * to the handler and the results read back. The local server echoes each request as one JSON line
 * followed by a plain line. That lets the tests see how parameters were encoded, and shows that
 * the JSON result leaves the plain line out while the raw string keeps it. A refused connection
 * and a missing network cover the failure paths.
 */
package com.garrivik.serverlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

	private static HttpServer http;
	private static String url;
	private final List<Integer> codes = new ArrayList<Integer>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			codes.add(msg.what);
		}
	};

	/** Answers a JSON line describing the request, then a line that is not JSON. */
	@BeforeClass
	public static void startHttp() throws Exception {
		// Port 0 lets the system pick a free port, read back below to build url; the context path
		// / also catches /api.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			// The raw query is null for a POST without one, and string concatenation writes it as
			// the word null, which the POST test expects.
			byte[] answer = ("{\"method\":\"" + exchange.getRequestMethod() + "\",\"query\":\""
					+ exchange.getRequestURI().getRawQuery() + "\",\"body\":\"" + body + "\"}\nfim\n")
					.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		http.start();
		url = "http://127.0.0.1:" + http.getAddress().getPort() + "/api";
	}

	@AfterClass
	public static void stopHttp() {
		http.stop(0);
	}

	private Server request(String to, int method) throws Exception {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// insertParam returns the list it was given, so the two calls chain; the second value
		// holds a non-ASCII letter and a space to exercise encoding.
		Server.insertParam(Server.insertParam(params, "a", "1"), "b", "S\u00e3o Paulo");
		Server server = new Server();
		server.setServer(RuntimeEnvironment.getApplication(), handler);
		// In the normal case setMethod sets the worker going; join waits up to ten seconds for it,
		// and the idle then delivers its messages to the handler.
		server.setMethod(to, params, false, method);
		server.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		return server;
	}

	@Test
	public void getSendsParametersInTheQuery() throws Exception {
		Server server = request(url, Server.GET_METHOD);
		assertEquals(List.of(1), codes);
		// Form encoding in UTF-8 writes ã as %C3%A3 and the space as +.
		assertEquals("[{\"method\":\"GET\",\"query\":\"a=1&b=S%C3%A3o+Paulo\",\"body\":\"\"}]", server.getJsonResult().toString());
		assertTrue(server.getResultString().toString().endsWith("\"}\nfim\n"));
	}

	@Test
	public void postSendsParametersAsForm() throws Exception {
		Server server = request(url, Server.POST_METHOD);
		assertEquals(List.of(1), codes);
		assertEquals("[{\"method\":\"POST\",\"query\":\"null\",\"body\":\"a=1&b=S%C3%A3o+Paulo\"}]", server.getJsonResult().toString());
	}

	@Test
	public void failureSendsTwoAndNoNetworkSendsThree() throws Exception {
		// Binding to port 0 and closing again yields a port with nobody listening, so the
		// request's connection is refused.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		Server server = request("http://127.0.0.1:" + socket.getLocalPort() + "/", Server.GET_METHOD);
		assertTrue(server.getExceptionMessage(), server.getExceptionMessage().contains("refused"));
		// With no active network the request never starts, the thread stays NEW, and code 3
		// follows the 2 from the refused connection.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		server = request(url, Server.POST_METHOD);
		assertEquals(Thread.State.NEW, server.getState());
		assertEquals(List.of(2, 3), codes);
	}
}
