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
import java.net.URI;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>{@link Server} is a class to GET or POST the informations on a Server.
 * You can send the post or get, set the configuration of connection and recover and see the results.
 * Also you can see the results on JSON format. (if you choose to get)
 *
 * <p>Don't forgot to manifest this permissions on your application!
 *
 * <p>&lt;uses-permission android:name="android.permission.ACCESS_NETWORK_STATE" /&gt;
 *
 * @see Server
 */
public class Server extends Thread {

  // CODIGOS DE CONEXOES
  public static final int KEEP_CONNECTION_MODE = 2;
  public static final int AUTO_CLOSE_MODE = 1;

  // CODIGOS DE METODOS
  public static final int POST_METHOD = 1;
  public static final int GET_METHOD = 2;

  // CODIGOS DE LEITURA DO JSON
  public static final int MODO_LEITURA_JSON_ARRAY = 0;
  public static final int MODO_LEITURA_JSON_OBJECT_LINES = 1;

  // MESSAGE CODES
  private static final int RESULT_CONNECT_READ = 1;
  private static final int RESULT_ERROR_CONNECT = -1;

  // GENERAL
  private Context mContext;

  // CONFIGURAO DEFAULT
  private static int TIME_OUT_CONNECTION = 60000;
  private static int TIME_OUT_SOCKET_NORMAL = 120000;

  // HTTPCONNECTION
  private ArrayList<BasicNameValuePair> params;
  private String root_dir;

  // OBJETOS JSON LIDOS DO RESULTADO
  private ArrayList<JSONObject> json_result_buffer = new ArrayList<JSONObject>();

  // RESULTADO DA QUERY OU POST AO SERVER
  private StringBuilder result_string;
  private String exception_message;

  // MODO DE CONNEXAO
  private int metodo = -1;
  /**
   * When true, sendPost and sendGet return 1 right after execute without reading the body.
   */
  private boolean no_result = false;

  // SERVICE RUNNING?
  public boolean isServiceRunning = false;
  protected Handler mHandler;

  private OnServerFinished serverfinished;

  // DISABLE RETRY HANDLER
  private boolean disableRetryHandler = false;

  // MODO DE CONEXAO ATUAL
  private int currentConnectionMode = KEEP_CONNECTION_MODE;
  /**
   * Updated only when a body is read. After an onlypost request or an exception, it still holds
   * the previous request's code.
   */
  public int LAST_RESULT_STATUS_CODE = 0;

  // MODO DE LEITURA DO RESULTADO DO JSON
  private int MODO_LEITURA = MODO_LEITURA_JSON_ARRAY;

  public interface OnServerFinished {
    public void onFinished(boolean connection_ok, ArrayList<JSONObject> json_list);
  }

  /**
   * Set the context and the status handler.
   * 
   * @param context
   * @param handler_to_send_status
   * @throws HandlerException
   */
  public void setServer(Context context, Handler handler_to_send_status) throws HandlerException {
    this.mContext = context;
    if (handler_to_send_status == null) {
      throw new HandlerException("Voce deve inserir um handler ...");
    }
    this.mHandler = handler_to_send_status;
  }

  /**
   * Define the connection mode.
   * 
   * @param context
   * @param handler_to_send_status
   * @param connection_mode
   *            (Server.KEEP_CONNECTION_MODE or Server.AUTO_CLOSE_MODE) Don't
   *            forget to finalize the connection when using
   *            KEEP_CONNECTION_MODE.
   * @throws HandlerException
   */
  public void setServer(Context context, Handler handler_to_send_status, int connection_mode) throws HandlerException {
    this.mContext = context;
    currentConnectionMode = connection_mode;
    if (handler_to_send_status == null) {
      throw new HandlerException("Voce deve inserir um handler ...");
    }
    this.mHandler = handler_to_send_status;
  }

  public void setDisableRetryHandler(boolean disable) {
    this.disableRetryHandler = disable;
  }

  /**
   * New listener to see when the server finished his job. The objective is to
   * abstract the handler.
   * 
   * @param onserverfinished
   * @see OnServerFinished
   */
  public void setOnServerFinishedListener(OnServerFinished onserverfinished) {
    this.isServiceRunning = false;
    this.serverfinished = onserverfinished;
  }

