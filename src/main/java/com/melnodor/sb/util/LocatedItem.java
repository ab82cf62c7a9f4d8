/*
 * Implemented by values that carry their source Location, such as Loc.
 */
package com.melnodor.sb.util;

/**
 * Something that knows where in the user's source (a file, an XML element, a text span) it came from.
 */
public interface LocatedItem {

    Location getLocation();
}
