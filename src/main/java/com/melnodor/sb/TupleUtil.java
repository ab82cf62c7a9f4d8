/*
 * Turns tuples into one line of delimited text, and fills tuples with random values. appendString
 * writes the optional tuple id and then hands each field to appendStringForField. That method lets
 * a formatter take over, writes nulls as they are, gets the value text from valueText and quotes
 * it through CSV.writeField. valueText recurses into nested tuples, through appendString with
 * verbose and the id turned off, and into lists element by element. randomTuple and randomValue
 * recurse the same way, halving size at each level of nesting. Everything is static and no state
 * is shared between calls.
 */
package com.melnodor.sb;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import com.melnodor.sb.util.CSV;

/**
 * Tuple helpers: text forms of tuples (CSV lines, or "name=value" lists), and random tuples.
 */
public final class TupleUtil {
    /**
     * Only static members, so the class is never instantiated.
     */
    private TupleUtil() {
    }

    /**
     * Formats one field value in place of the default; returning null keeps the default text.
     */
    public interface DebuggerFieldFormatter {
        /**
         * The formatter gets the same settings as the default path so it can match its output. A
         * non-null result replaces the value text unquoted, and the delimiter and any "name="
         * prefix are already written by then.
         */
        String formatFieldValue(Schema.Field field, Object fieldValue, CSV.FormatInfo format, boolean verbose,
            boolean showTupleId, String nullString, boolean hexEncodeBlobs, boolean quoteNullStrings);
    }

    /** Sets a timestamp field from a timestamp in long form. */
    public static void setTimestamp(Tuple t, Schema.Field f, long value) throws TupleException {
        t.setTimestamp(f, value);
    }

    /**
     * Appends the tuple as one line: the fields separated by the format's delimiter, each quoted
     * when needed. Verbose writes "name=value" for each field; showTupleId starts with the tuple
     * id; nulls are written as nullString; blobs in hexadecimal when hexEncodeBlobs is set, as
     * text otherwise. Nested tuples are written as a quoted line of their own, lists as
     * "[a,b,...]".
     */
    public static void appendString(Tuple tuple, StringBuilder out, CSV.FormatInfo format, boolean verbose,
        boolean showTupleId, String nullString, boolean hexEncodeBlobs) {
        // The id comes before all fields. The delimiter after it is added only when there are
        // fields, so a schema with no fields gives the id alone with no trailing delimiter.
        if (showTupleId) {
            out.append(verbose ? "tupleid=" : "").append(tuple.getTupleId());
            if (tuple.getSchema().getFieldCount() > 0)
                out.append(format.getDelimiter());
        }
        Schema schema = tuple.getSchema();
        // No formatter and no forced quoting here; each field after index 0 writes its own leading
        // delimiter.
        for (int i = 0; i < schema.getFieldCount(); i++)
            appendStringForField(tuple, schema, i, out, null, format, verbose, showTupleId, nullString, hexEncodeBlobs, false);
    }

    /**
     * Appends field i of the tuple (preceded by the delimiter unless it is the first field), as
     * {@link #appendString} does; a formatter may supply the text instead.
     *
     * @param quoteNullStrings quote a string field equal to the null string, so it reads back as a string
     */
    public static void appendStringForField(Tuple tuple, Schema schema, int i, StringBuilder out,
        DebuggerFieldFormatter formatter, CSV.FormatInfo format, boolean verbose, boolean showTupleId,
        String nullString, boolean hexEncodeBlobs, boolean quoteNullStrings) {
        Schema.Field f = schema.getField(i);
        // Index 0 writes no delimiter, so with showTupleId the delimiter appended after the id is
        // the one that separates it from the first field.
        if (i > 0)
            out.append(format.getDelimiter());
        if (verbose)
            out.append(f.getName()).append('=');
        Object v = tuple.getField(f);
        // The formatter is asked before the null check, so it can also render null fields.
        String custom = formatter == null ? null
            : formatter.formatFieldValue(f, v, format, verbose, showTupleId, nullString, hexEncodeBlobs, quoteNullStrings);
        if (custom != null) {
            out.append(custom);
            return;
        }
        // A null field is written as the bare nullString, never passed to CSV.writeField, so it is
        // never quoted. With a null nullString nothing is written, so verbose output shows "x=".
        if (v == null) {
            if (nullString != null)
                out.append(nullString);
            return;
        }
        String text = valueText(f.getCompleteDataType(), v, format, nullString, hexEncodeBlobs);
        // Quoting is forced only for STRING fields whose text equals nullString. With nullString
        // "null", a real string "null" is then quoted and not written bare like a null field.
        boolean forceQuote = quoteNullStrings && f.getDataType() == DataType.STRING && text.equals(nullString);
        CSV.writeField(out, format, forceQuote, text, true);
    }

