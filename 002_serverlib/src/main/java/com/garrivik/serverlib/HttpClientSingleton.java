package com.garrivik.serverlib;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Gives the Server classes their HTTP client: one shared client that keeps its connections between
 * requests (Server.KEEP_CONNECTION_MODE) until safeClose, or, in auto close mode, a client of the
 * request's own whose connection is closed once the answer is read. Each call sets its time-outs.
 */
public class HttpClientSingleton {

	private static DefaultHttpClient client;

	public static HttpClient getHttpClientInstace(int timeout_connection, int timeout_socket,
			boolean thread_safe) {
		return getClient(timeout_connection, timeout_socket, thread_safe, false, true);
	}

	public static HttpClient getHttpClientInstace(int timeout_connection, int timeout_socket,
			boolean thread_safe, boolean auto_close) {
		return getClient(timeout_connection, timeout_socket, thread_safe, auto_close, true);
	}

	public static HttpClient getHttpClientInstaceWithoutRetryHandler(int timeout_connection,
			int timeout_socket, boolean thread_safe) {
		return getClient(timeout_connection, timeout_socket, thread_safe, false, false);
	}

	public static HttpClient getHttpClientInstaceWithoutRetryHandler(int timeout_connection,
			int timeout_socket, boolean thread_safe, boolean auto_close) {
		return getClient(timeout_connection, timeout_socket, thread_safe, auto_close, false);
	}

	/**
	 * The shared client, or null when none was made since the last safeClose.
	 */
	public static synchronized HttpClient getHttpClientInstace() {
		return client;
	}

	/**
	 * Shuts the client's connections down; the next shared request builds a new client.
	 */
	public static synchronized void safeClose(HttpClient http_client) {
		if (http_client != null) {
			http_client.getConnectionManager().shutdown();
		}
		if (http_client == client) {
			client = null;
		}
	}

	private static synchronized DefaultHttpClient getClient(int timeout_connection,
			int timeout_socket, boolean thread_safe, boolean auto_close, boolean retry) {
		DefaultHttpClient c;
		if (auto_close) {
			c = newClient(thread_safe);
			c.setReuseStrategy(new NoConnectionReuseStrategy());
		} else {
			if (client == null) {
				client = newClient(thread_safe);
			}
			c = client;
		}
		HttpConnectionParams.setConnectionTimeout(c.getParams(), timeout_connection);
		HttpConnectionParams.setSoTimeout(c.getParams(), timeout_socket);
		c.setHttpRequestRetryHandler(retry ? new DefaultHttpRequestRetryHandler()
				: new DefaultHttpRequestRetryHandler(0, false));
		return c;
	}

	private static DefaultHttpClient newClient(boolean thread_safe) {
		HttpParams params = new BasicHttpParams();
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		ClientConnectionManager manager = thread_safe ? new ThreadSafeClientConnManager(params,
				registry) : new SingleClientConnManager(params, registry);
		return new DefaultHttpClient(manager, params);
	}
}
