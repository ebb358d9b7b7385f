/*
 * Tests UrbameApp, the Application that Robolectric creates for each test, so its start-up has
 * already run. It covers ACRA crash reporting and its mail sender, and the SQLite cache behind
 * BaseProvider. It also covers the JSON helpers that answer defaults, the colouring of alert
 * titles and the pin drawables. Cache checks write through the app's content resolver and read
 * back through UrbameApp's static helpers.
 */
package com.garrivik.cidadeonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UrbameAppTest {

	private UrbameApp app() {
		return (UrbameApp) RuntimeEnvironment.getApplication();
	}

	@Test
	public void startSetsUpCrashReportingAndAppFolder() {
		assertNotNull(app());
		// The crash dialog text must come from app_crash_message, and start-up must make an urbame
		// folder on external storage.
		assertEquals(R.string.app_crash_message, ACRA.getConfig().resDialogText());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "urbame").isDirectory());
	}

	@Test
	public void handledCrashIsMailedWithUserNameAndTrace() throws Exception {
		// The user name saved under nome_usuario goes into the mail subject.
		app().getSharedPreferences("preference", 0).edit().putString("nome_usuario", "Ana").commit();
		// Reports without crashing; the mail intent is started later, so the test polls for it up
		// to 200 times with 50 ms sleeps.
		ErrorReporter.getInstance().handleSilentException(new IllegalStateException("falha-teste"));
		Intent it = null;
		for (int i = 0; i < 200 && it == null; i++) {
			Thread.sleep(50);
			it = shadowOf(app()).getNextStartedActivity();
		}
		// The sender starts an ACTION_SEND_MULTIPLE intent whose text holds the trace, including
		// the exception message.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, it.getAction());
		assertEquals("Suporte Urbame p/ Ana", it.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(it.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("falha-teste"));
	}

	@Test
	public void crashMailPrefersGmailAndNamesNobodyWhenNoUserIsSaved() throws Exception {
		ResolveInfo gmail = new ResolveInfo();
		gmail.activityInfo = new ActivityInfo();
		gmail.activityInfo.packageName = "com.google.android.gm";
		gmail.activityInfo.name = "com.google.android.gm.ComposeActivityGmail";
		// Registers a mail app that handles text/html ACTION_SEND_MULTIPLE, so the sender's lookup
		// finds it.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/html"), gmail);
		CrashReportData report = new CrashReportData();
		report.put(ReportField.STACK_TRACE, "trace");
		// CustomSender is an inner class and is built on the app instance; calling send directly
		// skips ACRA.
		app().new CustomSender().send(report);
		Intent it = shadowOf(app()).getNextStartedActivity();
		// Without a saved user the subject ends with nenhum, and the intent is aimed at the
		// registered compose activity.
		assertEquals("Suporte Urbame p/ nenhum", it.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(gmail.activityInfo.name, it.getComponent().getClassName());
	}

	@Test
	public void crashMailWithoutMailAppIsOnlyLogged() throws Exception {
		// checkActivities makes startActivity fail when nothing handles the intent; the sender
		// must then log under tag EXPO and start nothing.
		shadowOf(app()).checkActivities(true);
		app().new CustomSender().send(new CrashReportData());
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertFalse(ShadowLog.getLogsForTag("EXPO").isEmpty());
	}

	@Test
	public void cacheStoresPromotionsAndCheckinsOncePerId() throws Exception {
		JSONObject promocao = new JSONObject("{\"idPromocao\":7,\"titulo\":\"pizza\"}");
		// readForPromocao answers true only when it stores a new row: the repeat of id 7 and an
		// object without idPromocao both give false.
		assertTrue(UrbameApp.readForPromocao(app(), promocao));
		assertFalse(UrbameApp.readForPromocao(app(), promocao));
		assertFalse(UrbameApp.readForPromocao(app(), new JSONObject("{\"titulo\":\"sem id\"}")));
		// Check-ins are keyed by idLoja.
		assertTrue(UrbameApp.readForCheckin(app(), new JSONObject("{\"idLoja\":3}")));
		// getTabelaAsJson parses each stored json_raw back into a JSONObject.
		assertEquals("pizza",
				UrbameApp.getTabelaAsJson(BaseProvider.CONTENT_URI_PROMOCAO, app()).get(0).getString("titulo"));
		assertEquals(1, UrbameApp.getTabelaAsJson(BaseProvider.CONTENT_URI_CHECKIN, app()).size());
	}

	@Test
	public void cacheOrdersFlagsAndEmpties() throws Exception {
		// Rows are inserted out of data order, with flags N and S.
		String[][] rows = { { "1", "2024-01-01 10:00:00", "N" }, { "2", "2024-03-01 10:00:00", "S" },
				{ "3", "2024-02-01 10:00:00", "N" } };
		for (String[] row : rows) {
			ContentValues values = new ContentValues();
			values.put("id", Integer.parseInt(row[0]));
			values.put("json_raw", "{\"idLoja\":" + row[0] + "}");
			values.put("data", row[1]);
			values.put("flag", row[2]);
			// Inserted straight through the provider, bypassing readForCheckin.
			app().getContentResolver().insert(BaseProvider.CONTENT_URI_CHECKIN, values);
		}
		// Rows come back with the latest data first: ids 2, 3, 1.
		assertEquals("[{\"idLoja\":2}, {\"idLoja\":3}, {\"idLoja\":1}]",
				UrbameApp.getTabelaAsJson(BaseProvider.CONTENT_URI_CHECKIN, app()).toString());
		// Only the two rows flagged N count as not flagged.
		assertEquals(2, UrbameApp.getTabelaAsJsonFlagFalso(BaseProvider.CONTENT_URI_CHECKIN, app()).size());
		// updateFlag sets the flag on all three rows and returns that count; limpaCache then
		// deletes them and returns the count too.
		assertEquals(3, UrbameApp.updateFlag(BaseProvider.CONTENT_URI_CHECKIN, app(), "S"));
		assertTrue(UrbameApp.getTabelaAsJsonFlagFalso(BaseProvider.CONTENT_URI_CHECKIN, app()).isEmpty());
		assertEquals(3, UrbameApp.limpaCache(BaseProvider.CONTENT_URI_CHECKIN, app()));
		// An empty table gives null rather than an empty list, from both readers.
		assertNull(UrbameApp.getTabelaAsJson(BaseProvider.CONTENT_URI_CHECKIN, app()));
		assertNull(UrbameApp.getTabelaAsJsonFlagFalso(BaseProvider.CONTENT_URI_CHECKIN, app()));
	}

	@Test
	public void jsonReadersGiveValueOrDefault() throws Exception {
		// Each getter returns the value under the key, or null, 0 or an empty string when the key
		// is absent.
		JSONObject json = new JSONObject("{\"o\":{\"a\":1},\"l\":[1,2],\"d\":2.5,\"i\":4,\"s\":\"x\"}");
		assertEquals(1, UrbameApp.getJsonObject(json, "o").getInt("a"));
		assertEquals(2, UrbameApp.getJsonArray(json, "l").length());
		assertEquals(2.5, UrbameApp.getJsonDouble(json, "d"), 0);
		assertEquals(4, UrbameApp.getJsonInt(json, "i"));
		assertEquals("x", UrbameApp.getJsonString(json, "s"));
		assertNull(UrbameApp.getJsonObject(json, "?"));
		assertNull(UrbameApp.getJsonArray(json, "?"));
		assertEquals(0, UrbameApp.getJsonDouble(json, "?"), 0);
		assertEquals(0, UrbameApp.getJsonInt(json, "?"));
		assertEquals("", UrbameApp.getJsonString(json, "?"));
	}

	/**
	 * Shows the dialog with a plain TextView as its custom title, so the layout under the decor
	 * view exists before it is recoloured.
	 */
	private AlertDialog dialogWithCustomTitle(AlertDialog.Builder builder) {
		AlertDialog dialog = builder.setCustomTitle(new TextView(builder.getContext())).setMessage("m")
				.create();
		dialog.show();
		return dialog;
	}

	/**
	 * Walks the decor view's first child, then the child at contentIndex and two first children,
	 * and reads the background colour of the fourth child; the path differs by theme, so 0 is used
	 * for the default theme and 1 for Holo Light.
	 */
	private int titleDividerColour(AlertDialog dialog, int contentIndex) {
		ViewGroup view = (ViewGroup) ((ViewGroup) dialog.getWindow().getDecorView()).getChildAt(0);
		view = (ViewGroup) ((ViewGroup) ((ViewGroup) view.getChildAt(contentIndex)).getChildAt(0)).getChildAt(0);
		return ((ColorDrawable) view.getChildAt(3).getBackground()).getColor();
	}

	@Test
	public void alertTitlesTakeTheNavigationColour() {
		// Both correction helpers must paint that view with mapa_fundo_navegacao.
		int colour = app().getResources().getColor(R.color.mapa_fundo_navegacao);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AlertDialog dialog = dialogWithCustomTitle(new AlertDialog.Builder(activity));
		UrbameApp.corrigirTituloAlerta(app(), dialog);
		assertEquals(colour, titleDividerColour(dialog, 0));
		dialog = dialogWithCustomTitle(new AlertDialog.Builder(activity, android.R.style.Theme_Holo_Light));
		UrbameApp.corrigirTituloAlertaOcorrencia(app(), dialog);
		assertEquals(colour, titleDividerColour(dialog, 1));
	}

	@Test
	public void everyPinIsADrawable() {
		// Every id in IMGPIN must be a drawable with a positive intrinsic width.
		for (Integer id : UrbameApp.IMGPIN) {
			assertEquals("drawable", app().getResources().getResourceTypeName(id));
			assertTrue(app().getResources().getDrawable(id).getIntrinsicWidth() > 0);
		}
	}
}
