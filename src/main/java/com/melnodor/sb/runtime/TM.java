package com.melnodor.sb.runtime;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.text.DateFormatSymbols;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * struct for returning parsed or broken down times/dates.  Used by date type
 * utility functions.
 */
public class TM {
	public int year;
	public int month;
	public int date;
	public int hour;
	public int min;
	public int sec;
	public int ms;

	private transient int lastYear = -1;
	private transient int lastMonth = -1;
	private transient int lastDate = -1;
	private transient long lastBeginningOfDay;
	
	private transient GregorianCalendar cal;
	
	private static int[] monthDays = {31,28,31,30,31,30,31,31,30,31,30,31};

	public void clear() {
		// Unlike the parse defaults of 1970-01-01, this leaves date and year at 0.
		ms = sec = min = hour = date = month = year = 0;
	}
	
	public long getTimeInMillis() {
		// The start-of-day millis are recomputed only when year, month or date change. The -1
		// initial values force the first call to compute them.
		if (year != lastYear || month != lastMonth || date != lastDate) {
			if (cal == null) {
				cal = new GregorianCalendar(year, month, date);
			}
			lastYear = year;
			lastMonth = month;
			lastDate = date;
			// The calendar was built at midnight, and set() changes only the date fields, so the
			// result stays at start of day in the default time zone.
			cal.set(year, month, date);
			lastBeginningOfDay = cal.getTimeInMillis();
		}
		return lastBeginningOfDay + hour * (3600 * 1000) + min * (60 * 1000) + 
		sec * 1000 + ms;
	}

	public long getIntervalTimeInMillis() {
		return ms + sec * 1000 + min * (60 * 1000) + hour * (60 * 60 * 1000);
	}

	public String toString() {
		return "TM{" + "year=" + year +
				",month=" + month +
				",date=" + date +
				",hour=" + hour +
				",min=" + min +
				",sec=" + sec +
				",ms=" + ms + "}";
	}

	public static TM interval(long millis) {
		TM tm = new TM();
		// Java's % keeps the sign of the dividend, so negative input gives negative fields.
		// 3723004 ms gives 1 h 2 min 3 s 4 ms.
		tm.ms = (int) (millis % 1000);
		tm.sec = (int) (millis / 1000 % 60);
		tm.min = (int) (millis / (60 * 1000) % 60);
		tm.hour = (int) (millis / (60 * 60 * 1000));
		return tm;
	}

	public static TM strptime(String in, String fmt) throws EvalException {
		TM tm = new TM();
		// A new Parser is used per call because it keeps the input position and the '!' flag in
		// fields.
		new Parser().parse(in, fmt, tm);
		return tm;
	}

	/**
	 * Implements a parser akin to the strptime(3) C function.  Key differences
	 * are that precision digits on the number specifiers (e.g. %Y) are not
	 * supported and the %c format is not supported.  %f is supported, as are the
	 * following GNU extensions: %D, %x, and %z.
	 */
	public static class Parser {
		private String in;
		private TM tm;
		private int index;
		private int length;
		private boolean optionalSectionReached = false;
		private boolean nested = false;

		private static final String FORMAT_D = "%m/%d/%y";
		private static final String FORMAT_x = "%m/%d/%y";

		private static final Map monthMap = buildMonthMap();
		private static final String[] monthNames = new DateFormatSymbols().getMonths();
		private static Map<String,Integer> buildMonthMap() {
			Map<String,Integer> ret = new HashMap<String,Integer>();
			Calendar c = GregorianCalendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("MMM");
			for(int m = 0; m < 12; ++m) {
				c.set(1970, m, 15);
				String month = sdf.format(c.getTime()).toLowerCase();
				ret.put(month, new Integer(m));
			}
			return ret;
		}

		private static final ThreadLocal<SimpleDateFormat> AM_PM_PARSER = new ThreadLocal<SimpleDateFormat>() {
			// get() is overridden to return a new formatter on every call, so no instance is
			// shared.
			public SimpleDateFormat get() {
				return new SimpleDateFormat("a");
			}
		};

