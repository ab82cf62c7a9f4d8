/*
 * Two static helpers that write a string or a timestamp as literal SQL text, giving the keyword
 * NULL for null input.
 */
package com.melnodor.sb.jdbc;

import com.melnodor.sb.Timestamp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats values as SQL literals, for databases where values are written into the statement
 * text instead of bound as parameters.
 */
public final class JDBCUtil {

    private JDBCUtil() {
    }

    /** The string as a SQL string literal: in single quotes, with quotes doubled; NULL for null. */
    public static String quotedString(String s) {
        if (s == null)
            return "NULL";
        // Only single quotes are escaped, so it's becomes 'it''s', while backslashes and all other
        // characters pass through unchanged.
        return "'" + s.replace("'", "''") + "'";
    }

    /** The timestamp as a SQL timestamp literal in UTC: '2024-01-31 12:00:00.000'; NULL for null. */
    public static String quotedTimestamp(Timestamp t) {
        if (t == null)
            return "NULL";
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // The zone is fixed to UTC, so the text never depends on the JVM's default time zone.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "'" + f.format(new Date(t.toMsecs())) + "'";
    }
}
