/*
 * Each constant carries two flags, shared and exposed, and the factories map a pair of flags back
 * to its constant. So fromSharedExposed(v.isSharedOutput(), v.isExposed()) returns v for every
 * constant v.
 */
package com.melnodor.sb.runtime;

/**
 * Who may see a query table outside its module: nobody (NONE), the enclosing module as an output
 * table (SHARED), clients of the server (EXPOSED), or both (SHARED_EXPOSED).
 */
public enum TableVisibility {
    NONE(false, false),
    SHARED(true, false),
    EXPOSED(false, true),
    SHARED_EXPOSED(true, true);

    private final boolean shared;
    private final boolean exposed;

    TableVisibility(boolean shared, boolean exposed) {
        this.shared = shared;
        this.exposed = exposed;
    }

    /** @return whether the table is an output table of its module */
    public boolean isSharedOutput() {
        return shared;
    }

    /** @return whether clients may read and write the table */
    public boolean isExposed() {
        return exposed;
    }

    public static TableVisibility fromShared(boolean shared) {
        // This factory never yields an exposed visibility: true gives SHARED and false gives NONE.
        return shared ? SHARED : NONE;
    }

    public static TableVisibility fromSharedExposed(boolean shared, boolean exposed) {
        // For example, (false, true) gives EXPOSED and (true, true) gives SHARED_EXPOSED.
        return shared ? (exposed ? SHARED_EXPOSED : SHARED) : (exposed ? EXPOSED : NONE);
    }
}
