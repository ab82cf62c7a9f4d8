/*
 * Splits a line into tokens that record whether each field was quoted, then turns the tokens into
 * strings or into typed tuple fields; writing goes the other way and quotes only what would not
 * read back. tokenize is the only reader of the quoting rules: both readCSVLine forms and the list
 * reader in setField go through it. setField calls readCSVLine again for nested tuples, so a
 * nested tuple is a whole quoted line. Null detection depends on each token's quoted flag, which
 * is why a quoted null string stays text. FormatInfo carries the characters, the null string and
 * the optional date format that all of these share.
 */
package com.melnodor.sb.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;

/**
 * Reads and writes lines of delimited values.
 * <p>
 * Rules: fields are separated by the delimiter. A field that starts with the quote character is
 * quoted: it runs to the next lone quote character, a doubled quote character inside stands for one,
 * and delimiters and line breaks inside are plain text; after the closing quote only a delimiter or
 * the end of the line may follow. An unquoted field is taken as it is (spaces included). An unquoted
 * field equal to the format's null string is null; a quoted one never is. An empty line is one empty field.
 * <p>
 * When writing, a value is quoted when asked to, or when it holds the delimiter, the quote
 * character, a line break, leading or trailing spaces, or when it reads as the null string.
 */
public final class CSV {

    /** The characters and conventions of one delimited format. */
    public static class FormatInfo {
        private final char quoteChar;
        private final char delimiter;
        private final String nullString;
        /**
         * Leniency is set on this DateFormat object itself in the constructor, so the setting
         * stays on the object the caller passed in.
         */
        private final DateFormat dateFormat;
        private final boolean lenient;

        public FormatInfo(char quoteChar, char delimiter, String nullString, DateFormat dateFormat) {
            this(quoteChar, delimiter, nullString, dateFormat, true);
        }

        /**
         * @param dateFormat how timestamps are read, or null for the standard timestamp text
         * @param lenient whether the date format accepts loose input
         */
        public FormatInfo(char quoteChar, char delimiter, String nullString, DateFormat dateFormat, boolean lenient) {
            this.quoteChar = quoteChar;
            this.delimiter = delimiter;
            this.nullString = nullString;
            this.dateFormat = dateFormat;
            this.lenient = lenient;
            if (dateFormat != null)
                dateFormat.setLenient(lenient);
        }

        public char getQuoteChar() {
            return quoteChar;
        }

        public char getDelimiter() {
            return delimiter;
        }

        public String getNullString() {
            return nullString;
        }

        public DateFormat getDateFormat() {
            return dateFormat;
        }

        public boolean isLenient() {
            return lenient;
        }
    }

    /** Comma-separated, double quotes, "null" for null. */
    public static final FormatInfo DEFAULT_FORMAT = new FormatInfo('"', ',', "null", null);

    /** Tab-separated, double quotes, "null" for null. */
    public static final FormatInfo TAB_FORMAT_INFO = new FormatInfo('"', '\t', "null", null);

    private CSV() {
    }

    /** One field as read: its text and whether it was quoted. */
    private static final class Token {
        /**
         * For a quoted field, the text has its surrounding quotes removed and each doubled quote
         * collapsed to one.
         */
        final String text;
        final boolean quoted;

        Token(String text, boolean quoted) {
            this.text = text;
            this.quoted = quoted;
        }
    }