		/**
		 * Top-level strptime method.
		 */
		public void parse(String in, String fmt, TM tm) throws EvalException {
			//Initialize the TM fields to their platform C defaults if they are not
			//set in the strptime string
			tm.year = 1970;
			tm.month = 0;
			tm.date = 1;
			tm.ms = 0;
			tm.sec = 0;
			tm.min = 0;
			tm.hour = 0;

			this.in = in;
			this.index = 0;
			this.length = in.length();
			this.tm = tm;
			parse(fmt);
		}

		private int consumeNumber(int maxLength) throws EvalException {
			int start = index;
			int value = 0;
			char c = inputCharAt(index);
			// At most maxLength digits are read: "123" with maxLength 2 gives 12 and leaves index
			// at '3'.
			while(index < length && c >= '0' && c <= '9' && maxLength-- > 0) {
				value = (value * 10) + (c - '0');
				c = inputCharAt(++index);
			}
			if (start == index) {
				throw new EvalException(Msg.format(
						"Expected number at character {0} of input string",
						new Integer(start + 1)));
			}
			return value;
		}

		private void dumpNumber(boolean end, int nextFormat) throws EvalException {
			int start = index;
			char c = inputCharAt(index);
			while(index < length && c >= '0' && c <= '9' && (end || c != nextFormat)) {
				c = inputCharAt(++index);
			}
			if (end && (index != length)) {
				throw new EvalException(Msg.format(
						"Expected number at character {0} of input string",
						new Integer(start + 1)));
			}
		}

		private int consumeMonthAbbrev() throws EvalException {
			final int MONTH_SIZE = 3;
			// Exactly three letters are matched, case-insensitively, against the default locale's
			// short month names. A full name leaves its remaining letters for the rest of the
			// format.
			if (in.length() < index + MONTH_SIZE) {
				throw new EvalException(Msg.format(
						"Expected month abbreviation at character {0} of input string",
						new Integer(index + 1)));
			}
			String month = in.substring(index, index + MONTH_SIZE);
			index += MONTH_SIZE;
			Integer m = (Integer)monthMap.get(month.toLowerCase());
			if (m == null) {
				throw new EvalException(Msg.format(
						"{0} is not a recognized month", Util.quote(month)));
			}
			return m.intValue();
		}

		private boolean consumeAMorPM() throws EvalException {
			try {
				SimpleDateFormat sdf = AM_PM_PARSER.get();
				Date d = sdf.parse(in.substring(index));
				String used = sdf.format(d);
				Calendar calendar = sdf.getCalendar();
				index += used.length();
				return calendar.get(Calendar.AM_PM) == Calendar.PM;
				
			} catch (ParseException pe) {
				throw new EvalException(MessageFormat.format(
							"Unable to parse AM/PM specifier from string {0}", 
							Util.quote(in)));
			}
		}

		private TimeZone consumeTimeZoneAbbrev() throws EvalException {
			int endOfTz = index + 1;
			// The token runs to the next whitespace and must equal an available time zone ID
			// exactly. The index moves only on a match.
			while ((endOfTz < in.length())
					&& !Character.isWhitespace(in.charAt(endOfTz))) {
				endOfTz++;
			}
			String tzStr = in.substring(index, endOfTz);
			TimeZone tz = null;
			for (String s : TimeZone.getAvailableIDs()) {
				if (s.equals(tzStr)) {
					tz = TimeZone.getTimeZone(tzStr);
					index = endOfTz;
					break;
				}
			}
			if (tz == null) {
				throw new EvalException(MessageFormat.format("Invalid timezone {0}",
						tzStr));
			}
			return tz;
		}

