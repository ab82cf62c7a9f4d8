package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;

/**
 * A data construct of an application that operators refer to: a query table, a materialized
 * window, a JDBC table or a lock set.
 */
public interface Data extends Item {
    /** @return the schemas of the data the construct holds (e.g. the row schema of a table) */
    Schema[] getDataSchemas();

    /** @return whether an operator using this construct may run in a parallel region */
    boolean canBeTransformedIntoParallelOperator();
}
