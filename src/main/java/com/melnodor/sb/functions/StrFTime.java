/*
 * Formats a timestamp as text by expanding strftime-style '%' specifiers. compute inspects the
 * timestamp type: type 0 is placed on a Calendar in the requested or default time zone and may use
 * the full specifier set, while any other type is split into an interval by TM.interval, rejects a
 * time-zone id and supports only %H, %M, %S and %f. formatInto walks the format once, copying
 * plain characters and appending each specifier's value to a shared builder, recursing for
 * composite specifiers such as %c, %D, %F, %T and %+. The add helpers write fixed-width digits,
 * and the name tables are built once when the class loads.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.expr.functions.Messages;
import com.melnodor.sb.runtime.TM;
import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * This class implements most of the strftime(3C) functionality, with the
 * following differences:
 * <ol>
 * <li>The timezone identifier can be specified as a parameter, rather than
 * picked up from the environment
 * <li>When the requested value is textual (month names, etc) the algorithm uses
 * the default locale (NO internationalization)
 * </ol>
 */
public class StrFTime implements Serializable {
    public static final String NAME = "strftime";
    private static final long serialVersionUID = 1223074064992214782L;

    // Marker for a missing specifier after a trailing '%'
    private static final char M = 0xFFFF;

    /**
     * Each table is indexed by the Calendar value minus its minimum: DAY_OF_WEEK 1 to 7 gives
     * indexes 0 to 6 starting with Sunday, and MONTH 0 to 11 maps directly.
     */
    private static String[] WEEKDAYS_ABBV = getFormats("EEE", Calendar.DAY_OF_WEEK, 1, 7);
    private static String[] WEEKDAYS_FULL = getFormats("EEEE", Calendar.DAY_OF_WEEK, 1, 7);
    private static String[] MONTHS_ABBV = getFormats("MMM", Calendar.MONTH, 0, 11);
    private static String[] MONTHS_FULL = getFormats("MMMM", Calendar.MONTH, 0, 11);
    private static String AM_LC = "am";
    private static String AM_UC = "AM";
    private static String PM_LC = "pm";
    private static String PM_UC = "PM";
    /**
     * Composite formats are expanded by recursion with the same calendar and builder, so they may
     * themselves use any calendar specifier.
     */
    private static String FORMAT_c = "%a %d %b %Y %I:%M:%S %p %Z";
    private static String FORMAT_D = "%m/%d/%y";
    private static String FORMAT_F = "%Y-%m-%d";
    private static String FORMAT_r = "%I:%M:%S %p";
    private static String FORMAT_T = "%H:%M:%S";
    private static String FORMAT_PLUS = "%a %b %d %H:%M:%S %Z %Y";

