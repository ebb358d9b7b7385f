/*
 * Runs GpsFinder as a thread against Robolectric's LocationManager shadow, feeding it simulated
 * GPS fixes and recording the what code of every message it posts. Messages reach the handler only
 * when the main looper is idled, so the helpers idle it between steps. The tests cover keeping the
 * more accurate fix in continuous mode, ending after one fix in once mode, the time-out message,
 * and not starting when both providers are off.
 */
package com.garrivik.serverlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class GpsFinderTest {

	private final List<Integer> codes = new ArrayList<Integer>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			codes.add(msg.what);
		}
	};
	private final LocationManager locationManager = (LocationManager) RuntimeEnvironment
			.getApplication().getSystemService(Context.LOCATION_SERVICE);
	private GpsFinder finder;

	/**
	 * Runs after every test so no worker thread or listener outlives it; a thread that never
	 * started is found not alive at once.
	 */
	@After
	public void stop() throws InterruptedException {
		finder.stop_updates();
		awaitEnd();
	}

	/** The worker removes its listeners through the main looper, so that keeps running. */
	private void awaitEnd() throws InterruptedException {
		// Up to 100 rounds of 50 ms joins, so roughly five seconds before the assertion fails; the
		// final idle delivers messages posted just before the thread ended.
		for (int i = 0; i < 100 && finder.isAlive(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			finder.join(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(finder.isAlive());
	}

	private void start(boolean continuous) throws InterruptedException {
		finder = new GpsFinder(RuntimeEnvironment.getApplication(), handler, 1, continuous, 0);
		finder.start();
		// Waits up to about a second for the first message, so each test begins after the worker
		// has posted its first code.
		for (int i = 0; i < 100 && codes.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void fix(double latitude, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setAccuracy(accuracy);
		shadowOf(locationManager).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void continuousSearchKeepsTheMoreAccurateFixUntilStopped() throws Exception {
		start(GpsFinder.GPS_CONTINUOUS);
		fix(-22.9, 5);
		// Accuracy is a radius in metres, so 50 is worse than 5 and the earlier fix at -22.9 must
		// be the one kept.
		fix(-22.8, 50);
		assertEquals(-22.9, finder.getLastLocation().getLatitude(), 0);
		assertEquals(List.of(3, 1), codes.subList(0, 2));
		finder.stop_updates();
		awaitEnd();
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void onceModeEndsAfterTheFirstFix() throws Exception {
		start(GpsFinder.GPS_ONCE);
		fix(-22.9, 5);
		awaitEnd();
		// Only the time-out test sees code 4, so its absence shows the thread ended because of the
		// fix.
		assertFalse(codes.contains(4));
	}

	@Test
	public void noFixByTheTimeOutSendsFour() throws Exception {
		start(GpsFinder.GPS_CONTINUOUS);
		// Two minutes on the shadow clock with no fix lets the search run out without waiting in
		// real time.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
		awaitEnd();
		assertEquals(List.of(3, 4), codes);
	}

	@Test
	public void bothProvidersOffSendsTwoWithoutSearching() throws Exception {
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		start(GpsFinder.GPS_CONTINUOUS);
		assertEquals(List.of(2), codes);
		// Calling start left the thread in state NEW, and code 2 was the only message.
		assertEquals(Thread.State.NEW, finder.getState());
	}
}
