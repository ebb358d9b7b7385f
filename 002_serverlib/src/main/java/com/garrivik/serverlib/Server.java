package com.garrivik.serverlib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectStreamException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default class to send GET and POST request declares and android pre-defined
 * timeout and manage the result in json_result_buffer
 */
public class Server extends Thread {

	/**
	 * Values for metodo. Any other value makes run() send no handler message.
	 */
	public static final int POST_METHOD = 1;
	public static final int GET_METHOD = 2;

	/* Server Connection */
	private final static int RESULT_CONNECT_READ = 1;

	/**
	 * Return codes of sendPost and sendGet. run() treats any value above 0 as success.
	 */
	private final static int RESULT_ERROR_CONNECT = -1;

	/**
	 * Both timeouts are handed to HttpClientSingleton on every request.
	 */
	private static final int TIME_OUT_CONNECTION = 10000;

	private static final int TIME_OUT_SOCKET_NORMAL = 5000;

	/**
	 * Cleared at the start of each readResult, so it holds only the JSON lines of the last answer
	 * read.
	 */
	private ArrayList<JSONObject> json_result_buffer = new ArrayList<JSONObject>();

	private StringBuilder result_string;

	private Context mContext;

	private int metodo = -1;

	private ArrayList<BasicNameValuePair> params;

	private String root_dir;

	private boolean no_result = false;

	protected Handler mHandler;

	private String exception_message;

	/**
	 * 
	 * @param context
	 * @param handler
	 * @throws HandlerException
	 */
	public void setServer(Context context, Handler handler)
			throws HandlerException {
		// Must be called before setMethod, because start() and run() use mContext and mHandler.
		mContext = context;
		if (handler == null) {
			throw new HandlerException("Você deve inserir um handler ..."); //$NON-NLS-1$
		} else {
			mHandler = handler;
		}
	}

