/*
 * Enumerates the four window kinds; no behavior is attached to the constants.
 */
package com.melnodor.sb.runtime;

/**
 * The kinds of window an aggregate or a pattern uses: over tuple counts, over time, over the
 * values of a field, or opened and closed by predicates.
 */
public enum WindowTypes {
    TUPLE,
    TIME,
    VALUE,
    PREDICATE
}
