/*
 * Has a single abstract method, so a lambda can act as the row handler.
 */
package com.melnodor.sb.operator;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

/**
 * Receives the rows a {@link PreparedQuery} finds, one call per row. Throwing stops the query.
 */
public interface RowConsumer {
    void consume(Tuple row) throws StreamBaseException;
}
