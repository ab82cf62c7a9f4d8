/*
 * Pairs a value with a Location and lets callers move between located and plain values through
 * wrap, unwrap and equalsValue. wrap sends strings to LocatedString, so a string wrapped this way
 * always comes back as that subclass. A missing location becomes Location.NOWHERE, so getLocation
 * never returns null. equals and hashCode use only the value, so two Locs from different places
 * are the same map key.
 */
package com.melnodor.sb.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * A value of any type together with the place in the user's source it came from. Equality is by
 * value only.
 */
public class Loc<T> implements LocatedItem, Serializable {

    private static final long serialVersionUID = 1L;

    private final T value;
    private final Location location;

    protected Loc(T value, Location location) {
        this.value = value;
        // Null locations are replaced here, so every Loc has a location.
        this.location = location == null ? Location.NOWHERE : location;
    }

    /**
     * The value at the location of item (NOWHERE for a null item). A null value gives null; a
     * String value gives a {@link LocatedString}.
     */
    @SuppressWarnings("unchecked")
    public static <T> Loc<T> wrap(T value, LocatedItem item) {
        if (value == null)
            return null;
        // Strings are routed to LocatedString, which gives them its CharSequence and ordering
        // methods.
        if (value instanceof String)
            return (Loc<T>) LocatedString.wrap((String) value, item);
        return new Loc<T>(value, item == null ? null : item.getLocation());
    }

    public static <T> Loc<T> wrap(T value) {
        return wrap(value, null);
    }

    /** The value held by loc; null gives null. */
    public static <T> T unwrap(Loc<T> loc) {
        return loc == null ? null : loc.value;
    }

    /** A plain string is its own value (for callers that hold either a located or a plain name). */
    public static String unwrap(String s) {
        return s;
    }

    /** Whether the two values are equal, each Loc taken as the value it holds (a null Loc holds null). */
    public static boolean equalsValue(Object a, Object b) {
        // For example, a Loc holding "x" equals the plain string "x" here, though Loc.equals would
        // say no.
        return Objects.equals(a instanceof Loc ? ((Loc<?>) a).value : a, b instanceof Loc ? ((Loc<?>) b).value : b);
    }

    public T getValue() {
        return value;
    }

    public Location getLocation() {
        return location;
    }

    @Override
    public boolean equals(Object o) {
        // Any Loc with an equal value matches, including a LocatedString compared with a plain Loc
        // that holds the same string.
        return o instanceof Loc && Objects.equals(((Loc<?>) o).getValue(), value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