    /**
     * Returns the unquoted text of one value; the caller decides on quoting.
     */
    private static String valueText(CompleteDataType type, Object v, CSV.FormatInfo format, String nullString,
        boolean hexEncodeBlobs) {
        // This branch is reached for null list elements, since null fields return before valueText
        // is called.
        if (v == null)
            return nullString == null ? "" : nullString;
        switch (type.getDataType()) {
        case TUPLE:
        case CAPTURE: {
            StringBuilder sb = new StringBuilder();
            // The nested tuple becomes one delimited line of its own, with no names and no id. The
            // caller then writes that whole line as a single field, with nullString and blob
            // encoding carried down.
            appendString((Tuple) v, sb, format, false, false, nullString, hexEncodeBlobs);
            return sb.toString();
        }
        case LIST: {
            StringBuilder sb = new StringBuilder("[");
            boolean first = true;
            for (Object o : (List<?>) v) {
                if (!first)
                    sb.append(',');
                first = false;
                String s = valueText(type.getElementType(), o, format, nullString, hexEncodeBlobs);
                if (o == null) // a null element is the bare null text, as a null field is
                    sb.append(s);
                else
                    CSV.writeField(sb, format, false, s, true);
            }
            return sb.append(']').toString();
        }
        case BLOB:
            if (hexEncodeBlobs) {
                StringBuilder sb = new StringBuilder();
                // b & 0xff widens without sign extension, so byte -1 prints as "ff" and never as
                // "ffffffff".
                for (byte b : ((ByteArrayView) v).copyBytes())
                    sb.append(String.format("%02x", b & 0xff));
                return sb.toString();
            }
            return v.toString();
        case TIMESTAMP:
            // Only absolute timestamps use the format's date format. Other timestamps, or any
            // timestamp when no date format is set, use toString.
            if (format.getDateFormat() != null && ((Timestamp) v).isAbsolute())
                return format.getDateFormat().format(((Timestamp) v).toDate());
            return v.toString();
        default:
            // All other scalar types use the shared tuple formatter.
            return Tuple.getTupleFormatter().format(v);
        }
    }

    /**
     * Fills the tuple with random values: each field is left null one time in ten, strings and
     * blobs get up to size characters or bytes, lists up to size elements, nested tuples are
     * filled the same way (with a smaller size, so the nesting ends). Capture and function fields
     * stay null.
     */
    public static void randomTuple(Tuple t, int size) throws TupleException {
        // The per-thread generator needs no locking, but it cannot be seeded, so the values differ
        // from run to run.
        Random r = ThreadLocalRandom.current();
        for (Schema.Field f : t.getSchema().fields()) {
            // With probability 1/10 the field is not set at all, so it keeps whatever value the
            // tuple already held (null in a fresh tuple).
            if (r.nextInt(10) == 0)
                continue;
            Object v = randomValue(r, f.getCompleteDataType(), size);
            // randomValue returns null for types it doesn't generate, such as capture and
            // function; those fields are left unset.
            if (v != null)
                t.setField(f, v);
        }
    }

    private static Object randomValue(Random r, CompleteDataType type, int size) throws TupleException {
        switch (type.getDataType()) {
        case BOOL:
            return r.nextBoolean();
        case INT:
            return r.nextInt();
        case LONG:
            return r.nextLong();
        case DOUBLE:
            // Gives doubles in [0, 1000).
            return r.nextDouble() * 1000.0;
        case STRING: {
            StringBuilder sb = new StringBuilder();
            // Gives a length from 0 to size inclusive: size 0 gives an empty string. A negative
            // size, or Integer.MAX_VALUE (size + 1 overflows), makes nextInt throw
            // IllegalArgumentException.
            int n = r.nextInt(size + 1);
            for (int i = 0; i < n; i++)
                sb.append((char) ('a' + r.nextInt(26)));
            return sb.toString();
        }
        case TIMESTAMP:
            // The offset nextInt(1000000) - 500000 lies in [-500000, 499999] ms, so the timestamp
            // is within about 500 s of now.
            return Timestamp.msecs(Timestamp.ABSOLUTE, System.currentTimeMillis() + r.nextInt(1000000) - 500000);
        case BLOB: {
            byte[] b = new byte[r.nextInt(size + 1)];
            r.nextBytes(b);
            return ByteArrayView.makeView(b);
        }
        case TUPLE: {
            // The nested tuple is filled only when size > 1, and with half the size. Size 8
            // recurses at 4, then 2, then 1, where the tuple is left as created, so the depth is
            // bounded by log2(size).
            Tuple sub = type.getSchema().createTuple();
            if (size > 1)
                randomTuple(sub, size / 2);
            return sub;
        }
        case LIST: {
            int n = r.nextInt(size + 1);
            List<Object> l = new ArrayList<Object>(n);
            for (int i = 0; i < n; i++)
                l.add(randomValue(r, type.getElementType(), size / 2));
            return l;
        }
        default:
            // Capture, function and any other type give null, which the callers take as "leave
            // unset".
            return null;
        }
    }
}