		private void parse(String fmt) throws EvalException {
			
			int fmtLength = fmt.length();
			int tzHourOffset = 0;
			int tzMinOffset = 0;
			boolean isPM = false;

			for(int i = 0; i < fmtLength; ++i) {
				// After '!', running out of input skips the rest of the format without error; the
				// zone and PM shifts and the day check below still run. Unparsed fields keep the
				// defaults set in parse(in, fmt, tm).
				if (optionalSectionReached && index == length)
					//We have parsed as much as was asked and we are at EOS so we stop here.
					break;
				
				char fmtChar = fmt.charAt(i);
				if (fmtChar == ' ') {
					char c = inputCharAt(index);
					// A space in the format matches zero or more blanks, tabs or line breaks.
					while (index < length &&
							(c == ' ' || c == '\t' || c == '\n' || c == '\r')) {
						c = inputCharAt(++index);
					}
					continue;
				}
				//We start the optional section and will stop if we reach EOS
				if (fmtChar == '!') {
					optionalSectionReached = true;
					continue;
				}
				if (fmtChar != '%') {
					if (index == length) {
						throw new EvalException(Msg.format(
								"Reached end of input string at character {0} of format string {1}",
								i + 1, fmt));
					}
					char c = inputCharAt(index);
					if (c != fmtChar) {
						throw new EvalException(Msg.format(
								"Expected \"{0}\" but got \"{1}\"", fmtChar, c));
					}
					++index;
					continue;
				}

				//parsing format specifier
				fmtChar = fmt.charAt(++i);
				switch (fmtChar) {
				case 'D':
					// The nested parse shares index and tm with this one, which alone checks that
					// all input is consumed.
					nested = true;
					parse(Parser.FORMAT_D);
					nested = false;
					break;
				case 'x':
					nested = true;
					parse(Parser.FORMAT_x);
					nested = false;
					break;
				case 'H':
					tm.hour = consumeNumber(2);
					break;
				case 'M':
					tm.min = consumeNumber(2);
					break;
				case 'S':
					tm.sec = consumeNumber(2);
					break;
				case 'b':
				case 'B':
					tm.month = consumeMonthAbbrev();
					// %B also takes the rest of the full month name: "March" uses all five letters.
					if (fmtChar == 'B' && in.regionMatches(true, index - 3, monthNames[tm.month], 0, monthNames[tm.month].length())) {
						index += monthNames[tm.month].length() - 3;
					}
					break;
				case 'Y':
					tm.year = consumeNumber(4);
					break;
				case 'y':
					int year = consumeNumber(2);
					// Two-digit years pivot at 69: "68" gives 2068 and "69" gives 1969.
					tm.year = year + (year < 69 ? 2000 : 1900);
					break;
				case 'm':
					//tm_month should start with January == 0, make it so
					tm.month = consumeNumber(2) - 1;
					if (tm.month < 0 || tm.month > 11) {
						throw new EvalException(Msg.format(
								"Invalid month: {0}, must be within 1-12", tm.month + 1));
					}
					break;
				case 'd':
					tm.date = consumeNumber(2);
					break;
				case 'p':
					isPM = consumeAMorPM();
					break;
				case 'Z':
					//Named time zone: take its offset at the parsed date
					TimeZone tz = consumeTimeZoneAbbrev();
					// The zone's offset is taken at the date fields parsed so far, so placing %Z
					// after the date gets that day's daylight-saving offset. Before any date field
					// it is taken at 1970-01-01.
					TM interval = TM.interval(tz.getOffset(tm.getTimeInMillis()));
					tzHourOffset = interval.hour;
					tzMinOffset = interval.min;
					int offsetMin = localOffsetFromGMTMinutes();
					//If the input offset is from a different timezone we make any final 
					//modification based on the difference between the input timezones 
					//offset and the local offset.
					tzHourOffset = offsetMin / 60 -  tzHourOffset;
					tzMinOffset =  offsetMin - (offsetMin / 60) * 60 -  tzMinOffset;
					break;
				case 'z':
					char c = inputCharAt(index);
					int neg;
					switch(c) {
					case '-':
						neg = -1;
						break;
					case '+':
						neg = 1;
						break;
					default:
						throw new EvalException(Msg.format(
								"Invalid time zone offset character {0}", c));
					}
					++index;
					tzHourOffset = consumeNumber(2);
					if (inputCharAt(index) == ':') {
						++index;
					}
					tzMinOffset = consumeNumber(2);
					// Checked before the sign is applied, so both parts must be non-negative and
					// below 24 and 60.
					validateOffsets(tzHourOffset, tzMinOffset);
					tzHourOffset *= neg;
					tzMinOffset *= neg;
					offsetMin = localOffsetFromGMTMinutes();
					//If the input offset is from a different timezone we make any final 
					//modification based on the difference between the input timezones 
					//offset and the local offset.
					tzHourOffset = offsetMin / 60 -  tzHourOffset;
					// Java division truncates toward zero, so the minute remainder keeps the sign
					// of the offset: -330 splits into -5 h and -30 min.
					tzMinOffset =  offsetMin - (offsetMin / 60) * 60 -  tzMinOffset;
					break;
				case 'f':
					int start = index;
					tm.ms = consumeNumber(3);
					// Scales the fraction to milliseconds: "5" gives 500, "05" gives 50 and "123"
					// gives 123.
					if ((index - start) == 1) {
						tm.ms *= 100;
					}
					if ((index - start) == 2) {
						tm.ms *= 10;
					}
					//Cannot follow this with a digit so we ensure we dump any extra 
					//digits we may have
					boolean atEnd = fmtLength == (i + 1);
					// Extra fraction digits are skipped, stopping at a digit equal to the next
					// format character. At the end of the format, 48 ('0') is passed, but any
					// digits are skipped anyway and all input must be used up.
					dumpNumber(atEnd, atEnd ? 48 : (int)fmt.charAt(i+1));
					break;
				default:
					throw new EvalException(Msg.format("Invalid format specifier {0}",
							fmt.charAt(i)));
				}
			}

			// The day check below is of the date as parsed, before the shifts carry into it.
			int date = tm.date;
			//compensate for timezone
			if ((tzHourOffset != 0) || (tzMinOffset != 0) || isPM) {
				tm.min += tzMinOffset;
				if (tm.min < 0) {
					tm.hour -= 1;
					tm.min += 60;
				} else if (tm.min >= 60) {
					tm.hour += 1;
					tm.min -= 60;
				}
				// The PM shift runs before the zone shift and only below hour 12, so "12 PM" stays
				// 12.
				if (isPM && tm.hour < 12) {
					tm.hour += 12;
				}
				tm.hour += tzHourOffset;
				// Hours pushed past either end of the day carry into the date, which may then lie
				// outside the month: getTimeInMillis's calendar rolls it into the next or previous one.
				while (tm.hour < 0) {
					--tm.date;
					tm.hour += 24;
				}
				while (tm.hour >= 24) {
					++tm.date;
					tm.hour -= 24;
				}
			}

			//Handle leap years
			if (date < 0 || date > monthDays[tm.month]) {
				boolean leap = (tm.month == 1) &&
						(tm.year % 4 == 0) &&
						((tm.year % 100 != 0) || (tm.year % 400 == 0));
				// February 29 passes only in leap years: 2000 and 2024 pass, 1900 does not.
				if (date != 29 || !leap) {
					throw new EvalException(Msg.format(
							"Invalid day: {0}, valid range 1 - {1}",
							date, leap ? 29 : monthDays[tm.month]));
				}
			}

			//Fail if we did not consume all input
			if (!nested && index != length) {
				throw new EvalException(Msg.format(
						"Parsing string {0} using format {1} leaves {2} unmatched characters",
						Util.quote(in), Util.quote(fmt), (length - index)));
			}

				}

