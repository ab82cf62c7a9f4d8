/*
 * Names the three window kinds that can be kept as materialized windows and maps a declared window
 * type onto them.
 */
package com.melnodor.sb.runtime;

/**
 * The kinds of materialized window: the last N tuples, the tuples of the last time interval, or
 * the tuples whose value field lies within a range of the newest value.
 */
public enum MaterializedWindowTypes {
    TUPLES,
    TIME,
    VALUE;

    /**
     * @param type the type of a window declaration
     * @return the matching materialized window type
     * @throws IllegalArgumentException for a predicate window, which cannot be materialized
     */
    public static MaterializedWindowTypes fromWindowType(WindowTypes type) {
        switch (type) {
        // Only the singular TUPLE is renamed, to TUPLES; TIME and VALUE keep their names, and any
        // other window type, such as a predicate window, is rejected.
        case TUPLE:
            return TUPLES;
        case TIME:
            return TIME;
        case VALUE:
            return VALUE;
        default:
            throw new IllegalArgumentException("A " + type + " window cannot be materialized");
        }
    }
}
