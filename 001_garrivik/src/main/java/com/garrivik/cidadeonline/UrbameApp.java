/*
 * Application subclass that holds the app's shared constants and static helpers, and sets up crash
 * reporting at startup. onCreate starts ACRA and installs CustomSender, so each crash report
 * becomes an email intent, then creates a folder on external storage. The getJson helpers read
 * fields from server JSON and return null, 0 or "" instead of throwing. The table helpers work
 * through the ContentResolver on BaseProvider URIs: readForPromocao and readForCheckin store raw
 * JSON rows with flag "N", the getTabela methods parse them back, updateFlag rewrites the flag on
 * the table and limpaCache deletes rows.
 */
package com.garrivik.cidadeonline;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.ViewGroup;

import com.garrivik.serverlib.mDate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ACRA reads these settings in ACRA.init during onCreate: they pick which report fields are
 * collected and make the user see only a toast with the app_crash_message text.
 */
@ReportsCrashes(mailTo = "suporte@trafego-app.example", 
customReportContent = { ReportField.APP_VERSION_NAME, ReportField.APP_VERSION_CODE, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA, ReportField.STACK_TRACE, ReportField.LOGCAT },
mode = ReportingInteractionMode.TOAST,
resToastText = R.string.app_crash_message,
formKey = "")
public class UrbameApp extends Application {

	// Constantes para acesso a API
	public static final String API_ROOT = "http://www.trafego-app.example/api/";
	// Each endpoint is API_ROOT plus a script name, so changing API_ROOT moves every endpoint at
	// once.
	public static final String API_DADOS_TRANSITO = API_ROOT + "dadosTransito.php";
	public static final String API_DADOS_BLOCOS_CARNAVAL = API_ROOT + "dadosBlocosCarnaval.php";
	public static final String API_DADOS_USUARIO = API_ROOT + "dadosUsuario.php";
	public static final String API_ENVIA_OCORRENCIA = API_ROOT + "postarOcorrencia.php";
	public static final String API_ENVIA_CHECKIN = API_ROOT + "postarCheckIn.php";
	public static final String API_ATUALIZAR_POSICAO = API_ROOT + "atualizarLocalizacaoUsuario.php";
	public static final String API_BARRA_NOTIFICACAO = API_ROOT + "dadosBarraNotificacao.php";
	public static final String API_DADOS_RESTAURANTES = API_ROOT + "dadosRestaurantes.php";
	public static final String API_DADOS_ROTA = API_ROOT + "dadosRota.php";

	// Endereco para URL de fotos
	public static final String PHOTOS_URL = "http://www.trafego-app.example/fotos/";

	// Pin type codes, where each value is also the index of its drawable in IMGPIN; for example
	// PIN_OBRA_PISTA = 8 selects R.drawable.obra.
	public static final int PIN_ACIDENTE = 0;
	public static final int PIN_ENGARRAFAMENTO = 1;
	public static final int PIN_TRANSITO_LENTO = 2;
	public static final int PIN_TRANSITO_INTENSO = 3;
	public static final int PIN_TRANSITO_BOM = 4;
	public static final int PIN_CARRO_ENGUICADO = 5;
	public static final int PIN_ONIBUS_ENGUICAO = 6;
	public static final int PIN_CAMINHAO_ENGUICAO = 7;
	public static final int PIN_OBRA_PISTA = 8;
	public static final int PIN_PISTA_INTERDITADA = 9;
	public static final int PIN_LOJA = 10;
	public static final int PIN_ALERTA = 11;
	public static final int PIN_CAMERA = 12;

	// Tag para registro de logs
	public static final String TAG = "Urbame";
	// Name of the directory that onCreate creates under external storage.
	private static final String FOLDER = "urbame";
	// SharedPreferences file from which CustomSender reads the user name.
	private static final String PREFS_NAME = "preference";