		public char inputCharAt(int i) {
			// Past the end this returns NUL, so the digit and whitespace loops stop without
			// reading out of bounds.
			return i < length ? in.charAt(i) : (char) 0;
		}

		private int localOffsetFromGMTMinutes() {
			if (tm.cal == null) {
				tm.cal = new GregorianCalendar(tm.year, tm.month, tm.date);
			}
			//Returns the *offset* for this timezone in minutes,
			//(for example -5h --> -300min)
			return tm.cal.getTimeZone().getOffset(tm.cal.getTimeInMillis()) / 60000;
		}

		private void validateOffsets(int hour, int min) throws EvalException {
			if (Math.abs(hour) >= 24) {
				throw new EvalException(Msg.format(
						"Invalid time zone hour offset {0}, must be within 0-23",
						Math.abs(hour)));
			}
			if (Math.abs(min) >= 60) {
				throw new EvalException(Msg.format(
						"Invalid time zone minute offset {0}, must be within 0-59",
						Math.abs(min)));
			}
		}
	}

	public static Timestamp date(Timestamp in) throws EvalException {
		//type 1 is a relative timestamp
		if (in.getType() == 1L) {
			throw new EvalException(Msg.format("Expected absolute timestamp"));
		}

		GregorianCalendar cal = new GregorianCalendar();
		long ms = in.toMsecs();
		cal.setTimeInMillis(ms);

		// This sets the time of day to midnight in the default time zone, so a day of 23 or 25
		// hours starts at its own midnight too.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return Timestamp.msecs(0, cal.getTimeInMillis());
	}
}
