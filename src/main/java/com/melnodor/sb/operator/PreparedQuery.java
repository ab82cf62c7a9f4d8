package com.melnodor.sb.operator;

import com.melnodor.sb.CompiledTuple;
import com.melnodor.sb.StreamBaseException;

/**
 * A query over a table, parsed and planned once (see {@link TableAccessor#prepare}) and run many
 * times with different arguments.
 */
public interface PreparedQuery {
    /** @return a tuple of the argument schema, to fill and pass to execute */
    CompiledTuple createArgumentTuple();

    /** Runs the query with the arguments, handing every row found to consumer. */
    void execute(CompiledTuple args, RowConsumer consumer) throws StreamBaseException;

    /** Runs a shareable query against the table of another accessor with the same schema. */
    void execute(CompiledTuple args, TableAccessor table, RowConsumer consumer) throws StreamBaseException;

    /** @return whether the query may run against other tables (see the three-argument execute) */
    boolean isShareable();
}