	/**
	 * Check connection to start threat
	 * 
	 * @return true if connected to internet or false if no
	 */
	private boolean isOnline() { // só verifica se esta conectado, mas sem
									// receber o resultado nem nada, pura
									// conexao mesmo...
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection. A network that is still connecting counts as
		// online.
		if (cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
			return true;
		}

		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#start()
	 */
	@Override
	public void start() {
		// When offline, only message 3 is sent. The thread never starts, so neither message 1 nor
		// message 2 follows.
		if (!isOnline()) {
			mHandler.sendEmptyMessage(3);// sem cobertura
		} else {
			super.start();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		super.run();
		synchronized (this) {

			// Message 1 means the request succeeded and its answer was read, or it was sent with
			// no_result. Message 2 means failure.
			switch (metodo) {
			case POST_METHOD:
				if (sendPost(root_dir, params, no_result) > 0) {
					mHandler.sendEmptyMessage(1);// passou
				} else {
					mHandler.sendEmptyMessage(2);// nao passou
				}
				break;

			case GET_METHOD:
				if (sendGet(root_dir, params, no_result) > 0) {
					mHandler.sendEmptyMessage(1);// passou
				} else {
					mHandler.sendEmptyMessage(2);// nao passou
				}
				break;
			}
		}
	}

	/**
	 * Get the JSON lines of the server answer after the pass connection
	 * 
	 * @return list of JSON objects
	 */
	public ArrayList<JSONObject> getJsonResult() {
		return json_result_buffer;
	}

	/**
	 * Get the server result string as String Builder
	 * 
	 * @return result
	 */
	public StringBuilder getResultString() {
		return result_string;
	}

	/**
	 * Get the message of the last connection exception
	 * 
	 * @return exception message
	 */
	public String getExceptionMessage() {
		return exception_message;
	}

	/**
	 * Insert Parameters to be send as a Server request
	 * 
	 * 
	 * @param nameValuePairs
	 *            list to be inputed
	 * @param name
	 *            the variable name to be send
	 * @param value
	 *            the data of that variable
	 * @return the complete nameValuePair
	 */
	public static ArrayList<BasicNameValuePair> insertParam(
			ArrayList<BasicNameValuePair> nameValuePairs, String name,
			String value) {
		// Adds to the list passed in and returns that same list, so calls can be chained.
		nameValuePairs.add(new BasicNameValuePair(name, value));
		return nameValuePairs;
	}

	/**
	 * Set Parameters to execute the Post or get request and run the threat
	 * 
	 * @param url
	 *            the url of the Server Script
	 * @param param
	 *            filled request parameters to send to the server using POST or
	 *            GET
	 * @param noresult
	 *            true to not wait for and not parse the server answer, false
	 *            to read it
	 * @param meth
	 *            GET_METHOD or POST_METHOD
	 */

	public void setMethod(String url, ArrayList<BasicNameValuePair> param,
			boolean noresult, int meth) {
		root_dir = url;
		params = param;
		metodo = meth;
		no_result = noresult;
		// A Thread can be started only once. A second setMethod on the same Server while online
		// throws IllegalThreadStateException.
		start();

	}

	/**
	 * Send a POST request and read its result
	 * 
	 * @param connect_path
	 *            the url to send request
	 * @param nameValuePairs
	 *            form params to send in the POST body
	 * @param onlypost
	 *            if it's necessary wait for the result, true to don't wait the
	 *            result from device
	 * @return RESULT_CONNECT_READ or RESULT_ERROR_CONNECT
	 */
	public int sendPost(String connect_path,
			ArrayList<BasicNameValuePair> nameValuePairs, boolean onlypost) {
		String result = null;

		// Do the HTTP post
		HttpPost method = new HttpPost(connect_path);

		method.setHeader(
				"Accept",
				"text/html,application/xml,application/xhtml+xml,"
						+ "text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5,application/json");
		// adiciona parametros
		if (nameValuePairs != null)
			try {
				// The body is form-encoded as UTF-8. If encoding fails, the request is sent
				// without a body.
				method.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));
			} catch (UnsupportedEncodingException e3) {
				e3.printStackTrace();
			}
		boolean isPost = false;
		boolean flag_error = false;
		try {

			HttpResponse response = HttpClientSingleton.getHttpClientInstace(
					TIME_OUT_CONNECTION, TIME_OUT_SOCKET_NORMAL, true).execute(
					method);
			// Returns success as soon as execute returns, without reading the body. result_string
			// and json_result_buffer keep their earlier contents.
			if (onlypost) {
				return RESULT_CONNECT_READ;
			}

			HttpEntity entity = response.getEntity();
			result = EntityUtils.toString(entity);
			if (result != null) {
				isPost = true;
			}
		} catch (SocketException s) {
			exception_message = s.toString();
			flag_error = true;
		} catch (ConnectTimeoutException c) {
			exception_message = c.toString();
			flag_error = true;
		} catch (ObjectStreamException o) {
			exception_message = o.toString();
			flag_error = true;
		} catch (NoHttpResponseException no) {
			exception_message = no.toString();
			flag_error = true;
		} catch (Exception e) {
			// Any exception becomes RESULT_ERROR_CONNECT, and its text is kept for
			// getExceptionMessage().
			exception_message = e.toString();
			flag_error = true;
		}

		if (flag_error) {
			return RESULT_ERROR_CONNECT;
		}

		if (isPost && readResult(result)) {
			return RESULT_CONNECT_READ;
		} else {
			return RESULT_ERROR_CONNECT;
		}

	}

