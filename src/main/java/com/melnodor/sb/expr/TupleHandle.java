/*
 * Acts as an identity token for a tuple source. It overrides neither equals nor hashCode, so two
 * handles with the same name are still different keys; the name shows only through getName and
 * toString.
 */
package com.melnodor.sb.expr;

/**
 * Identifies one tuple that expressions read fields of (an input port, a table row, a function's
 * arguments). Handles are compared by identity; the name only serves debugging and generated
 * names.
 */
public final class TupleHandle {

    /** The handle of no tuple. */
    public static final TupleHandle NULL_HANDLE = new TupleHandle("null");

    private final String name;

    public TupleHandle(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
