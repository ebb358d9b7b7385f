/*
 * Drives TimeOut with Robolectric's controllable clock. It checks that isTimeOut turns true once a
 * full interval has passed and false again on the next run, that getTime adds up the intervals
 * that have passed, and that reset zeroes getTime and restarts the interval.
 */
package com.garrivik.serverlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class TimeOutTest {

	/**
	 * The clock moves first and the timer runs second, so each check sees one run at the new time;
	 * a tick of 0 only runs the timer again.
	 */
	private static void tick(TimeOut timer, long millis) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
		timer.run();
	}

	@Test
	public void timesOutOncePerFullIntervalUntilReset() {
		ShadowSystemClock.advanceBy(Duration.ofMillis((1L << 30) + 64)); // about 12 days of uptime
		TimeOut timer = new TimeOut(1000);
		tick(timer, 999);
		assertFalse(timer.isTimeOut());
		tick(timer, 1);
		assertTrue(timer.isTimeOut());
		assertEquals(1000, timer.getTime(), 0);
		tick(timer, 0);
		assertFalse(timer.isTimeOut());
		tick(timer, 1000);
		assertTrue(timer.isTimeOut());
		assertEquals(2000, timer.getTime(), 0);

		// 600 ms pass before the reset, yet the next time-out still needs 600 + 400 ms counted
		// from the reset.
		tick(timer, 600);
		timer.reset();
		assertEquals(0, timer.getTime(), 0);
		tick(timer, 600);
		assertFalse(timer.isTimeOut());
		tick(timer, 400);
		assertTrue(timer.isTimeOut());
	}
}