	/**
	 * Send a GET request and read its result
	 * 
	 * @param connect_path
	 *            the url to send request
	 * @param nameValuePairs
	 *            params appended to the url query string
	 * @param onlypost
	 *            if it's necessary wait for the result, true to don't wait the
	 *            result from device
	 * @return RESULT_CONNECT_READ or RESULT_ERROR_CONNECT
	 */
	public int sendGet(String connect_path,
			ArrayList<BasicNameValuePair> nameValuePairs, boolean onlypost) {
		InputStream is = null;
		String get_string = connect_path;

		// Build the query string
		if (nameValuePairs != null && nameValuePairs.size() > 0) {
			// Names and values are URL-encoded as UTF-8, as in the POST body. For example,
			// [a=1, b=2] gives url?a=1&b=2.
			get_string += "?"; //$NON-NLS-1$
			int cont = 0;
			for (BasicNameValuePair param : nameValuePairs) {
				get_string += URLEncodedUtils.format(Collections.singletonList(param), "UTF-8"); //$NON-NLS-1$
				cont++;
				if (cont < nameValuePairs.size()) {
					get_string += "&"; //$NON-NLS-1$
				}
			}
		}
		HttpGet method = new HttpGet(get_string);

		method.setHeader(
				"Accept",
				"text/html,application/xml,application/xhtml+xml,"
						+ "text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5,application/json");
		boolean isPost = false;
		boolean flag_error = false;
		try {

			HttpResponse response = HttpClientSingleton.getHttpClientInstace(
					TIME_OUT_CONNECTION, TIME_OUT_SOCKET_NORMAL, true).execute(
					method);
			if (onlypost) {
				return RESULT_CONNECT_READ;
			}

			HttpEntity entity = response.getEntity();
			is = entity.getContent();
			if (is != null) {
				isPost = true;
			}
		} catch (SocketException s) {
			exception_message = s.toString();
			flag_error = true;
		} catch (ConnectTimeoutException c) {
			exception_message = c.toString();
			flag_error = true;
		} catch (ObjectStreamException o) {
			exception_message = o.toString();
			flag_error = true;
		} catch (NoHttpResponseException no) {
			exception_message = no.toString();
			flag_error = true;
		} catch (Exception e) {
			exception_message = e.toString();
			flag_error = true;
		}

		if (flag_error) {
			return RESULT_ERROR_CONNECT;
		}

		if (isPost && readResult(is)) {
			return RESULT_CONNECT_READ;
		} else {
			return RESULT_ERROR_CONNECT;
		}

	}

	/**
	 * Split the server answer into lines, keeping the JSON lines in
	 * json_result_buffer and the whole text in result_string
	 * 
	 * @param entity
	 *            result from client
	 * @return true when read
	 */
	private boolean readResult(String entity) {

		StringBuilder sb = new StringBuilder();

		// Splits on \n only, so a trailing \r stays on each line. An empty answer still gives one
		// empty line.
		String lines[] = entity.split("\n");

		json_result_buffer.clear();
		for (String l : lines) {
			sb.append(l);
			sb.append("\n"); //$NON-NLS-1$
			// Lines of length 0 or 1 are not parsed. Lines that are not JSON are kept only in
			// result_string.
			if (l.length() > 1) {
				JSONObject j;
				try {
					j = new JSONObject(l);
					json_result_buffer.add(j);
				} catch (JSONException e) {
					// not a JSON line, skipped
				}
			}
			// result_string points at the builder being filled, so it holds the whole text once
			// the loop ends.
			result_string = sb;
		}
		sb = null;
		lines = null;
		return true;
	}

	/**
	 * Read the server answer line by line, keeping the JSON lines in
	 * json_result_buffer and the whole text in result_string
	 * 
	 * @param is
	 *            result stream from client
	 * @return true when read, false on read error
	 */
	private boolean readResult(InputStream is) {
		try {
			// The reader uses a 32 KiB buffer. readLine strips line terminators, and each line
			// gets a single \n added back.
			BufferedReader reader = new BufferedReader(new BufferedReader(
					new InputStreamReader(is, "UTF-8")), 32 * 1024);//$NON-NLS-1$

			StringBuilder sb = new StringBuilder();

			String line = null;

			json_result_buffer.clear();
			while ((line = reader.readLine()) != null) {
				sb.append(line);
				sb.append("\n"); //$NON-NLS-1$
				if (line.length() > 1) {
					JSONObject j;
					try {
						j = new JSONObject(line);
						json_result_buffer.add(j);
					} catch (JSONException e) {
						// not a JSON line, skipped
					}
				}
				result_string = sb;
			}

			sb = null;
			line = null;
			reader = null;
			return true;

		} catch (Exception e) {
		}
		// Reached on any read error. json_result_buffer and result_string may then hold the lines
		// read before the failure.
		return false;

	}

}
