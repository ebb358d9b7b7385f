/*
 * Runs one HTTP request on a background thread and reports the outcome to an Android Handler. A
 * caller first calls setServer with a context and handler, then setMethod with the address, the
 * parameters, a flag that skips reading the reply, and POST_METHOD or GET_METHOD. setMethod stores
 * those values in fields and starts the thread. run passes them to sendPost or sendGet. Both store
 * error text on failure and hand the reply body to readResult, which fills the JSON list and the
 * raw text buffer that the getters expose once the handler has its message.
 */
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Server_OLD extends Thread {
	
	
	
	/**
	 * Filled by readResult with one entry per reply line that parses as a JSON object. It is
	 * cleared at the start of each read and returned as the field itself by getJsonResult.
	 */
	private ArrayList<JSONObject> json_result_buffer = new ArrayList<JSONObject>();
	private StringBuilder result_string;
	private String exception_message;

	
	/**
	 * Passed as the first two arguments of HttpClientSingleton.getHttpClientInstace on every
	 * request.
	 */
	private static final int TIME_OUT_CONNECTION = 10000;
	private static final int TIME_OUT_SOCKET_NORMAL = 5000;

	/**
	 * Return codes of sendPost and sendGet; run only tests whether the code is above zero.
	 */
	private static final int RESULT_ERROR_CONNECT = -1;
	private static final int RESULT_CONNECT_READ = 1;
	
	public static final int POST_METHOD = 1;
	public static final int GET_METHOD = 2;

	protected Handler mHandler;
	private Context mContext;

	private ArrayList<BasicNameValuePair> params;
	private String root_dir;
	/**
	 * Stays -1 until setMethod runs; with -1 or any value other than POST_METHOD or GET_METHOD,
	 * run matches no case and sends no message.
	 */
	private int metodo = -1;
	private boolean no_result = false;


	public Server_OLD() {
		

	}

	/**
	 * Must be called before setMethod, because start and run use both fields. The context is
	 * stored even when the handler is null and HandlerException is thrown.
	 */
	public void setServer(final Context context, Handler handler)
			throws HandlerException {

		mContext = context;

		if (handler == null)
			throw new HandlerException("Você deve inserir um handler ...");

		mHandler = handler;

	}

	


	/**
	 * True only when the system reports an active network that is connected or connecting; no
	 * active network gives false.
	 */
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}
	
	



	@Override
	public void start() {

		// When offline, the handler gets message 3 on the calling thread and the thread is never
		// started, so run does not execute.
		if (!isOnline()) {
			mHandler.sendEmptyMessage(3);
		} else {
			super.start();
		}
	}

	@Override
	public void run() {

		super.run();

		// Holds this object's lock for the whole request, so other code synchronizing on this
		// instance waits until the handler message is sent.
		synchronized (this) {

			switch (metodo) {
			case POST_METHOD:

				// Success sends message 1 and failure sends message 2; getExceptionMessage holds a
				// cause only when an exception was caught.
				if (sendPost(root_dir, params, no_result) > 0) {
					mHandler.sendEmptyMessage(1);
				} else {
					mHandler.sendEmptyMessage(2);
				}

				break;

			case GET_METHOD:

				if (sendGet(root_dir, params, no_result) > 0) {
					mHandler.sendEmptyMessage(1);
				} else {
					mHandler.sendEmptyMessage(2);
				}

				break;

			}

		}
	}
	/*-------------------------------------------------------------------------------
	 * 
	 *  FUNÇÕES DE RETORNO
	 * */
	public ArrayList<JSONObject> getJsonResult(){
		return json_result_buffer;
	}
	
	public StringBuilder getResultString(){
		return result_string;
	}
	
	public String getExceptionMessage(){
		return exception_message;
	}
	
	
	/*-------------------------------------------------------------------------------
	 * 
	 *  MANIPULAÇÃO DOS PARÂMETROS 
	 * */
	public static ArrayList<BasicNameValuePair> insertParam(
			ArrayList<BasicNameValuePair> nameValuePairs, String name,
			String value) {
		// Adds to the caller's own list and returns that same list so calls can be chained; a null
		// list throws NullPointerException.
		nameValuePairs.add(new BasicNameValuePair(name, value));
		return nameValuePairs;
	}

	
	/*-------------------------------------------------------------------------------
	 * 
	 *  CHAMADA DO SERVIDOR
	 * */
	
	/**
	 * Inicia a requisição ao servidor via POST ou GET.
	 * 
	 * @param dir
	 *            Diretorio de requisição
	 * @param nameValuePairs
	 *            Parâmetros da requisição
	 * @param noresult
	 *            Se tiver resultado desmarcar.
	 * @param meth
	 *            Pode ser GET_METHOD ou POST_METHOD
	 */
	public void setMethod(String dir,
			ArrayList<BasicNameValuePair> nameValuePairs, boolean noresult,
			int meth) {

		this.root_dir = dir;
		this.params = nameValuePairs;
		this.metodo = meth;
		this.no_result = noresult;

		// The fields are set before start so run reads them. A Thread can be started only once, so
		// each instance serves one request, and a second call while online throws
		// IllegalThreadStateException.
		this.start();

	}

	/**
	 * Envia via POST.
	 * 
	 * @param connect_path
	 *            Endereço de requisição. Ex: http://127.0.0.1/
	 * @param nameValuePairs
	 *            Parâmetros da requisição
	 * @return 1 se ouver sucesso e -1 se ouver erro.
	 */
	public int sendPost(String connect_path,
			ArrayList<BasicNameValuePair> nameValuePairs, boolean onlypost) {

		String result = null;

		boolean flag = false;
		boolean flag_error = false;

		// An address that is not a valid URI makes the HttpPost constructor throw
		// IllegalArgumentException outside the try block, so it reaches the caller instead of
		// becoming -1.
		HttpPost method = new HttpPost(connect_path);
		method.setHeader(
				"Accept",
				"text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5,application/json");

		// Parameters go in the body as a UTF-8 form encoding, and a null list sends a POST with no
		// body. An encoding failure is only printed, and the request still goes out without a
		// body.
		if (nameValuePairs != null) {
			try {
				method.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						HTTP.UTF_8));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		try {
			HttpClient client = HttpClientSingleton.getHttpClientInstace(
					TIME_OUT_CONNECTION, TIME_OUT_SOCKET_NORMAL, true);
			HttpResponse httpResponse = client.execute(method);

			// With onlypost set, success means only that execute returned a response, whatever its
			// status; the body is not read, and the JSON list and text are not updated.
			if (onlypost) {
				return RESULT_CONNECT_READ;
			} else {
				HttpEntity entity = httpResponse.getEntity();
				// No default charset is passed here, so the library default applies when the reply
				// declares none; sendGet passes UTF-8 instead.
				result = EntityUtils.toString(entity);
				if (result != null)
					flag = true;
			}
		} catch (SocketException s) {
			exception_message = s.toString();
			flag = false;
			flag_error = true;
		} catch (ConnectTimeoutException c) {
			exception_message = c.toString();
			flag = false;
			flag_error = true;
		} catch (ObjectStreamException o) {
			exception_message = o.toString();
			flag = false;
			flag_error = true;
		} catch (NoHttpResponseException no) {
			exception_message = no.toString();
			flag = false;
			flag_error = true;
		} catch (Exception e) {
			exception_message = e.toString();
			flag = false;
			flag_error = true;
		}

		if (flag_error) {
			return RESULT_ERROR_CONNECT;
		} else {

			// A reply counts as a success only when the body was read and readResult accepts it.
			if (flag && readResult(result)) {
				return RESULT_CONNECT_READ;
			} else {
				return RESULT_ERROR_CONNECT;
			}

		}

	}

	public int sendGet(String connect_path,
			ArrayList<BasicNameValuePair> nameValuePairs, boolean onlypost) {
		String result = null;

		String get_string = connect_path;

		if (nameValuePairs != null && nameValuePairs.size() > 0) {
			get_string = get_string + "?";

			int cont = 0;
			for (BasicNameValuePair param : nameValuePairs) {
				get_string = get_string + URLEncodedUtils.format(
						Collections.singletonList(param), HTTP.UTF_8);
				cont++;

				if (cont < nameValuePairs.size()) {
					get_string = get_string + "&";
				}
			}
		}

		HttpGet method = new HttpGet(get_string);
		method.setHeader(
				"Accept",
				"text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5,application/json");

		boolean flag = false;
		boolean flag_error = false;

		try {
			HttpClient client = HttpClientSingleton.getHttpClientInstace(
					TIME_OUT_CONNECTION, TIME_OUT_SOCKET_NORMAL, true);
			HttpResponse httpResponse = client.execute(method);

			if (onlypost) {
				return RESULT_CONNECT_READ;
			} else {

				HttpEntity entity = httpResponse.getEntity();
				// UTF-8 is used only when the reply declares no charset of its own.
				result = EntityUtils.toString(entity, HTTP.UTF_8);

				if (result != null)
					flag = true;
			}

		} catch (SocketException s) {
			exception_message = s.toString();
			flag = false;
			flag_error = true;
		} catch (ConnectTimeoutException c) {
			exception_message = c.toString();
			flag = false;
			flag_error = true;
		} catch (ObjectStreamException o) {
			exception_message = o.toString();
			flag = false;
			flag_error = true;
		} catch (NoHttpResponseException no) {
			exception_message = no.toString();
			flag = false;
			flag_error = true;
		} catch (Exception e) {
			exception_message = e.toString();
			flag = false;
			flag_error = true;
		}

		if (flag_error) {
			return RESULT_ERROR_CONNECT;
		} else {

			if (flag && readResult(result)) {
				return RESULT_CONNECT_READ;
			} else {
				return RESULT_ERROR_CONNECT;
			}

		}

	}

	/*-------------------------------------------------------------------------------
	 * 
	 *  LEITURA DA RESPOSTA DO SERVER
	 * */

	/**
	 * Faz a leitura da resposta do servidor.
	 * 
	 * @param entity
	 *            String de resposta.
	 * @return true para sucesso e false para falha.
	 */
	private boolean readResult(String entity) {

		StringBuilder sb = new StringBuilder();

		// String.split drops trailing empty strings, so a body ending in a newline yields no final
		// empty line.
		String line[] = entity.split("\n");

		// Clearing here means the list holds only objects from this reply.
		json_result_buffer.clear();

		
		
			for (String l : line) {

				sb.append(l);
				sb.append("\n");

				// Each line longer than one character is tried as a JSON object, and parse
				// failures are skipped silently. For a body with lines {"a":1}, an empty line, and
				// ok, the list gets one object while the text keeps all three lines, each followed
				// by a newline.
				if (l.length() > 1) {

					try {
						JSONObject j = new JSONObject(l);
						json_result_buffer.add(j);
					} catch (JSONException e) {
					}

				}

				// result_string points at the same builder on each pass, so after the loop it
				// holds the whole body; an empty body leaves it holding a single newline.
				result_string = sb;
			}

			// Always succeeds once the split runs, so parse failures never turn a request into an
			// error.
			return true;
		
		
		
		
	}

	/**
	 * Faz a leitura da resposta do servidor.
	 * 
	 * @param is
	 *            InputStream de resposta.
	 * @return true para sucesso e false para falha.
	 */
	private boolean readResult(InputStream is) {

		// Reads the stream line by line as UTF-8 under the same rules as the String version; any
		// read error returns false and keeps the objects already added.
		try {

			BufferedReader reader = new BufferedReader(new BufferedReader(
					new InputStreamReader(is, "UTF-8")), 32768);

			StringBuilder sb = new StringBuilder();
			String line;

			json_result_buffer.clear();

			while ((line = reader.readLine()) != null) {

				sb.append(line);
				sb.append("\n");

				if (line.length() > 1) {

					try {
						JSONObject j = new JSONObject(line);
						json_result_buffer.add(j);
					} catch (JSONException e) {
					}

				}

				result_string = sb;
			}

			return true;

		} catch (Exception e) {
			return false;
		}

	}
	
	/**
	 * Interface para receber resposta do server em formato JSON.
	 * **/
	public interface OnServerFinished{
		
		
		
		public void onFinished(boolean completed, ArrayList<JSONObject> json_buffer);
	}

}
