/*
 * Formats and parses one fixed local date through mDate's database (year-month-day), Brazilian
 * (day/month/year) and English (month/day/year) string forms. It also checks that the Brazilian
 * forms switch to month first when mDate.locale is English.
 */
package com.garrivik.serverlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Test;

public class MDateTest {

	/**
	 * Calendar months count from 0, hence Calendar.MARCH; the date is in the default time zone, as
	 * are the strings compared with it.
	 */
	private final Date date = new GregorianCalendar(2024, Calendar.MARCH, 5, 8, 7, 9).getTime();

	@After
	public void clearLocale() {
		// locale is static, so clearing it keeps one test's setting from reaching the next.
		mDate.locale = null;
	}

	@Test
	public void formatsAndParsesBdBrAndEn() {
		mDate.locale = "português";
		assertEquals("2024-03-05 08:07:09", mDate.toBdString(date));
		assertEquals("2024-03-05", mDate.toBdNoTimeString(date));
		assertEquals("05/03/2024 08:07:09", mDate.toBrTimeString(date));
		assertEquals("03/05/2024 08:07:09", mDate.toEnTimeString(date));
		assertEquals(date, mDate.toBdDate("2024-03-05 08:07:09").getTime());
		assertEquals(date, mDate.toBrDateTime("05/03/2024 08:07:09").getTime());
		assertEquals("08:07:09", mDate.parseBdJustTimeString("2024-03-05 08:07:09"));
		assertEquals("05/03/2024", mDate.parseBdBrNoTimeString("2024-03-05 08:07:09"));
		assertEquals("03/05/2024", mDate.parseBdEnString("2024-03-05 08:07:09"));
		assertEquals("2024-03-05", mDate.parseBrBdNoTimeString("05/03/2024"));
		assertEquals("2024-03-05", mDate.parseEnBdNoTimeString("03/05/2024"));
	}

	@Test
	public void brFormatsFollowLocaleAndBadInputGivesNull() {
		mDate.locale = "English";
		assertEquals("03/05/2024", mDate.toBrString(date));
		assertEquals("03/05/2024 08:07:09", mDate.parseBdBrTimeString("2024-03-05 08:07:09"));
		// Text that is not a date, a Brazilian string handed to a database-format parser, and a
		// null date all give null instead of throwing.
		assertNull(mDate.toBrDate("ontem"));
		assertNull(mDate.parseBdBrString("05/03/2024"));
		assertNull(mDate.toBdStringTimezone(null));
	}
}
