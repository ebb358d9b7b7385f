/*
 * Drives the two map activities under Robolectric. Each loads its page into the webMapa WebView
 * with the token and last known position, shows a bundled error page and later retries, and
 * reports the user's moves to the server. Location fixes go through the shadow LocationManager,
 * and the main looper is idled after each step so posted work runs. The url sent for a move is
 * read by reflection and polled, since it is set off the main thread. Screens are destroyed at the
 * end, and the tests check that their location listeners are gone.
 */
package com.garrivik.cidadeonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

	private static final String API = "https://www.cidadeapp.example/api/";
	private ActivityController<? extends Activity> controller;
	private LocationManager locationManager;
	private WebView web;

	/**
	 * A remembered token, so every map url carries token=tk.
	 */
	@Before
	public void saveToken() {
		AutToken.setContext(RuntimeEnvironment.getApplication());
		AutToken.setToken("tk", true);
		locationManager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
	}

	@After
	public void destroyScreen() {
		// Skipped when the test already destroyed the screen itself.
		if (controller != null && !controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	private void open(Class<? extends Activity> screen) {
		// setup runs create, start and resume; idling afterwards lets posted work, such as the map
		// load, run before the WebView is read.
		controller = Robolectric.buildActivity(screen).setup();
		idle();
		web = controller.get().findViewById(R.id.webMapa);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Location fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		return location;
	}

	private void move(Location location) {
		shadowOf(locationManager).simulateLocation(location);
		idle();
	}

	private Object sentLocation() throws Exception {
		// Reads the private field by name, so both activities must keep a field called
		// atualizarLocalizacao; it stays null until a move is sent.
		Field field = controller.get().getClass().getDeclaredField("atualizarLocalizacao");
		field.setAccessible(true);
		return field.get(controller.get());
	}

	/** A move over 30 m is sent, reading the token off the main thread. */
	private void assertMovesAreSent(String latitudeAndLongitude) throws Exception {
		final List<Thread> tokenReaders = Collections.synchronizedList(new ArrayList<Thread>());
		// Wrapping the context records the thread of every getSharedPreferences call, which is how
		// AutToken reads the token.
		AutToken.setContext(new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public SharedPreferences getSharedPreferences(String name, int mode) {
				tokenReaders.add(Thread.currentThread());
				return super.getSharedPreferences(name, mode);
			}
		});
		// -22.91 is about 1.1 km from a fix at -22.9, far past 30 m.
		move(fix(-22.91, -43.2));
		// Polls up to 100 times with 50 ms sleeps, about 5 s in all, because the send happens on
		// another thread.
		for (int i = 0; i < 100 && sentLocation() == null; i++) {
			Thread.sleep(50);
		}
		assertEquals(API + "atualizarLocalizacaoUsuario.php?token=tk&" + latitudeAndLongitude,
				sentLocation().toString());
		assertFalse(tokenReaders.isEmpty());
		// The token must have been read at least once, and never on the main thread.
		assertFalse(tokenReaders.contains(Looper.getMainLooper().getThread()));
	}

	private void assertErrorPageThenRetry(String mapUrl) {
		// The client must load the bundled error page at once and reload the map url only after 20
		// s: still the error page at 19 s, and the map url one second later.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "sem rede", mapUrl);
		assertEquals("file:///android_asset/error.html", shadowOf(web).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
		assertEquals("file:///android_asset/error.html", shadowOf(web).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(mapUrl, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void floodMapLoadsWithTokenAndPositionThenSendsMoves() throws Exception {
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(-22.9, -43.2));
		open(AlagamentosActivity.class);
		assertEquals(API + "mapa-do-clima.php?token=tk&latitude=-22.9&longitude=-43.2",
				shadowOf(web).getLastLoadedUrl());

		// The first move repeats the start position and the second is about 11 m north (0.0001
		// degree), both under 30 m, so nothing is sent yet.
		move(fix(-22.9, -43.2));
		move(fix(-22.9001, -43.2));
		assertNull(sentLocation());
		assertMovesAreSent("latitude=-22.91&longitude=-43.2");

		controller.pause().stop().destroy();
		// Destroying the screen must unregister its location listener.
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void floodMapShowsProgressAndComesBackAfterAnError() {
		open(AlagamentosActivity.class);
		// With no last known location the url carries 0.0 for both coordinates.
		String mapUrl = API + "mapa-do-clima.php?token=tk&latitude=0.0&longitude=0.0";
		assertEquals(mapUrl, shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		View progress = controller.get().findViewById(R.id.progressBar1);
		// Calls the WebViewClient directly: the progress bar is visible while a page loads and
		// invisible once it finishes.
		client.onPageStarted(web, mapUrl, null);
		assertEquals(View.VISIBLE, progress.getVisibility());
		client.onPageFinished(web, mapUrl);
		assertEquals(View.INVISIBLE, progress.getVisibility());
		assertErrorPageThenRetry(mapUrl);
	}

	@Test
	public void floodMapLoadsWithLocationOff() {
		// With both providers off the screen shows a toast, still loads the map at 0.0, 0.0 and
		// registers no listener.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		open(AlagamentosActivity.class);
		assertEquals("Ative seu GPS ou Wifi", ShadowToast.getTextOfLatestToast());
		assertEquals(API + "mapa-do-clima.php?token=tk&latitude=0.0&longitude=0.0",
				shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void ferryMapLoadsWithTokenAndPositionAndRetriesAfterAnError() throws Exception {
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(-22.9, -43.1));
		open(BarcasActivity.class);
		String mapUrl = API + "mapa-barcas.php?token=tk&latitude=-22.9&longitude=-43.1";
		assertEquals(mapUrl, shadowOf(web).getLastLoadedUrl());
		assertErrorPageThenRetry(mapUrl);
		// The move sent afterwards, to -22.91, -43.2, lies about 10 km from the -22.9, -43.1
		// start.
		move(fix(-22.9, -43.1));
		assertMovesAreSent("latitude=-22.91&longitude=-43.2");
		controller.pause().stop().destroy();
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void mapsComeBackOnResumeWhenTheRetryCameWhilePaused() {
		// Same check on both screens: a retry that falls due while paused leaves the error page,
		// and resume reloads the map url at once.
		for (Class<? extends Activity> screen : List.of(AlagamentosActivity.class, BarcasActivity.class)) {
			open(screen);
			String mapUrl = shadowOf(web).getLastLoadedUrl();
			shadowOf(web).getWebViewClient().onReceivedError(web, -2, "sem rede", mapUrl);
			controller.pause();
			// 20 s covers the whole retry delay measured in assertErrorPageThenRetry.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
			assertEquals("file:///android_asset/error.html", shadowOf(web).getLastLoadedUrl());
			controller.resume();
			assertEquals(mapUrl, shadowOf(web).getLastLoadedUrl());
			controller.pause().stop().destroy();
		}
	}
}