    private static void formatInto(String format, Calendar calendar, TM tm, StringBuilder out)
        throws EvalException {
        int imax = format.length();
        for (int i = 0; i < imax; i++) {
            char c = format.charAt(i);
            if (c == '%') {
                // The pre-increment consumes the specifier character, so the loop's own increment
                // moves past it.
                c = i < imax - 1 ? format.charAt(++i) : M;
                if (c == M) {
                    throw new EvalException(Msg.format(Messages.getString("StrFTime.IncompleteFormatSpecifierAtEndException")));
                }
                // A null calendar means the timestamp is an interval, and only the tm fields are
                // available.
                if (calendar != null) {
                    switch (c) {
                        case 'a':
                            out.append(WEEKDAYS_ABBV[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
                            continue;
                        case 'A':
                            out.append(WEEKDAYS_FULL[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
                            continue;
                        case 'b':
                        case 'h':
                            out.append(MONTHS_ABBV[calendar.get(Calendar.MONTH)]);
                            continue;
                        case 'B':
                            out.append(MONTHS_FULL[calendar.get(Calendar.MONTH)]);
                            continue;
                        case 'c':
                            formatInto(FORMAT_c, calendar, tm, out);
                            continue;
                        case 'C':
                            // %C is the century, e.g. 2024 / 100 = 20 written as "20".
                            add2(out, calendar.get(Calendar.YEAR) / 100);
                            continue;
                        case 'd':
                            add2(out, calendar.get(Calendar.DAY_OF_MONTH));
                            continue;
                        case 'e':
                            add2Space(out, calendar.get(Calendar.DAY_OF_MONTH));
                            continue;
                        case 'F':
                            formatInto(FORMAT_F, calendar, tm, out);
                            continue;
                        case 'G':
                            // The year of the ISO 8601 week (%V) the day falls in.
                            add4(out, iso(calendar).getWeekYear());
                            continue;
                        case 'g':
                            // add2 keeps only the last two digits, so a week year of 2021 prints
                            // "21".
                            add2(out, iso(calendar).getWeekYear());
                            continue;
                        case 'H':
                            add2(out, calendar.get(Calendar.HOUR_OF_DAY));
                            continue;
                        case 'I':
                            add2(out, hour12(calendar));
                            continue;
                        case 'j':
                            add3(out, calendar.get(Calendar.DAY_OF_YEAR));
                            continue;
                        case 'k':
                            add2Space(out, calendar.get(Calendar.HOUR_OF_DAY));
                            continue;
                        case 'l':
                            add2Space(out, hour12(calendar));
                            continue;
                        case 'M':
                            add2(out, calendar.get(Calendar.MINUTE));
                            continue;
                        case 'm':
                            add2(out, calendar.get(Calendar.MONTH) + 1);
                            continue;
                        case 'n':
                            out.append('\n');
                            continue;
                        case 'P':
                            out.append(calendar.get(Calendar.AM_PM) == Calendar.AM ? AM_LC : PM_LC);
                            continue;
                        case 'p':
                            out.append(calendar.get(Calendar.AM_PM) == Calendar.AM ? AM_UC : PM_UC);
                            continue;
                        case 'r':
                            formatInto(FORMAT_r, calendar, tm, out);
                            continue;
                        case 'S':
                            add2(out, calendar.get(Calendar.SECOND));
                            continue;
                        case 's':
                            // Integer division truncates the milliseconds, giving whole seconds
                            // since the epoch.
                            out.append(calendar.getTimeInMillis()/1000);
                            continue;
                        case 'T':
                        case 'X':
                            formatInto(FORMAT_T, calendar, tm, out);
                            continue;
                        case 't':
                            out.append('\t');
                            continue;
                        case 'U':
                            // Weeks starting on Sunday; the days before the first Sunday are week 00.
                            add2(out, (calendar.get(Calendar.DAY_OF_YEAR) + 6 - (calendar.get(Calendar.DAY_OF_WEEK) - 1)) / 7);
                            continue;
                        case 'u':
                            add1(out, dayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));
                            continue;
                        case 'V':
                            add2(out, iso(calendar).get(Calendar.WEEK_OF_YEAR));
                            continue;
                        case 'W':
                            // Weeks starting on Monday; the days before the first Monday are week 00.
                            add2(out, (calendar.get(Calendar.DAY_OF_YEAR) + 6 - (dayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)) - 1)) / 7);
                            continue;
                        case 'w':
                            add1(out, calendar.get(Calendar.DAY_OF_WEEK) - 1);
                            continue;
                        case 'x':
                        case 'D':
                            formatInto(FORMAT_D, calendar, tm, out);
                            continue;
                        case 'Y':
                            add4(out, calendar.get(Calendar.YEAR));
                            continue;
                        case 'y':
                            add2(out, calendar.get(Calendar.YEAR));
                            continue;
                        case 'Z':
                            out.append(calendar.getTimeZone().getDisplayName(
                                calendar.get(Calendar.DST_OFFSET) != 0, TimeZone.SHORT));
                            continue;
                        case 'z':
                            TimeZone tz = calendar.getTimeZone();
                            // getOffset at the instant includes any daylight-saving shift, unlike
                            // the raw offset.
                            int off = tz.getOffset(calendar.getTimeInMillis());
                            addTzOffset(out, off);
                            continue;
                        case '+':
                            formatInto(FORMAT_PLUS, calendar, tm, out);
                            continue;
                        case 'f':
                            add3(out, calendar.get(Calendar.MILLISECOND));
                        continue;
                        case '%':
                            out.append('%');
                            continue;
                    }
                } else {
                    switch (c) {
                    case 'H':
                        add2(out, tm.hour);
                        continue;
                    case 'M':
                        add2(out, tm.min);
                        continue;
                    case 'S':
                        add2(out, tm.sec);
                        continue;
                    case 'f':
                        add3(out, tm.ms);
                        continue;
                    }
                }
                // Reached whenever no case matched, including calendar specifiers such as %Y that
                // are used with an interval.
                throw new EvalException(Msg.format(Messages.getString("StrFTime.UnknownFormatSpecifierException"), c));
            } else {
                out.append(c);
            }
        }
    }

    /** The hour on the 12-hour clock, 1 to 12. */
    private static int hour12(Calendar calendar) {
        int h = calendar.get(Calendar.HOUR);
        // Calendar.HOUR runs from 0 to 11, so 0 becomes 12 at both midnight and noon.
        return h == 0 ? 12 : h;
    }

    /** A copy of the calendar counting weeks as ISO 8601 does (Monday first, week 1 holds a Thursday). */
    private static Calendar iso(Calendar calendar) {
        Calendar c = (Calendar) calendar.clone();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setMinimalDaysInFirstWeek(4);
        // Resetting the time after changing the week rules makes the clone compute its week fields
        // under the ISO rules.
        c.setTimeInMillis(calendar.getTimeInMillis());
        return c;
    }

    private static void add1(StringBuilder out, int i) {
        out.append((char) ('0' + i));
    }

    private static int dayOfWeek(int i) {
        // Maps Calendar's Sunday=1..Saturday=7 to Monday=1..Sunday=7, e.g. Monday 2 becomes 1 and
        // Saturday 7 becomes 6.
        return (i == 1) ? 7 : (i - 2 + 1); // 1=Sunday --> 7
    }

    private static void add2(StringBuilder out, int i) {
        // Only the two lowest digits are written, so 123 comes out as "23" and 7 as "07".
        out.append((char) ('0' + (i / 10) % 10));
        out.append((char) ('0' + i % 10));
    }

    private static void add2Space(StringBuilder out, int i) {
        // A single digit gets a leading space instead of a zero, e.g. 5 becomes " 5", while 12
        // stays "12".
        if (i / 10 == 0) {
            out.append(' ');
        }
        out.append(i);
    }

    private static void add3(StringBuilder out, int i) {
        out.append((char) ('0' + (i / 100) % 10));
        out.append((char) ('0' + (i / 10) % 10));
        out.append((char) ('0' + i % 10));
    }

    private static void add4(StringBuilder out, int i) {
        out.append((char) ('0' + (i / 1000) % 10));
        out.append((char) ('0' + (i / 100) % 10));
        out.append((char) ('0' + (i / 10) % 10));
        out.append((char) ('0' + i % 10));
    }

    private static void addTzOffset(StringBuilder out, int i) {
        // Writes a millisecond offset as a signed HHMM value, e.g. 19800000 gives 5 hours plus a
        // remainder of 1800000, which is 30 minutes, so "+0530"; leftover seconds are dropped.
        out.append(i < 0 ? '-' : '+');
        i = Math.abs(i);
        int hrs = i / 3600000;
        i = i % 3600000;
        int min = i / 60000;
        add2(out, hrs);
        add2(out, min);
    }

    public static String compute(String format, long t) throws EvalException {
        // A null time-zone id makes the calendar path use the JVM default zone.
        return compute(format, t, null);
    }

    public static String compute(String format, long t, String tzid)
            throws EvalException {
        StringBuilder out = new StringBuilder();
        // Type 0 timestamps are formatted as calendar instants, and any other type takes the
        // interval path.
        if (TimestampOps.Timestamp_getType(t) == 0L) {
            Calendar calendar = tzid == null ? Calendar.getInstance()
                    : Calendar.getInstance(TimeZone.getTimeZone(tzid));
            calendar.setTimeInMillis(TimestampOps.Timestamp_toMsecs(t));
            formatInto(format, calendar, null, out);
        } else {
            if (tzid != null) {
                // An interval has no position on the calendar, so a time zone cannot be applied to
                // it.
                throw new EvalException("cant use timezone identifier with relative timestamp");
            }
            formatInto(format, null, TM.interval(TimestampOps.Timestamp_toMsecs(t)), out);
        }
        return out.toString();
    }

    /**
     * Sets the field to each value from min to max on a calendar at the first of the current month,
     * so ret[i] holds the name for field value i + min.
     */
    private static String[] getFormats(String string, int which, int min, int max) {
        DateFormat format = new SimpleDateFormat(string);
        Calendar cal = Calendar.getInstance();
        // Pinning the day to the 1st stops month changes from rolling over, e.g. day 31 with MONTH
        // set to February would otherwise land in March.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        String[] ret = new String[max - min + 1];
        for (int i = 0; i < ret.length; i++) {
            cal.set(which, i + min);
            ret[i] = format.format(cal.getTime());
        }
        return ret;
    }
}
