/*
 * Converts between Date or Calendar values and text in three layouts: "yyyy-MM-dd HH:mm:ss"
 * (called Bd here), day-first "dd/MM/yyyy" and month-first "MM/dd/yyyy". Each formatter and parser
 * is built fresh inside its call and set to the JVM default time zone, so the output follows that
 * zone. The parse* methods read the Bd layout, or a slash layout, and pass the resulting Date to
 * the to* formatters. Null input returns null, and a ParseException prints its stack trace and
 * returns null.
 */
package com.garrivik.serverlib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class mDate {

    /**
     * Chooses the slash layout in toBrTimeString and toBrString by substring match: a value
     * containing "port" or "Brasil" selects day-first, and anything else, such as "English",
     * selects month-first. It must be set before those methods get a non-null date, because
     * calling contains on a null value throws NullPointerException.
     */
    public static String locale;

    public static String nowBdString() {
        Date data = nowDate();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(data);
    }

    /**
     * The trailing Z appends the zone's RFC 822 offset, for example "+0000" or "-0300", after the
     * seconds.
     */
    public static String nowBdStringTimeZone() {
        Date data = nowDate();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(data);
    }

    /**
     * The GMT zone only affects the calendar's fields, and getTime returns the current instant
     * whatever the zone, so the result equals new Date().
     */
    public static Date nowDate() {
        Calendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        return now.getTime();
    }

    public static String toBdString(Date data) {
        String s = null;
        if (data != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getDefault());
            s = sdf.format(data);
        }
        return s;
    }

    public static String toBdStringTimezone(Date data) {
        String s = null;
        if (data != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
            sdf.setTimeZone(TimeZone.getDefault());
            s = sdf.format(data);
        }
        return s;
    }

    /**
     * Keeps only the date part in the default zone and drops the time.
     */
    public static String toBdNoTimeString(Date data) {
        String s = null;
        if (data != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            sdf.setTimeZone(TimeZone.getDefault());
            s = sdf.format(data);
        }
        return s;
    }

    public static String toBrTimeString(Date data) {
        String s = null;
        if (data != null) {
            // Because "português" also contains "port", the second and third checks are the ones
            // that decide the outcome.
            if (locale.contains("português") || locale.contains("Brasil") || locale.contains("port")) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                sdf.setTimeZone(TimeZone.getDefault());
                s = sdf.format(data);
            } else {
                // For any other locale the month-first layout with time is used, so "05/03" reads
                // as the fifth of March under a Portuguese locale and as the third of May
                // otherwise.
                s = toEnTimeString(data);
            }
        }
        return s;
    }

    public static String toBrString(Date data) {
        String s = null;
        if (data != null) {
            if (locale.contains("português") || locale.contains("Brasil") || locale.contains("port")) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                sdf.setTimeZone(TimeZone.getDefault());
                s = sdf.format(data);
            } else {
                s = toEnString(data);
            }
        }
        return s;
    }

    public static String toEnString(Date data) {
        String s = null;
        if (data != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            sdf.setTimeZone(TimeZone.getDefault());
            s = sdf.format(data);
        }
        return s;
    }

    public static String toEnTimeString(Date data) {
        String s = null;
        if (data != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            sdf.setTimeZone(TimeZone.getDefault());
            s = sdf.format(data);
        }
        return s;
    }

    /**
     * SimpleDateFormat is lenient by default, so out-of-range fields roll over: day 32 of month 1
     * becomes day 1 of month 2. Text after a matching prefix is ignored.
     */
    public static Calendar toBrDateTime(String data) {
        if (data != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            sdf.setTimeZone(TimeZone.getDefault());

            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(sdf.parse(data));
                return cal;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static Calendar toBrDate(String data) {
        if (data != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            sdf.setTimeZone(TimeZone.getDefault());

            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(sdf.parse(data));
                return cal;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Parses the full Bd date and time, not only the date, into a Calendar in the default zone.
     */
    public static Calendar toBdDate(String data) {
        if (data != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getDefault());

            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(sdf.parse(data));
                return cal;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Parses a Bd timestamp and re-emits only the clock part, so a value ending in "08:30:00"
     * returns "08:30:00".
     */
    public static String parseBdJustTimeString(String data) {
        if (data != null) {
            SimpleDateFormat sdfParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdfParser.setTimeZone(TimeZone.getDefault());
            try {
                Date d = sdfParser.parse(data);
                SimpleDateFormat sdfFormatter = new SimpleDateFormat("HH:mm:ss");
                sdfFormatter.setTimeZone(TimeZone.getDefault());
                return sdfFormatter.format(d);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;

    }

    /**
     * The time is parsed but dropped, and the date layout depends on locale through toBrString.
     */
    public static String parseBdBrString(String data) {
        if (data != null) {
            SimpleDateFormat sdfParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdfParser.setTimeZone(TimeZone.getDefault());
            try {
                Date dateFormat = sdfParser.parse(data);
                return toBrString(dateFormat);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same parse as parseBdBrString, but the time is kept; day-first or month-first ordering still
     * follows locale.
     */
    public static String parseBdBrTimeString(String data) {
        if (data != null) {
            SimpleDateFormat sdfParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdfParser.setTimeZone(TimeZone.getDefault());
            try {
                Date d = sdfParser.parse(data);
                return toBrTimeString(d);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String parseBdEnString(String data) {
        if (data != null) {
            SimpleDateFormat sdfParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdfParser.setTimeZone(TimeZone.getDefault());
            try {
                Date d = sdfParser.parse(data);
                return toEnString(d);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Behaves the same as parseBdBrString, since both forward to toBrString.
     */
    public static String parseBdBrNoTimeString(String data) {
        if (data != null) {
            SimpleDateFormat sdfParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdfParser.setTimeZone(TimeZone.getDefault());
            try {
                Date d = sdfParser.parse(data);
                return toBrString(d);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reorders a day-first date into the Bd date form, so day 05 and month 03 come out as "-03-05"
     * after the year.
     */
    public static String parseBrBdNoTimeString(String data) {
        if (data != null) {
            SimpleDateFormat sdfParser = new SimpleDateFormat("dd/MM/yyyy");
            sdfParser.setTimeZone(TimeZone.getDefault());
            try {
                Date d = sdfParser.parse(data);
                return toBdNoTimeString(d);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reads the first field as the month, so the same "05/03" input is treated as month 05, day
     * 03.
     */
    public static String parseEnBdNoTimeString(String data) {
        if (data != null) {
            SimpleDateFormat sdfParser = new SimpleDateFormat("MM/dd/yyyy");
            sdfParser.setTimeZone(TimeZone.getDefault());
            try {
                Date d = sdfParser.parse(data);
                return toBdNoTimeString(d);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;

    }

    /**
     * Returns a difference in milliseconds, not days: thatDay minus the current instant. It is
     * positive when thatDay is later, so a value exactly one day ahead gives 86400000. A null
     * argument throws NullPointerException.
     */
    public static long diffDays(Calendar thatDay) {
        Calendar today = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        // Changing the zone alters only the calendar fields, not getTimeInMillis, so the
        // subtraction is unaffected.
        today.setTimeZone(TimeZone.getDefault());

        return thatDay.getTimeInMillis() - today.getTimeInMillis();
    }

}
