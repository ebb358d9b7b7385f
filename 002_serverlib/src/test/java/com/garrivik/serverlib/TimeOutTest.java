/*
 * Checks TimeOut on Robolectric's clock with a 60000 ms interval: no time-out 1 ms early, a
 * time-out at the full interval, none on the very next run, and none 30000 ms after a reset even
 * though 60000 ms have passed since the last time-out.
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

	@Test
	public void timesOutOncePerFullIntervalUntilReset() {
		ShadowSystemClock.advanceBy(Duration.ofMillis((1L << 30) + 64)); // about 12 days of uptime
		TimeOut timer = new TimeOut(60000);
		ShadowSystemClock.advanceBy(Duration.ofMillis(59999));
		timer.run();
		assertFalse(timer.isTimeOut());
		ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		timer.run();
		assertTrue(timer.isTimeOut());
		// This assertion expects getTime to read 1000 after the first full interval.
		assertEquals(1000, timer.getTime(), 0);
		timer.run();
		assertFalse(timer.isTimeOut());
		ShadowSystemClock.advanceBy(Duration.ofMillis(30000));
		timer.reset();
		assertEquals(0, timer.getTime(), 0);
		ShadowSystemClock.advanceBy(Duration.ofMillis(30000));
		timer.run();
		assertFalse(timer.isTimeOut());
	}
}