    /**
     * Walks the line once with index i, which after each field rests on a delimiter or at the end.
     * For example, with a comma and a double quote, the line a,"b""c", gives a (unquoted), b"c
     * (quoted) and a last empty field: three tokens in all.
     */
    private static List<Token> tokenize(String line, FormatInfo fi) throws CSVParseException {
        List<Token> ret = new ArrayList<Token>();
        char q = fi.quoteChar, d = fi.delimiter;
        int n = line.length(), i = 0;
        while (true) {
            // A quote opens a quoted field only as the very first character of a field; a quote
            // later in a field is plain text.
            if (i < n && line.charAt(i) == q) {
                StringBuilder sb = new StringBuilder();
                int start = i++;
                while (true) {
                    // Line breaks are ordinary characters here, so a quoted field that spans lines
                    // must be passed as one string that holds them.
                    if (i >= n)
                        throw new CSVParseException(Msg.format("Unterminated quoted field starting at column {0}: {1}",
                            start + 1, line));
                    char c = line.charAt(i++);
                    if (c == q) {
                        // A quote followed by another quote is one literal quote, while a lone
                        // quote closes the field.
                        if (i < n && line.charAt(i) == q) {
                            sb.append(q);
                            ++i;
                        } else {
                            break;
                        }
                    } else {
                        sb.append(c);
                    }
                }
                // After the closing quote, only the delimiter or the end may follow. For example,
                // "ab"x fails here, and the error gives a 1-based column.
                if (i < n && line.charAt(i) != d)
                    throw new CSVParseException(Msg.format("Unexpected text after closing quote at column {0}: {1}",
                        i + 1, line));
                ret.add(new Token(sb.toString(), true));
            } else {
                // An unquoted field runs to the next delimiter, spaces included, so an empty line
                // gives one empty field.
                int end = line.indexOf(d, i);
                if (end < 0)
                    end = n;
                ret.add(new Token(line.substring(i, end), false));
                i = end;
            }
            if (i >= n)
                return ret;
            ++i; // the delimiter
            // A delimiter as the last character means one more empty field, so a, gives two
            // fields.
            if (i == n) {
                ret.add(new Token("", false));
                return ret;
            }
        }
    }

    private static boolean isNull(Token t, FormatInfo fi) {
        // A quoted token is never null, and when there is no null string, no token is null.
        return !t.quoted && fi.nullString != null && t.text.equals(fi.nullString);
    }

    /** The fields of the line (null for fields that read as the null string). */
    public static String[] readCSVLine(String line, FormatInfo fi) throws CSVParseException {
        // A null line is read like an empty one.
        List<Token> toks = tokenize(line == null ? "" : line, fi);
        String[] ret = new String[toks.size()];
        for (int i = 0; i < ret.length; ++i)
            ret[i] = isNull(toks.get(i), fi) ? null : toks.get(i).text;
        return ret;
    }

    /** Sets the tuple's fields, in schema order, from the line; there must be one value per field. */
    public static void readCSVLine(String line, FormatInfo fi, Tuple tuple) throws StreamBaseException {
        readCSVLine(line, fi, tuple, tuple.getSchema().getFields(), false, null);
    }

    /**
     * Sets the fields of the tuple from the line: value i goes to fields[i] (a null entry skips the
     * value). A nested tuple field takes a quoted line of its own fields, a list field [e1,e2,...].
     *
     * @param allowMissing whether a line with fewer (or more) values than fields is accepted; the
     *        fields without a value are set null
     * @param warnings when not null, a value that does not convert is added here as a message and
     *        its field set null; when null, such a value is an error
     */
    public static void readCSVLine(String line, FormatInfo fi, Tuple tuple, Schema.Field[] fields, boolean allowMissing,
                                   Collection<String> warnings) throws StreamBaseException {
        List<Token> toks = tokenize(line == null ? "" : line, fi);
        // Without allowMissing, the count must match exactly. With it, fields past the last value
        // become null and extra values are ignored.
        if (!allowMissing && toks.size() != fields.length)
            throw new CSVParseException(Msg.format("Expected {0} values but found {1}: {2}",
                fields.length, toks.size(), line));
        for (int i = 0; i < fields.length; ++i) {
            Schema.Field f = fields[i];
            // A null entry in fields skips that value, which lets a caller drop columns.
            if (f == null)
                continue;
            Token t = i < toks.size() ? toks.get(i) : null;
            // When a warnings collection is given, conversion errors from setField, nested ones
            // included, become warnings; the field is then set null and reading goes on.
            try {
                setField(tuple, f, t, fi);
            } catch (StreamBaseException e) {
                if (warnings == null)
                    throw e;
                warnings.add(Msg.format("Field {0}: {1}", f.getName(), e.getMessage()));
                tuple.setNull(f);
            }
        }
    }

