/*
 * Pairs an optional description with a source location and an optional list position, and renders
 * them for error messages. A missing item is stored as Location.NOWHERE. toString prefers the
 * description, adding a one-based position when the index is set; without a description it falls
 * back to the location's readable form, or to the word "expression".
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

/**
 * Says what a piece of expression text is for ("predicate for stream X") and where it came from,
 * so that parse and type errors can name both.
 */
public class ParseDescriptor implements LocatedItem {

    private final String description;
    /**
     * Not final, because setLocation may move it; a null item stores NOWHERE.
     */
    private Location location;
    /** The position of the expression in a list of them (-1 when not in one). */
    private int index = -1;

    public ParseDescriptor(String description) {
        this(description, Location.NOWHERE);
    }

    public ParseDescriptor(LocatedItem loc) {
        this(null, loc);
    }

    public ParseDescriptor(String description, LocatedItem loc) {
        this.description = description;
        this.location = loc == null ? Location.NOWHERE : loc.getLocation();
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(LocatedItem loc) {
        this.location = loc == null ? Location.NOWHERE : loc.getLocation();
    }

    public String getDescription() {
        return description;
    }

    /** A copy, to be given its own index or location. */
    public ParseDescriptor cloneDescriptor() {
        // The index is copied by hand because the constructor always starts it at -1.
        ParseDescriptor d = new ParseDescriptor(description, location);
        d.index = index;
        return d;
    }

    /** The position of the expression in its list (-1 when not in one). */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** True when there is no description, only a location. */
    public boolean isJustLocation() {
        return description == null;
    }

    @Override
    public String toString() {
        if (description != null)
            return index >= 0 ? description + " " + (index + 1) : description;
        // Used only when there is no description; a null or NOWHERE location gives the generic
        // word instead of a position.
        return location == null || location == Location.NOWHERE ? "expression" : location.toHumanReadableString();
    }
}
