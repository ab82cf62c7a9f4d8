/*
 * Lists the per-field directions: reverse flips ascending and descending so an order can be walked
 * backwards, and isEquality picks out the two value-bound directions.
 */
package com.melnodor.sb.qt.runtime;

/**
 * The order of one field in an order definition or a cursor: ascending, descending, bound to a
 * single value (EQUAL, which matches null too; EQUAL_NOT_NULL, which does not), or no order.
 */
public enum Direction {
    ASCENDING,
    DESCENDING,
    EQUAL,
    EQUAL_NOT_NULL,
    NONE;

    /** @return the opposite order; the orderless directions stay as they are */
    public Direction reverse() {
        // For example, reversing each field of ASCENDING, EQUAL gives DESCENDING, EQUAL, because a
        // bound field keeps its one value either way.
        switch (this) {
        case ASCENDING:
            return DESCENDING;
        case DESCENDING:
            return ASCENDING;
        default:
            return this;
        }
    }

    /** @return whether the direction fixes the field to one value */
    public boolean isEquality() {
        return this == EQUAL || this == EQUAL_NOT_NULL;
    }
}
