/*
 * Collects a tuple's field strings by index with appendField(int, ...), then toString joins them
 * with commas, writing each through the static appendField, which quotes a value when needsQuotes
 * says its text would otherwise be misread.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;

/**
 * Builds the string form of a tuple (used by generated code): its fields in schema order,
 * comma-separated, each quoted in CSV style when needed, null fields as "null". Fields may be
 * appended in any order.
 */
public final class TupleString {
    /**
     * One slot per schema field; a slot never set stays null and prints as null.
     */
    private final String[] fields;

    public TupleString(Schema schema) {
        fields = new String[schema.getFieldCount()];
    }

    /** Sets field i to s (or to null when isNull). */
    public void appendField(int i, String s, boolean isNull) {
        // i must be below the schema's field count, else the array index throws.
        fields[i] = isNull ? null : s;
    }

    /** Appends one field value to sb in the tuple string format. */
    public static void appendField(StringBuilder sb, String s, boolean isNull) {
        if (isNull || s == null) {
            sb.append("null");
        } else if (needsQuotes(s)) {
            sb.append('"');
            // Doubles each quote inside: a"b is written as "a""b".
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"') {
                    sb.append('"');
                }
                sb.append(c);
            }
            sb.append('"');
        } else {
            sb.append(s);
        }
    }

    private static boolean needsQuotes(String s) {
        // Covers two cases in one: the empty string is left unquoted, while the text null is
        // quoted so it is not read back as a null field.
        if (s.isEmpty() || s.equals("null")) {
            return !s.isEmpty();
        }
        if (Character.isWhitespace(s.charAt(0)) || Character.isWhitespace(s.charAt(s.length() - 1))) {
            return true;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ',' || c == '"' || c == '\n' || c == '\r') {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            appendField(sb, fields[i], fields[i] == null);
        }
        return sb.toString();
    }
}
