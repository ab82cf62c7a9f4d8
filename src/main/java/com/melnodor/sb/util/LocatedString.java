/*
 * Keeps the string both in Loc and in a field of its own, and hands the CharSequence and common
 * String methods to that field. Every derived string (trim, a case change, substring, subSequence)
 * keeps the original location whole instead of narrowing it to the part kept. concat is the only
 * place locations merge: it asks Location for the span that covers the located parts. Ordering and
 * equality use the string alone, so compareTo agrees with equals.
 */
package com.melnodor.sb.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A string together with the place in the user's source it was read from. Two LocatedStrings are
 * equal when their strings are equal; the location takes no part in equality or ordering.
 */
public final class LocatedString extends Loc<String> implements CharSequence, Comparable<LocatedString> {

    private static final long serialVersionUID = 1L;

    /**
     * This is the same reference as the value held by Loc, kept here so the String methods can use
     * it directly.
     */
    private final String value;

    private LocatedString(String value, Location location) {
        super(value, location);
        this.value = value;
    }

    /** A string with no known location; null gives null. */
    public static LocatedString wrap(String value) {
        return wrap(value, (LocatedItem) null);
    }

    /** A string at the location of item; null value gives null. */
    public static LocatedString wrap(String value, LocatedItem item) {
        if (value == null)
            return null;
        // A null item gives a null location, which the Loc constructor turns into NOWHERE.
        Location loc = item == null ? null : item.getLocation();
        return new LocatedString(value, loc);
    }

    /** The string form of a path, with no known location; null gives null. */
    public static LocatedString wrap(Path path) {
        // The path's toString is used, with no location.
        return path == null ? null : wrap(path.toString());
    }

    /** The string held by ls; null gives null. */
    public static String unwrap(LocatedString ls) {
        return ls == null ? null : ls.value;
    }

    /**
     * Joins the parts (nulls are skipped) into one LocatedString whose location covers the located
     * parts.
     */
    public static LocatedString concat(CharSequence... parts) {
        StringBuilder sb = new StringBuilder();
        List<LocatedItem> located = new ArrayList<LocatedItem>();
        for (CharSequence cs : parts) {
            if (cs == null)
                continue;
            sb.append(cs);
            // Plain strings add only their text; the located parts alone decide the span.
            if (cs instanceof LocatedItem)
                located.add((LocatedItem) cs);
        }
        // The combined location comes from Location.superSet over the located parts. With no
        // parts, the text is empty.
        return new LocatedString(sb.toString(), Location.superSet(located));
    }

    public String getString() {
        return value;
    }

    /** The same location with another string. */
    public LocatedString withValue(String newValue) {
        // The Location itself is passed as the item, so the location carries over unchanged; a
        // null newValue gives null.
        return wrap(newValue, getLocation());
    }

    public boolean isEmpty() {
        return value.isEmpty();
    }

    public boolean equalsIgnoreCase(CharSequence other) {
        // Takes any CharSequence and compares it through its toString; null is never equal.
        return other != null && value.equalsIgnoreCase(other.toString());
    }

    public boolean startsWith(String prefix) {
        return value.startsWith(prefix);
    }

    public boolean endsWith(String suffix) {
        return value.endsWith(suffix);
    }

    public boolean contains(CharSequence s) {
        return value.contains(s);
    }

    public int indexOf(String s) {
        return value.indexOf(s);
    }

    public int indexOf(int ch) {
        return value.indexOf(ch);
    }

    public int lastIndexOf(String s) {
        return value.lastIndexOf(s);
    }

    public int lastIndexOf(int ch) {
        return value.lastIndexOf(ch);
    }

    public LocatedString toLowerCase() {
        return new LocatedString(value.toLowerCase(), getLocation());
    }

    public LocatedString toUpperCase() {
        return new LocatedString(value.toUpperCase(), getLocation());
    }

    public LocatedString trim() {
        return new LocatedString(value.trim(), getLocation());
    }

    /**
     * The location is not narrowed to the substring.
     */
    public LocatedString substring(int begin) {
        return new LocatedString(value.substring(begin), getLocation());
    }

    public LocatedString substring(int begin, int end) {
        return new LocatedString(value.substring(begin, end), getLocation());
    }

    public int length() {
        return value.length();
    }

    public char charAt(int index) {
        return value.charAt(index);
    }

    public LocatedString subSequence(int start, int end) {
        // Returns a LocatedString that keeps the location, where String would give a plain String.
        return substring(start, end);
    }

    public int compareTo(LocatedString o) {
        // Strings are ordered by their text alone, which matches equals.
        return value.compareTo(o.value);
    }

    @Override
    public String toString() {
        return value;
    }
}
