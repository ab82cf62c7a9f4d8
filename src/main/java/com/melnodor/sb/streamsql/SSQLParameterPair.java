/*
 * One name = value item of a parameter clause, with each side wrapped with its own source
 * location. The name is fixed at construction and the value is set afterwards, so the value may be
 * absent.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

/** One {@code name = value} parameter of WITH PARAMETERS, APPLY (...) or CREATE PARAMETERS. */
public class SSQLParameterPair implements LocatedItem {

    private final LocatedString name;
    /**
     * Null until setValue is called, and it may stay null.
     */
    private LocatedString value;

    public SSQLParameterPair(String name, Location nameLocation) {
        this.name = LocatedString.wrap(name, nameLocation);
    }

    public void setValue(String value, Location valueLocation) {
        this.value = LocatedString.wrap(value, valueLocation);
    }

    public LocatedString getName() {
        return name;
    }

    /** The value, or null when none was given (a CREATE PARAMETERS entry without DEFAULT). */
    public LocatedString getValue() {
        return value;
    }

    public Location getNameLocation() {
        return name.getLocation();
    }

    public Location getValueLocation() {
        // Null when there is no value, in the same way as getValue.
        return value == null ? null : value.getLocation();
    }

    /** The whole pair: the name through the value. */
    @Override
    public Location getLocation() {
        // With a value, the location spans both items through Location.superSet. Without one, it
        // is the name's location alone.
        return value == null ? name.getLocation() : Location.superSet(name, value);
    }
}
