/*
 * Describes a place in the user's source and builds new places from old ones. refineLocation
 * places a text span found inside this location, withLocationReference pairs a location in a
 * referenced file with where it was referenced, and superSet merges many items' locations. NOWHERE
 * is one shared instance that every method treats as absent, and readResolve keeps it single after
 * deserialization so identity checks hold.
 */
package com.melnodor.sb.util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

/**
 * A place in the user's source: a span of text ({@link TextLocation}) or an XML node
 * ({@link XmlLocation}). A Location is its own LocatedItem. {@link #NOWHERE} stands for "unknown".
 */
public abstract class Location implements LocatedItem, Serializable {

    private static final long serialVersionUID = 1L;

    /** The unknown location; compare by identity. */
    public static final Location NOWHERE = new Nowhere();

    public Location getLocation() {
        return this;
    }

    /** The file this location is in, or null when unknown. */
    public abstract String getFile();

    /** A short text for messages, e.g. "app.sbapp line 3 column 5". */
    public abstract String toHumanReadableString();

    public boolean isNowhere() {
        return this == NOWHERE;
    }

    /**
     * Places a location found inside the text of this location (e.g. an expression held by an XML
     * attribute) within this one. By default the inner location is kept, given this file if it has none.
     */
    public Location refineLocation(TextLocation inner) {
        if (inner == null)
            return this;
        if (inner.getFile() == null && getFile() != null)
            return new TextLocation(getFile(), inner.getLine(), inner.getColumn(), inner.getEndLine(), inner.getEndColumn());
        return inner;
    }

    /**
     * Returns the location inner (found in a file referenced from here, e.g. a module), which also
     * tells that it was reached through this location.
     */
    public Location withLocationReference(Location inner) {
        if (inner == null || inner == NOWHERE)
            return this;
        // Referencing from an unknown place adds nothing, so the inner location is returned bare
        // rather than wrapped.
        if (this == NOWHERE)
            return inner;
        return new Referenced(inner, this);
    }

    /**
     * The smallest location that covers all the given items. Null and NOWHERE items are skipped;
     * text spans in one file are joined into one span; otherwise the first known location is returned.
     */
    public static Location superSet(LocatedItem... items) {
        return items == null ? NOWHERE : superSet(Arrays.asList(items));
    }

    public static Location superSet(Collection<? extends LocatedItem> items) {
        Location result = NOWHERE;
        if (items == null)
            return result;
        for (LocatedItem item : items) {
            if (item == null)
                continue;
            Location l = item.getLocation();
            // An item whose location is null is treated like one at NOWHERE.
            if (l == null || l == NOWHERE)
                continue;
            // Only two text locations are merged, so once the result is an XML or referenced
            // location, later items leave it as it is. Example: items giving an XmlLocation and
            // then a TextLocation yield the XmlLocation.
            if (result == NOWHERE)
                result = l;
            else if (result instanceof TextLocation && l instanceof TextLocation)
                result = TextLocation.superSet(result, l);
        }
        return result;
    }

    @Override
    public String toString() {
        return toHumanReadableString();
    }

    private static final class Nowhere extends Location {
        private static final long serialVersionUID = 1L;

        public String getFile() {
            return null;
        }

        public String toHumanReadableString() {
            return "(unknown location)";
        }

        @Override
        public Location refineLocation(TextLocation inner) {
            // There is no outer file to add, so the inner span is returned as it is, or NOWHERE
            // when it is null.
            return inner == null ? this : inner;
        }

        private Object readResolve() {
            // Deserialization would otherwise make a second Nowhere object, and isNowhere and
            // every == NOWHERE check would fail for it.
            return NOWHERE;
        }
    }

    /** A location inside a referenced file, with the place it was referenced from. */
    private static final class Referenced extends Location {
        private static final long serialVersionUID = 1L;
        private final Location inner;
        private final Location from;

        Referenced(Location inner, Location from) {
            this.inner = inner;
            this.from = from;
        }

        public String getFile() {
            return inner.getFile();
        }

        public String toHumanReadableString() {
            return inner.toHumanReadableString() + " (referenced at " + from.toHumanReadableString() + ")";
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Referenced && ((Referenced) o).inner.equals(inner) && ((Referenced) o).from.equals(from);
        }

        @Override
        public int hashCode() {
            return inner.hashCode() * 31 + from.hashCode();
        }
    }
}