  /**
   * Set the time out for Socket and Connection.
   * 
   * @param timeout_connection
   *            (in milliseconds)
   * @param timeout_socket
   *            (in milliseconds)
   */
  public void setTimeOut(int timeout_connection, int timeout_socket) {
    // These fields are static, so the new timeouts apply to every Server instance, including
    // requests already set up.
    TIME_OUT_CONNECTION = timeout_connection;
    TIME_OUT_SOCKET_NORMAL = timeout_socket;
  }

  /**
   * Check if the device are now on a network. It's important to check that
   * before configure a {@link Server} class.
   * 
   * @return true if is connected, false otherwise
   */
  private boolean isOnline() {
    boolean isOnline = true;
    // With no context, this reports online and start() goes ahead.
    if (mContext != null) {
      ConnectivityManager cm = (ConnectivityManager) mContext
          .getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
        isOnline = false;
      }
    }
    return isOnline;
  }

  /**
   * Start the service. But before is verified if there is any network available
   * on this {@link Server} class.
   */
  public void start() {
    // TESTA SE ESTA ONLINE ANTES DE QUASQUER INSTRUCOES
    if (!isOnline()) {
      // Offline: only message 3 is sent. The thread is not started, so onFinished is never called.
      mHandler.sendEmptyMessage(3);
    } else { // SE TEM CONNECTIVIDADE
      if (!isServiceRunning) {
        super.start();
      }
    }
  }

  /**
   * Not use this directly.
   */
  public void run() {
    // Server has no Runnable target, so Thread.run() does nothing here.
    super.run();

    // QUASE QUE IGUAL AO IS RUN DO THREAD ...
    synchronized (this) {
      // Set here and never cleared by run(), so a later start() on this object does nothing. A
      // Thread starts only once, so each request needs a new Server.
      this.isServiceRunning = true;

      // If setMethod was never called, metodo is still -1 and no case matches. No message is sent
      // and the listener is not called.
      switch (metodo) {
      case Server.POST_METHOD:

        // Handler codes: 1 on success, 2 on failure, 3 from start() when offline. onFinished runs
        // on this worker thread, not on the handler's thread.
        if (this.sendPost(root_dir, params, no_result) > 0) {
          mHandler.sendEmptyMessage(RESULT_CONNECT_READ);

          if (serverfinished != null)
            serverfinished.onFinished(true, this.getJsonResult());

        } else { // FALHA

          mHandler.sendEmptyMessage(2);
          if (serverfinished != null)
            serverfinished.onFinished(false, null);

        }
        break;
      case Server.GET_METHOD:

        if (this.sendGet(root_dir, params, no_result) > 0) {
          mHandler.sendEmptyMessage(RESULT_CONNECT_READ);

          if (serverfinished != null)
            serverfinished.onFinished(true, this.getJsonResult());

        } else { // FALHA

          mHandler.sendEmptyMessage(2);
          if (serverfinished != null)
            serverfinished.onFinished(false, null);

        }
        break;

      }
    }
  }

  /*
   * ########## GENERAL METHODS ############
   */

  /**
   * If the result of the connection has any JSON object, it returns a list of
   * JSONObjects. Then you are free to decode the informations that you need.
   * Don't forget to set the way to get the informations using:
   * {@link Server#setJsonReadMode(int)}
   * 
   * @return List of JSON objects
   */
  public ArrayList<JSONObject> getJsonResult() {
    // Returns the live buffer, not a copy. The next request clears and refills it.
    return this.json_result_buffer;
  }

  /**
   * Result string even if the format is not a JSON. You can use this as a plan
   * result result else format or writing in a file or create a byte[] array.
   * Like picture or an audio.
   * 
   * @return Return the result.
   */
  public StringBuilder getResultString() {
    return this.result_string;
  }

  /**
   * Get the exception message. Only exception if the result == -1
   * 
   * @return Exception message
   */
  public String getExceptionMessage() {
    return this.exception_message;
  }

  /**
   * <b>STATIC METHOD</b>
   * 
   * @param nameValuePairs
   *            Array name value pair
   * @param name
   *            Identifier
   * @param value
   *            Value of the identifier
   * @return Array name value pair
   */
  public static ArrayList<BasicNameValuePair> insertParam(ArrayList<BasicNameValuePair> nameValuePairs, String name, String value) {
    // Adds to the given list and returns that same list, so calls can be chained.
    nameValuePairs.add(new BasicNameValuePair(name, value));
    return nameValuePairs;
  }

  /*
   * ############ SERVER CONNECTION GET/POST METHODS #### This parts of the class
   * are meant to connect and get the information from server using this
   * library.
   */

  /**
   * Only after set the connection configuration, you shall define the open of
   * the connection using this method.
   * 
   * @param url
   *            Server where you want to connect.
   * @param param
   *            List of value name pair parameters that you want to send to the
   *            server.
   * @param noresult
   *            If there will be a resultant file or just a verification action.
   * @param meth
   *            If it is a POST or GET method ...
   */
  public void setMethod(String url, ArrayList<BasicNameValuePair> param,
      boolean noresult, int meth) {
    this.root_dir = url;
    this.params = param;
    this.metodo = meth;
    this.no_result = noresult;
    // The request starts here at once, so set the read mode, timeouts and listener before this
    // call.
    start();
  }

  /**
   * Send a empty message to the result handler. meaning something happened ...
   * Possible codes {@link Server#RESULT_CONNECT_READ}
   * 
   * @param msg
   *            Message code
   */
  public void sendMsgHandler(int msg) {
    this.mHandler.sendEmptyMessage(msg);
  }

  /**
   * Post HTTP connection
   * 
   * @param connect_path
   *            Where you wanna to send the info.
   * @param nameValuePairs
   *            Array name value pair. Configuration of the pair of parameters.
   * @param onlypost
   *            You only wanna post and not get the results
   * @return 1 on success, -1 on failure
   */
  public int sendPost(String connect_path, ArrayList<BasicNameValuePair> nameValuePairs, boolean onlypost) {
    String result = null;
    HttpPost method = new HttpPost(connect_path);

    // Specify the status accepted for getting the information
    method.setHeader("Accept",
        "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,"
            + "text/plain;q=0.8,image/png,*/*;q=0.5,application/json");

    if (nameValuePairs != null) {
      try {
        // The form body is built before the token is stripped below, so a leading "token" pair
        // goes both in the body and in the header.
        method.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }

    // ADICIONA O TOKEN SE NECESSARIO
    if (nameValuePairs != null && nameValuePairs.size() > 0 && nameValuePairs.get(0).getName().contentEquals("token")) {
      // Only a first pair named exactly "token" becomes a header. Removing it changes the caller's
      // list, so reusing that list for another request sends no token.
      method.setHeader("token", nameValuePairs.get(0).getValue());
      nameValuePairs.remove(0);
    }

    boolean isPost = false;
    HttpResponse response;
    boolean flag_error = false;

    // EXCESSOES CONTROLADAS
    try {
      // Any mode other than AUTO_CLOSE_MODE takes the keep-connection branch. Only AUTO_CLOSE_MODE
      // passes the fourth argument.
      if (currentConnectionMode == AUTO_CLOSE_MODE) {
        if (this.disableRetryHandler) {
          response = HttpClientSingleton.getHttpClientInstaceWithoutRetryHandler(TIME_OUT_CONNECTION, TIME_OUT_SOCKET_NORMAL, true, true).execute(method); // MODO AUTO CLOSE
        } else {
          response = HttpClientSingleton.getHttpClientInstace(TIME_OUT_CONNECTION, TIME_OUT_SOCKET_NORMAL, true, true).execute(method);
        }
      } else { // MANTEM A CONNEXAO
        if (this.disableRetryHandler) {
          response = HttpClientSingleton.getHttpClientInstaceWithoutRetryHandler(TIME_OUT_CONNECTION, TIME_OUT_SOCKET_NORMAL, true).execute(method);
        } else {
          response = HttpClientSingleton.getHttpClientInstace(TIME_OUT_CONNECTION, TIME_OUT_SOCKET_NORMAL, true).execute(method);
        }
      }

      // SE E' APENAS POST E NAO PRECISA LER NADA DA SAIDA
      if (onlypost) {
        // Returns before the body and status are read, so LAST_RESULT_STATUS_CODE keeps its
        // previous value.
        return 1;
      }

      HttpEntity entity = response.getEntity();
      result = EntityUtils.toString(entity);
      // Any status, 404 or 500 included, ends as 1 once a body is read. Callers must check
      // LAST_RESULT_STATUS_CODE themselves.
      LAST_RESULT_STATUS_CODE = response.getStatusLine().getStatusCode();

      if (result != null) {
        isPost = true;
      }

    } catch (SocketException s) { // Socket Timeout
      // Every catch records the text in exception_message and yields -1. The specific catches must
      // stay ahead of Exception or the code will not compile.
      exception_message = s.toString();
      flag_error = true;
    } catch (ConnectTimeoutException c) { // Connection Timeout
      exception_message = c.toString();
      flag_error = true;
    } catch (ObjectStreamException o) { // DISCONNECT ?
      exception_message = o.toString();
      flag_error = true;
    } catch (NoHttpResponseException no) { // NO RESPONSE
      exception_message = no.toString();
      flag_error = true;
    } catch (Exception e) { // UNKNOWN
      exception_message = e.toString();
      flag_error = true;
    }

    // With no exception and body "[{\"a\":1}]", readResult gives true and this returns 1. A null
    // body returns -1 even without an exception.
    return (flag_error) ? -1 : ((isPost && readResult(result)) ? 1 : -1);
  }

  /**
   * Get HTTP connection
   * 
   * @param connect_path
   *            Where you wanna to send the info.
   * @param nameValuePairs
   *            Array name value pair. Configuration of the pair of parameters.
   * @param onlypost
   *            You only wanna post and not get the results
   * @return 1 on success, -1 on failure
   */
  public int sendGet(String connect_path, ArrayList<BasicNameValuePair> nameValuePairs, boolean onlypost) {
    String result = null;
    String get_string = connect_path;
    HttpGet method = new HttpGet();

    // ADICIONA O TOKEN SE NECESSARIO
    if (nameValuePairs != null && nameValuePairs.size() > 0 && nameValuePairs.get(0).getName().contentEquals("token")) {
      // Taken out before the query string is built, so the token goes only in the header.
      method.setHeader("token", nameValuePairs.get(0).getValue());
      nameValuePairs.remove(0);
    }

    // Pairs a=1 and b=2 build "path?a=1&b=2". The cont check leaves out the "&" after the last
    // pair. Names and values are URL-encoded as UTF-8, as in the POST body.
    if (nameValuePairs != null && nameValuePairs.size() > 0) {
      get_string += "?";
      int cont = 0;
      for (BasicNameValuePair param : nameValuePairs) {
        get_string += URLEncodedUtils.format(Collections.singletonList(param), "UTF-8");
        cont++;
        if (cont <= nameValuePairs.size() - 1) {
          get_string += "&";
        }
      }
    }

    method.setURI(URI.create(get_string));

    // Specify the status accepted for getting the information
    method.setHeader("Accept",
        "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,"
            + "text/plain;q=0.8,image/png,*/*;q=0.5,application/json");

    boolean isPost = false;
    HttpResponse response;
    boolean flag_error = false;

    // EXCESSOES CONTROLADAS
    try {
      if (currentConnectionMode == AUTO_CLOSE_MODE) {
        if (this.disableRetryHandler) {
          response = HttpClientSingleton.getHttpClientInstaceWithoutRetryHandler(TIME_OUT_CONNECTION, TIME_OUT_SOCKET_NORMAL, true, true).execute(method); // MODO AUTO CLOSE
        } else {
          response = HttpClientSingleton.getHttpClientInstace(TIME_OUT_CONNECTION, TIME_OUT_SOCKET_NORMAL, true, true).execute(method);
        }
      } else { // MANTEM A CONNEXAO ABERTA
        if (this.disableRetryHandler) {
          response = HttpClientSingleton.getHttpClientInstaceWithoutRetryHandler(TIME_OUT_CONNECTION, TIME_OUT_SOCKET_NORMAL, true).execute(method);
        } else {
          response = HttpClientSingleton.getHttpClientInstace(TIME_OUT_CONNECTION, TIME_OUT_SOCKET_NORMAL, true).execute(method);
        }
      }

      // SE E' APENAS POST E NAO PRECISA LER NADA DA SAIDA
      if (onlypost) {
        return 1;
      }

      HttpEntity entity = response.getEntity();
      result = EntityUtils.toString(entity);
      LAST_RESULT_STATUS_CODE = response.getStatusLine().getStatusCode();

      if (result != null) {
        isPost = true;
      }

    } catch (SocketException s) { // Socket Timeout
      exception_message = s.toString();
      flag_error = true;
    } catch (ConnectTimeoutException c) { // Connection Timeout
      exception_message = c.toString();
      flag_error = true;
    } catch (ObjectStreamException o) { // DISCONNECT ?
      exception_message = o.toString();
      flag_error = true;
    } catch (NoHttpResponseException no) { // NO RESPONSE
      exception_message = no.toString();
      flag_error = true;
    } catch (Exception e) { // UNKNOWN
      exception_message = e.toString();
      flag_error = true;
    }

    return (flag_error) ? -1 : ((isPost && readResult(result)) ? 1 : -1);
  }

  // SETA O MODO DE LEITURA ENTRE ESTES DOIS EXISTENTES
  public void setJsonReadMode(int readmode) {
    MODO_LEITURA = readmode;
  }

  /*
   * Read result of the connection. The raw text is kept so the user of the
   * class can see it.
   */
  private boolean readResult(String entity) {
    StringBuilder sb = new StringBuilder();

    // Parsing is per line, so a JSON value spread over several lines fails and survives only in
    // the raw text. Lines of 0 or 1 character, such as "[", are skipped.
    String[] line = entity.split("\n");
    json_result_buffer.clear();

    // metodo de ler onde cada linha do texto forma um objeto
    if (MODO_LEITURA == MODO_LEITURA_JSON_OBJECT_LINES) {
      for (String l : line) {
        sb.append(l);
        sb.append("\n"); // Nova linha ...
        if (l.length() > 1) {
          try {
            JSONObject j = new JSONObject(l);
            // Lines that are not a JSON object are dropped silently but stay in result_string.
            json_result_buffer.add(j);
          } catch (JSONException e) {
          }
        }
        // The builder is reassigned after each line, so at the end it holds the whole body with a
        // newline after every line. If MODO_LEITURA holds any other value, neither loop runs and
        // result_string keeps the previous request's text.
        result_string = sb;
      }
    }

    // metodo de ler um arrayJSON
    if (MODO_LEITURA == MODO_LEITURA_JSON_ARRAY) {
      for (String l : line) {
        sb.append(l);
        sb.append("\n"); // Nova linha ...

        // JSON READ
        if (l.length() > 1) {
          try {
            // An array line yields each of its elements. If an element is not an object, the ones
            // before it stay added and the fallback below fails. A line holding one object falls
            // through to the fallback.
            JSONArray jarray = new JSONArray(l); // formato [{},{},...]
            for (int i = 0; i < jarray.length(); i++) {
              JSONObject j = jarray.getJSONObject(i);
              json_result_buffer.add(j);
            }
          } catch (JSONException e) {
            // cria caso a saida for apenas 1 resultado
            try {
              JSONObject j = new JSONObject(l);
              json_result_buffer.add(j);
            } catch (JSONException e1) {
            }
          }
        }
        result_string = sb;
      }
    }

    // Always true, so a request succeeds whenever a non-null body arrives, even if nothing parsed.
    return true;
  }

  /*
   * ########## Leitura do InputStream. Tentativa ... ###
   */

  /*
   * Read result of the connection from a stream, one JSON object per line.
   * The raw text is kept so the user of the class can see it.
   */
  @SuppressWarnings("unused")
  private boolean readResult(InputStream is) {

    try {
      BufferedReader reader = new BufferedReader(new BufferedReader(
          new InputStreamReader(is, "UTF-8")), 32768);
      String line = null;
      StringBuilder sb = new StringBuilder();
      json_result_buffer.clear();

      while ((line = reader.readLine()) != null) {

        sb.append(line);
        sb.append("\n"); // Nova linha ...

        // JSON READ
        if (line.length() > 1) {
          try {
            JSONObject j = new JSONObject(line);
            json_result_buffer.add(j);
          } catch (JSONException e) {
          }
        }

        result_string = sb;
      }

    } catch (Exception e) {
      return false;
    }

    return true;
  }

  /**
   * Call this to force close the HTTP client. Suggested to call this in the
   * onDestroy method of your Activity.
   */
  public void closeConnection() {
    HttpClientSingleton.safeClose(HttpClientSingleton.getHttpClientInstace());
  }
}
