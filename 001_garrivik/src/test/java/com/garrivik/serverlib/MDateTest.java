/*
 * Checks mDate's static helpers, which format and parse three layouts on one fixed local date:
 * database year-month-day, Brazilian day/month/year and US month/day/year. The static locale field
 * picks the order used by the Br helpers: a Portuguese (Brazil) name gives day first, an English
 * (United States) one month first. The field is static, so it is reset to null after each test.
 */
package com.garrivik.serverlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Test;

public class MDateTest {

	/**
	 * GregorianCalendar months are zero-based, so Calendar.MARCH prints as 03 in every formatted
	 * string.
	 */
	private final Date date = new GregorianCalendar(2024, Calendar.MARCH, 5, 8, 7, 9).getTime();

	@After
	public void clearLocale() {
		mDate.locale = null;
	}

	@Test
	public void formatsAndParsesBdBrAndEn() {
		mDate.locale = "português (Brasil)";
		assertEquals("2024-03-05 08:07:09", mDate.toBdString(date));
		assertEquals("2024-03-05", mDate.toBdNoTimeString(date));
		// Only the start of the timezone form is checked, since the zone suffix depends on the
		// machine.
		assertTrue(mDate.toBdStringTimezone(date).startsWith("2024-03-05 08:07:09"));
		assertEquals("05/03/2024", mDate.toBrString(date));
		assertEquals("05/03/2024 08:07:09", mDate.toBrTimeString(date));
		assertEquals("03/05/2024", mDate.toEnString(date));
		assertEquals("03/05/2024 08:07:09", mDate.toEnTimeString(date));

		// Parsing gives a Calendar for the same instant; toBrDate sets the time to midnight.
		assertEquals(date, mDate.toBdDate("2024-03-05 08:07:09").getTime());
		assertEquals(date, mDate.toBrDateTime("05/03/2024 08:07:09").getTime());
		assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 5).getTime(),
				mDate.toBrDate("05/03/2024").getTime());
		assertEquals("08:07:09", mDate.parseBdJustTimeString("2024-03-05 08:07:09"));
		assertEquals("05/03/2024", mDate.parseBdBrString("2024-03-05 08:07:09"));
		assertEquals("05/03/2024 08:07:09", mDate.parseBdBrTimeString("2024-03-05 08:07:09"));
		assertEquals("05/03/2024", mDate.parseBdBrNoTimeString("2024-03-05 08:07:09"));
		assertEquals("03/05/2024", mDate.parseBdEnString("2024-03-05 08:07:09"));
		assertEquals("2024-03-05", mDate.parseBrBdNoTimeString("05/03/2024"));
		assertEquals("2024-03-05", mDate.parseEnBdNoTimeString("03/05/2024"));
		// The now helpers are checked by pattern and by lying within 5 s of the system clock.
		assertTrue(mDate.nowBdString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(Math.abs(mDate.nowDate().getTime() - System.currentTimeMillis()) < 5000);
	}

	@Test
	public void brFormatsFollowLocale() {
		// With an English locale the Br helpers print month first.
		mDate.locale = "English (United States)";
		assertEquals("03/05/2024", mDate.toBrString(date));
		assertEquals("03/05/2024 08:07:09", mDate.toBrTimeString(date));
		assertEquals("03/05/2024", mDate.parseBdBrString("2024-03-05 08:07:09"));
	}

	@Test
	public void unparsableTextAndNullDatesGiveNull() {
		// Text that does not fit the layout gives null, including a date missing its time for
		// toBrDateTime and one with a trailing character; null dates also give null.
		assertNull(mDate.toBdDate("ontem"));
		assertNull(mDate.toBrDate("ontem"));
		assertNull(mDate.toBrDateTime("05/03/2024"));
		assertNull(mDate.parseBdBrString("05/03/2024"));
		assertNull(mDate.parseBrBdNoTimeString("2024-03-05x"));
		assertNull(mDate.toBdString(null));
		assertNull(mDate.toBrString(null));
	}

	@Test
	public void diffDaysIsInMilliseconds() {
		// diffDays gives the time from now to the calendar in milliseconds, not days: one day
		// ahead gives just under 86,400,000, with 5 s of slack for time spent.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		long diff = mDate.diffDays(tomorrow);
		assertTrue(diff > 86400000 - 5000 && diff <= 86400000);
	}
}
