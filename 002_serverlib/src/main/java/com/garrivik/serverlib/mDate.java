package com.garrivik.serverlib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Features para date time facilitando sempre estar em bd gmt format e o demais
 * em user localtime FACILITATE: - java date - bd gmmt with time zone - bd gmmt
 * not with time zone - user localtime br/en not with time zone - user localtime
 * br/en with time zone - just time with bd gmm not with time zone
 */
public class mDate {
	
	/**
	 * Must be set before toBrString, toBrTimeString or the parseBd*Br* methods receive a non-null
	 * date, or contains() throws NullPointerException. It is matched by substring, and any other
	 * value falls back to the English formats.
	 */
	public static String locale = null;

	/**
	 * gives you now *localtime* bd format not with time zone yyyy-MM-dd HH:mm:ss
	 * 
	 * @return
	 */
	public static String nowBdString() {
		// The Calendar's zone does not change the instant. The formatter's default zone makes the
		// output local wall time.
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$
		dateFormat.setTimeZone(TimeZone.getDefault());

		return dateFormat.format(cal.getTime());
	}

	public static String nowBdStringTimeZone() {
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));//$NON-NLS-1$
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ssZ"); //$NON-NLS-1$
		dateFormat.setTimeZone(TimeZone.getDefault());

		return dateFormat.format(cal.getTime());
	}

	/**
	 * gives you now *localtime* date java not with time zone
	 * 
	 * @return
	 */
	public static Date nowDate() {
		// A Date is an instant, so the GMT calendar has no effect on the value returned.
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));//$NON-NLS-1$

		return cal.getTime();
	}

	/**
	 * gives you date to bd bd format *date* not with time zone
	 * 
	 * @param data
	 * @return
	 */
	public static String toBdString(Date data) {
		// Every formatter here returns null for a null date instead of throwing.
		if (data != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$
			dateFormat.setTimeZone(TimeZone.getDefault());

			return dateFormat.format(data);
		}
		return null;
	}

	public static String toBdStringTimezone(Date data) {
		if (data != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ssZ"); //$NON-NLS-1$
			dateFormat.setTimeZone(TimeZone.getDefault());

			return dateFormat.format(data);
		}
		return null;
	}

	public static String toBdNoTimeString(Date data) {
		if (data != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd"); //$NON-NLS-1$
			dateFormat.setTimeZone(TimeZone.getDefault());

			return dateFormat.format(data);
		}
		return null;
	}

	/**
	 * Gives you date to user br date-time from localtime format not with time
	 * zone
	 * 
	 * @param data
	 * @return
	 */

	public static String toBrTimeString(Date data) {
		if (data != null) {
			// For any other locale, the output is month-first English: MM/dd/yyyy HH:mm:ss.
			if (locale.contains("português") || locale.contains("Brasil") || locale.contains("port")) {
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"dd/MM/yyyy HH:mm:ss"); //$NON-NLS-1$
				dateFormat.setTimeZone(TimeZone.getDefault());

				return dateFormat.format(data);
			}else{
				return toEnTimeString(data);
			}
		}
		return null;
	}

	/**
	 * Gives you date to user br date from localtime format not with time zone
	 * 
	 * @param data
	 * @return
	 */

	public static String toBrString(Date data) {
		if (data != null) {
			if (locale.contains("português") || locale.contains("Brasil") || locale.contains("port")) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy"); //$NON-NLS-1$
				dateFormat.setTimeZone(TimeZone.getDefault());

				return dateFormat.format(data);
			}else{
				return toEnString(data);
			}
		}
		return null;
	}

	/**
	 * Gives you date to user en date from localtime format not with time zone
	 * 
	 * @param data
	 * @return
	 */

	public static String toEnString(Date data) {
		if (data != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy"); //$NON-NLS-1$
			dateFormat.setTimeZone(TimeZone.getDefault());

			return dateFormat.format(data);
		}
		return null;
	}

	/**
	 * Gives you date to user en date-time from localtime format not with time
	 * zone
	 * 
	 * @param data
	 * @return
	 */

	public static String toEnTimeString(Date data) {
		if (data != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"MM/dd/yyyy HH:mm:ss"); //$NON-NLS-1$
			dateFormat.setTimeZone(TimeZone.getDefault());

			return dateFormat.format(data);
		}
		return null;
	}

	/**
	 * Gives you calendar date to user br date-time to bd format not with time
	 * zone
	 * 
	 * @param data
	 * @return
	 */

	public static Calendar toBrDateTime(String data) {
		if (data != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"dd/MM/yyyy HH:mm:ss"); //$NON-NLS-1$
			dateFormat.setTimeZone(TimeZone.getDefault());

			// Parsing uses the default zone. A parse failure prints the stack trace and returns
			// null.
			Calendar c = Calendar.getInstance();
			try {
				c.setTime(dateFormat.parse(data));
				return c;
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Gives you calendar date to user br date to bd format not with time zone
	 * 
	 * @param data
	 * @return
	 */

	public static Calendar toBrDate(String data) {
		if (data != null) {
			// SimpleDateFormat is lenient by default, so out-of-range fields roll over. For
			// example, day 32 of month 01 parses as day 01 of month 02.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy"); //$NON-NLS-1$
			dateFormat.setTimeZone(TimeZone.getDefault());

			Calendar c = Calendar.getInstance();
			try {
				c.setTime(dateFormat.parse(data));
				return c;
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Gives you calendar from datetime to bd format not with time zone
	 * 
	 * @param data
	 * @return
	 */

	public static Calendar toBdDate(String data) {
		if (data != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$
			dateFormat.setTimeZone(TimeZone.getDefault());

			Calendar c = Calendar.getInstance();
			try {
				c.setTime(dateFormat.parse(data));
				return c;
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Gives you a just time string from localtime from bd format not with time
	 * zone
	 * 
	 * @param data
	 * @return
	 */

	public static String parseBdJustTimeString(String data) {
		if (data != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$
			dateFormat.setTimeZone(TimeZone.getDefault());
			try {
				// Only the time-of-day part of the parsed local date is returned.
				Date data1 = dateFormat.parse(data);
				SimpleDateFormat dateFormat2 = new SimpleDateFormat("HH:mm:ss"); //$NON-NLS-1$
				dateFormat2.setTimeZone(TimeZone.getDefault());
				return dateFormat2.format(data1);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Gives you a br date string from bd format not with time zone
	 * 
	 * @param data
	 * @return
	 */

	public static String parseBdBrString(String data) {
		if (data != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$
			dateFormat.setTimeZone(TimeZone.getDefault());
			try {
				// The output follows locale and may be in the English month-first format.
				return toBrString(dateFormat.parse(data));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static String parseBdBrTimeString(String data) {
		if (data != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$
			dateFormat.setTimeZone(TimeZone.getDefault());
			try {
				return toBrTimeString(dateFormat.parse(data));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static String parseBdEnString(String data) {
		if (data != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$
			dateFormat.setTimeZone(TimeZone.getDefault());
			try {
				return toEnString(dateFormat.parse(data));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * The time part is parsed and then dropped, so the output matches parseBdBrString.
	 */
	public static String parseBdBrNoTimeString(String data) {
		if (data != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$
			dateFormat.setTimeZone(TimeZone.getDefault());
			try {
				return toBrString(dateFormat.parse(data));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static String parseBrBdNoTimeString(String data) {
		if (data != null) {
			// Day-first input is reordered as yyyy-MM-dd. For example, 05/03 with a year gives
			// year-03-05.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy"); //$NON-NLS-1$
			dateFormat.setTimeZone(TimeZone.getDefault());
			try {
				return toBdNoTimeString(dateFormat.parse(data));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static String parseEnBdNoTimeString(String data) {
		if (data != null) {
			// Month-first input is reordered as yyyy-MM-dd. For example, 03/05 with a year gives
			// year-03-05.
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy"); //$NON-NLS-1$
			dateFormat.setTimeZone(TimeZone.getDefault());
			try {
				return toBdNoTimeString(dateFormat.parse(data));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
