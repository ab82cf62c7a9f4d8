/*
 * Keeps a table from value type to JdbcFieldFunctor, filled from JdbcFieldFunctor.standard when
 * the registry is built. put can later override one entry for a data source's own conventions. get
 * fails with IllegalArgumentException for any type without a functor. quoteStrings is only stored
 * here, for callers to read.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.DataType;

import java.util.EnumMap;
import java.util.Map;

/**
 * The {@link JdbcFieldFunctor} of each StreamBase type a JDBC operator can pass as a parameter
 * or read from a result column (int, long, double, bool, string, timestamp, blob).
 */
public class JdbcFieldRegistry {

    /**
     * EnumMap keyed by DataType, so there is at most one functor per type.
     */
    private final Map<DataType, JdbcFieldFunctor> functors = new EnumMap<DataType, JdbcFieldFunctor>(DataType.class);
    private final boolean quoteStrings;

    /**
     * @param quoteStrings whether string values are written into SQL text quoted (for data
     *            sources whose statements are built as text rather than prepared)
     */
    public JdbcFieldRegistry(boolean quoteStrings) {
        this.quoteStrings = quoteStrings;
        // Every enum value is tried, and only those with a standard functor are entered.
        for (DataType t : DataType.values()) {
            JdbcFieldFunctor f = JdbcFieldFunctor.standard(t);
            if (f != null)
                functors.put(t, f);
        }
    }

    public boolean getQuoteStrings() {
        return quoteStrings;
    }

    /** The functor of type t. */
    public JdbcFieldFunctor get(DataType t) {
        JdbcFieldFunctor f = functors.get(t);
        // A type missing from the map and a type mapped to null both end here.
        if (f == null)
            throw new IllegalArgumentException("JDBC operators do not support the " + t.getName() + " type");
        return f;
    }

    /** Replaces the mapping of one type (for data sources with their own conventions). */
    public void put(DataType t, JdbcFieldFunctor functor) {
        // Putting null for a type makes get throw for that type from then on.
        functors.put(t, functor);
    }
}