	// Mapa de pins que podem ser setados
	public static final Integer[] IMGPIN = { R.drawable.ambulancia, // 0
			R.drawable.carro2, // 1
			R.drawable.tartaruga256, // 2
			R.drawable.carroparado, // 3
			R.drawable.formula1, // 4
			R.drawable.pneu, // 5
			R.drawable.onibus, // 6
			R.drawable.pneu, // 7
			R.drawable.obra, // 8
			R.drawable.interditada, // 9
			R.drawable.empresa256, // 10
			R.drawable.alerta, // 11
			R.drawable.camera, // 12
			R.drawable.doces, // 13
			R.drawable.lanches, // 14
			R.drawable.fastfood, // 15
			R.drawable.quilo, // 16
			R.drawable.buffet, // 17
			R.drawable.cafeteria, // 18
			R.drawable.chocolate, // 19
			R.drawable.crepe, // 20
			R.drawable.cupcake, // 21
			R.drawable.frozenyogourt, // 22
			R.drawable.galeto, // 23
			R.drawable.pao, // 24
			R.drawable.vegetariano, // 25
			R.drawable.saladadefrutas, // 26
			R.drawable.sanduiche, // 27
			R.drawable.sorvete, // 28
			R.drawable.suco, // 29
			R.drawable.temaki, // 30
			R.drawable.yakissoba, // 31
			R.drawable.bar, // 32
			R.drawable.boteco, // 33
			R.drawable.pub, // 34
			R.drawable.vinho, // 35
			R.drawable.alemao, // 36
			R.drawable.arabe, // 37
			R.drawable.asiatico, // 38
			R.drawable.austriaco, // 39
			R.drawable.brasileiro, // 40
			R.drawable.mineiro, // 41
			R.drawable.nordestino, // 42
			R.drawable.tipica, // 43
			R.drawable.caseira, // 44
			R.drawable.churrascaria, // 45 
			R.drawable.chines, // 46
			R.drawable.cozinharapida, // 47
			R.drawable.espanhol, // 48 
			R.drawable.mediterraneo, // 49
			R.drawable.frances, // 50			
			R.drawable.italiano, // 51
			R.drawable.japones, // 52
			R.drawable.mexicano, // 53
			R.drawable.peixe, // 54
			R.drawable.pizzaria, // 55
			R.drawable.polones, // 56
			R.drawable.portugues, // 57
			R.drawable.suico, // 58
			R.drawable.musicaaovivo, // 59
			R.drawable.pesujo, // 60
			R.drawable.bomebarato, // 61
			R.drawable.tematico, // 62
			R.drawable.mongolia,  // 63
			R.drawable.ic_carnaval // 64
	};

	// ACRA is set up first, before super.onCreate, so its handler is in place before the rest of
	// startup runs.
	@Override
	public void onCreate() {

		ACRA.init(this);
		ACRA.getConfig().setResDialogText(R.string.app_crash_message);
		// After this, every report ACRA produces is passed to CustomSender.send.
		CustomSender mSender = new CustomSender();
		ErrorReporter.getInstance().setReportSender(mSender);

		super.onCreate();
		// mkdir returns false when the folder already exists or can't be made; the result is
		// ignored, so startup goes on either way.
		File mFolder = new File(
				Environment.getExternalStorageDirectory(), FOLDER);
		mFolder.mkdir();
	}