    private static void setField(Tuple tuple, Schema.Field f, Token t, FormatInfo fi) throws StreamBaseException {
        DataType type = f.getDataType();
        // A missing token, the null string, or an unquoted empty value for any non-string type
        // gives null. An unquoted empty value for a string field stays the empty string.
        if (t == null || isNull(t, fi) || (!t.quoted && t.text.isEmpty() && type != DataType.STRING)) {
            tuple.setNull(f);
            return;
        }
        if (type == DataType.TUPLE) {
            Tuple sub = f.getSchema().createTuple();
            // The nested line is read with allowMissing and no warnings. So a short nested line
            // nulls its missing fields, but one bad nested value fails the whole field.
            readCSVLine(t.text, fi, sub, sub.getSchema().getFields(), true, null);
            tuple.setField(f, sub);
        } else if (type == DataType.LIST) {
            // [e1,e2,...]: the elements are read like the fields of a line, each as the element type
            String s = t.text.trim();
            // The brackets are checked after trimming, so " [1,2] " is accepted but 1,2 is not.
            if (s.length() < 2 || s.charAt(0) != '[' || s.charAt(s.length() - 1) != ']')
                throw new CSVParseException(Msg.format("Cannot read list {0}", t.text));
            List<Object> list = new ArrayList<Object>();
            // a tuple or list element is read as a field of its type is (a line of its own fields, [...])
            DataType et = f.getElementType().getDataType();
            // Tuple and list elements go through setField on a one-field holder tuple, so they
            // convert the way fields do; elements of other types stay text.
            Tuple one = et == DataType.TUPLE || et == DataType.LIST
                ? new Schema(null, new Schema.Field("e", f.getElementType())).createTuple() : null;
            // [] and [ ] give an empty list. Otherwise the inner text is tokenized, so an element
            // that holds the delimiter, such as a nested list, must be quoted.
            if (!s.substring(1, s.length() - 1).trim().isEmpty())
                for (Token e : tokenize(s.substring(1, s.length() - 1), fi)) {
                    if (one != null)
                        setField(one, one.getSchema().getField(0), e, fi);
                    // The holder's field is read back after each setField. Plain elements keep
                    // quoted text as it is and trim unquoted text.
                    list.add(one != null ? one.getField(0) : isNull(e, fi) ? null : e.quoted ? e.text : e.text.trim());
                }
            tuple.setField(f, list);
        } else if (type == DataType.TIMESTAMP && fi.dateFormat != null) {
            try {
                // The date format reads the trimmed text, and its time is stored as absolute
                // milliseconds.
                tuple.setField(f, Timestamp.msecs(Timestamp.ABSOLUTE, fi.dateFormat.parse(t.text.trim()).getTime()));
            } catch (ParseException e) {
                throw new CSVParseException(Msg.format("Cannot read timestamp {0}", t.text), e);
            }
        } else {
            // Only strings keep their surrounding spaces; values of other types are trimmed before
            // the tuple converts them.
            tuple.setField(f, type == DataType.STRING ? t.text : t.text.trim());
        }
    }

    /**
     * Appends one value. Null is written as the null string (nothing when there is none).
     *
     * @param alwaysQuote quote the value whatever it holds
     * @param quoteIfNeeded quote the value when it could not be read back otherwise
     */
    public static void writeField(StringBuilder buf, FormatInfo fi, boolean alwaysQuote, Object value, boolean quoteIfNeeded) {
        // When there is no null string, a null value writes nothing, so it reads back as an
        // unquoted empty field.
        if (value == null) {
            if (fi.nullString != null)
                buf.append(fi.nullString);
            return;
        }
        String s = value.toString();
        // For example, with double quotes, a"b written with quoting gives "a""b".
        if (alwaysQuote || (quoteIfNeeded && needsQuotes(s, fi)))
            quote(buf, s, fi.quoteChar);
        else
            buf.append(s);
    }

    /** The values as one line, each written with writeField(…, false, v, true). */
    public static String writeCSVLine(FormatInfo fi, Object... values) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < values.length; ++i) {
            if (i > 0)
                buf.append(fi.delimiter);
            writeField(buf, fi, false, values[i], true);
        }
        return buf.toString();
    }

    private static boolean needsQuotes(String s, FormatInfo fi) {
        // Empty text is never quoted, so it reads back as an unquoted empty field.
        if (s.isEmpty())
            return false;
        // Text equal to the null string is quoted so that it reads back as text rather than as
        // null.
        if (s.equals(fi.nullString) || s.charAt(0) == ' ' || s.charAt(s.length() - 1) == ' ')
            return true;
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            // A carriage return counts as a line break just as a newline does.
            if (c == fi.delimiter || c == fi.quoteChar || c == '\n' || c == '\r')
                return true;
        }
        return false;
    }

    private static void quote(StringBuilder buf, String s, char q) {
        buf.append(q);
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c == q)
                buf.append(q);
            buf.append(c);
        }
        buf.append(q);
    }
}
