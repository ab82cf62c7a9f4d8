/*
 * Interface for gathering warnings with kind, location and message; the default clearWarnings
 * empties the list returned by getWarnings.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Warning;

import java.util.List;

/**
 * Collects the warnings found while checking an application or an expression.
 */
public interface WarningCollector {
    void addWarning(Warning.WarningKind kind, LocatedItem loc, String message);

    List<Warning> getWarnings();

    /**
     * Forgets the warnings collected so far.
     * @return whether there were any
     */
    default boolean clearWarnings() {
        List<Warning> w = getWarnings();
        boolean had = !w.isEmpty();
        // Works only when getWarnings returns the collector's own mutable list rather than a copy.
        w.clear();
        return had;
    }
}