	/**
	 * Recebe um JSONObject e o nome de algum item valido desse Objeto e devolve
	 * o seu conteudo.
	 * 
	 * @param json
	 *            JSONObject
	 * @param key
	 *            Chave para procura
	 * @return Conteudo correspondente a chave
	 */
	public static JSONObject getJsonObject(JSONObject json, String key) {
		// A missing key returns null without throwing. A key whose value isn't an object throws
		// JSONException, which is printed and also gives null.
		try {
			if (json.has(key))
				return json.getJSONObject(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	// Same pattern as getJsonObject for arrays: a missing key or a non-array value gives null.
	public static JSONArray getJsonArray(JSONObject json, String key) {
		try {
			if (json.has(key))
				return json.getJSONArray(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	// Returns 0 both for a missing key and for a value that can't be read as a number. Callers
	// can't tell those cases from a real 0; for example {"lat":"abc"} gives 0.
	public static double getJsonDouble(JSONObject json, String key) {
		try {
			if (json.has(key))
				return json.getDouble(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return 0;
	}

	// Works like getJsonDouble. org.json getInt truncates a decimal value, so {"n":2.9} gives 2.
	public static int getJsonInt(JSONObject json, String key) {
		try {
			if (json.has(key))
				return json.getInt(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return 0;
	}

	// A missing key gives an empty string rather than null.
	public static String getJsonString(JSONObject json, String key) {
		try {
			if (json.has(key))
				return json.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Recebe um JsonObject correspondente a uma promocao de uma loja e grava no
	 * banco de dados
	 * 
	 * @param context
	 *            Contexto para acesso ao banco
	 * @param obj
	 *            JSONObject representando a promocao
	 * @return FALSO para nao inserido
	 */
	public static boolean readForPromocao(Context context, JSONObject obj) {
		ContentResolver cr = context.getContentResolver();

		int id_table = 0;
		try {
			// A missing or non-integer idPromocao leaves id_table at 0, which the check below
			// treats as invalid.
			id_table = obj.getInt("idPromocao");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Only positive ids are stored. For example, {"idPromocao":7} becomes a row with id 7, the
		// raw JSON text, the current date and flag "N". {"idPromocao":0} or -3 returns false and
		// inserts nothing.
		if (id_table > 0) {
			ContentValues values = new ContentValues();
			values.put("id", id_table);
			values.put("json_raw", obj.toString());
			values.put("data", mDate.nowBdString());
			values.put("flag", "N");
			// Returns true only when the provider hands back a row URI; a null result gives false.
			Uri result = cr.insert(BaseProvider.CONTENT_URI_PROMOCAO, values);
			if (result != null)
				return true;
		}
		return false;
	}

	/**
	 * Recebe um JsonObject correspondente a um checkin e grava no banco de
	 * dados
	 * 
	 * @param context
	 *            Contexto para acesso ao banco
	 * @param obj
	 *            JSONObject representando o checkin
	 * @return FALSO para nao inserido
	 */
	public static boolean readForCheckin(Context context, JSONObject obj) {
		ContentResolver cr = context.getContentResolver();
		int id_table = 0;
		try {
			// Follows the same flow as readForPromocao, but is keyed by idLoja and writes to the
			// checkin table.
			id_table = obj.getInt("idLoja");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (id_table > 0) {
			ContentValues values = new ContentValues();
			values.put("id", id_table);
			values.put("json_raw", obj.toString());
			values.put("data", mDate.nowBdString());
			values.put("flag", "N");
			Uri result = cr.insert(BaseProvider.CONTENT_URI_CHECKIN, values);
			if (result != null)
				return true;
		}
		return false;
	}

	/**
	 * Retorna um ArrayList<JSONObject> com todos os dados armazenados em uma
	 * tabela.
	 * 
	 * @param table_uri
	 *            URI da tabela a ser consultada
	 * @param context
	 *            Contexto do caller
	 * @return ArrayList<JSONObject>
	 */
	public static ArrayList<JSONObject> getTabelaAsJson(Uri table_uri,
			Context context) {
		ContentResolver cr = context.getContentResolver();
		Cursor mCursor = cr.query(table_uri, null,
				"select * from " + cr.getType(table_uri), null,
				"order by data desc");

		// Returns null, not an empty list, when the cursor is null or has no rows, so callers must
		// check for null.
		if (mCursor != null && mCursor.getCount() > 0) {
			ArrayList<JSONObject> mLista = new ArrayList<JSONObject>();
			while (mCursor.moveToNext()) {
				// A row whose json_raw isn't valid JSON is skipped, so the list can be shorter
				// than the row count.
				try {
					JSONObject tmp_obj = new JSONObject(mCursor.getString(mCursor
							.getColumnIndex("json_raw")));
					if (tmp_obj != null)
						mLista.add(tmp_obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The cursor is closed on both the filled and the empty path before returning.
			mCursor.close();
			return mLista;
		} else if (mCursor != null) {
			mCursor.close();
		}
		return null;
	}

	/**
	 * Retorna um ArrayList<JSONObject> com todos os dados armazenados em uma
	 * tabela que tenham flag = n .
	 * 
	 * @param table_uri
	 *            URI da tabela a ser consultada
	 * @param context
	 *            Contexto do caller
	 * @return ArrayList<JSONObject>
	 */
	public static ArrayList<JSONObject> getTabelaAsJsonFlagFalso(Uri table_uri,
			Context context) {
		ContentResolver cr = context.getContentResolver();
		Cursor mCursor = cr.query(table_uri, null,
				"select * from " + cr.getType(table_uri), null,
				"order by data,flag desc");

		// A missing or empty table gives null here too, as in getTabelaAsJson.
		if (mCursor != null && mCursor.getCount() > 0) {
			ArrayList<JSONObject> mLista = new ArrayList<JSONObject>();
			while (mCursor.moveToNext()) {
				try {
					JSONObject tmp_obj = new JSONObject(mCursor.getString(mCursor
							.getColumnIndex("json_raw")));
					// Keeps only rows whose flag contains "N". A table that has rows but no flag
					// containing N therefore yields an empty list rather than null.
					if (tmp_obj != null
							&& mCursor.getString(
									mCursor.getColumnIndex("flag")).contains(
									"N"))
						mLista.add(tmp_obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			mCursor.close();
			return mLista;
		} else if (mCursor != null) {
			mCursor.close();
		}
		return null;
	}

	/**
	 * Atualiza o campo flag de determinada tabela
	 * 
	 * @param table_uri
	 *            URI identificadora da tabela
	 * @param context
	 *            Contexto do caller
	 * @param flag
	 *            Valor a ser setado no campo
	 * @return numero de linhas afetadas
	 */
	public static int updateFlag(Uri table_uri, Context context, String flag) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("flag", flag);

		// No selection is passed, so the update targets the whole table. After updateFlag with a
		// value that has no N, getTabelaAsJsonFlagFalso returns an empty list for that table.
		return cr.update(table_uri, values, null, null);
	}

	/**
	 * Remove o conteudo de uma tabela do banco
	 * 
	 * @param table_uri
	 *            URI identificadora da tabela
	 * @param context
	 *            Contexto caller
	 * @return Numero de linhas afetadas
	 */
	public static int limpaCache(Uri table_uri, Context context) {
		ContentResolver cr = context.getContentResolver();
		// No selection is passed, so the delete covers the whole table URI; the result is the row
		// count the provider reports.
		return cr.delete(table_uri, null, null);
	}

	/**
	 * Altera a cor das alertas
	 */
	public static void corrigirTituloAlerta(Context context, AlertDialog dialog) {

		// Walks a fixed path of children from the decor view down to the layout that holds the
		// title. The casts and getChildAt calls expect that exact dialog layout; a different tree
		// throws ClassCastException or NullPointerException.
		ViewGroup rootView1 = (ViewGroup) ((ViewGroup) dialog.getWindow()
				.getDecorView()).getChildAt(0);
		ViewGroup rootView2 = (ViewGroup) rootView1.getChildAt(0);
		ViewGroup rootView3 = (ViewGroup) rootView2.getChildAt(0);
		ViewGroup rootView4 = (ViewGroup) rootView3.getChildAt(0);

		// Child 3 of that layout gets the map navigation background colour. The log line reports
		// how many children the layout had, which shows when the tree differs.
		rootView4.getChildAt(3).setBackgroundColor(
				context.getResources().getColor(R.color.mapa_fundo_navegacao));
		Log.d("Urbame", "Group " + rootView4.getChildCount());

	}

	/**
	 * Altera a cor da alerta de ocorrencia
	 */
	public static void corrigirTituloAlertaOcorrencia(Context context,
			AlertDialog dialog) {

		ViewGroup rootView1 = (ViewGroup) ((ViewGroup) dialog.getWindow()
				.getDecorView()).getChildAt(0);
		// This is the only step that differs from corrigirTituloAlerta: the second child at this
		// level is followed, to match the occurrence dialog's layout.
		ViewGroup rootView2 = (ViewGroup) rootView1.getChildAt(1);
		ViewGroup rootView3 = (ViewGroup) rootView2.getChildAt(0);
		ViewGroup rootView4 = (ViewGroup) rootView3.getChildAt(0);

		rootView4.getChildAt(3).setBackgroundColor(
				context.getResources().getColor(R.color.mapa_fundo_navegacao));
		Log.d("Urbame", "Group " + rootView4.getChildCount());

	}

	/**
	 * Classe customizada para enviar report de ERRO
	 */
	public class CustomSender implements ReportSender {

		/**
		 * Builds the crash email. The subject and heading use the stored nome_usuario, or "nenhum"
		 * when none is saved, and the body lists the date, device model, version name, version
		 * code and stack trace as HTML.
		 */
		private void enviaEmail(CrashReportData report) {
			// getSharedPreferences, getPackageManager and startActivity are called on the
			// enclosing UrbameApp, which is why CustomSender is an inner class.
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

			String nomeUsuario = settings.getString("nome_usuario", "nenhum");

			final Intent it = new Intent(Intent.ACTION_SEND_MULTIPLE);
			it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			it.setType("text/html");
			it.putExtra(Intent.EXTRA_SUBJECT, "Suporte Urbame p/ "
					+ nomeUsuario);

			StringBuilder sb = new StringBuilder();
			sb.append("<p><b>Suporte Urbame para " + nomeUsuario + "</b></p>");
			sb.append("<p> AJUDE-NOS ENVIANDO ESTES DADOS PARA SUPORTE.</p>");
			sb.append("<p> Data :" + mDate.nowBdString() + "  </p>");
			sb.append("<p> Device :"
					+ report.getProperty(ReportField.PHONE_MODEL) + "  </p>");
			sb.append("<p> App Version Name :"
					+ report.getProperty(ReportField.APP_VERSION_NAME)
					+ "  </p>");
			sb.append("<p> App Version Code :"
					+ report.getProperty(ReportField.APP_VERSION_CODE)
					+ "  </p>");
			sb.append("<p> --------------------------------------</p>");
			sb.append("<p> Trace </p>");
			sb.append("<p>" + report.getProperty(ReportField.STACK_TRACE)
					+ "</p>");

			// Html.fromHtml turns the built markup into styled text, so the p and b tags show as
			// paragraphs and bold text rather than raw tags.
			it.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(sb.toString()));
			it.putExtra(Intent.EXTRA_EMAIL,
					new String[] { "suporte@trafego-app.example" });
			// Necessario pois a activity e iniciada a partir do contexto da aplicacao
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			final PackageManager pm = getPackageManager();
			final List<ResolveInfo> matches = pm.queryIntentActivities(it, 0);
			ResolveInfo best = null;
			// The loop has no break, so the last matching activity wins. A match is an activity
			// whose package ends in ".gm" or whose class name contains "gmail" in any case.
			for (final ResolveInfo info : matches) {
				if (info.activityInfo.packageName.endsWith(".gm")
						|| info.activityInfo.name.toLowerCase().contains("gmail"))
					best = info;
			}

			// With no match the intent stays implicit, and the system chooses which app handles
			// it.
			if (best != null)
				it.setClassName(best.activityInfo.packageName,
						best.activityInfo.name);
			// Pode nao haver aplicativo capaz de tratar o intent de email.
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				// The failure is only logged, so the crash report is lost when no app can send it.
				Log.i("EXPO", e.getMessage());
			}
		}

		/**
		 * ACRA calls send once per report. It hands the report to enviaEmail and never throws
		 * ReportSenderException itself.
		 */
		@Override
		public void send(CrashReportData report) throws ReportSenderException {
			enviaEmail(report);
		}

	}

}
