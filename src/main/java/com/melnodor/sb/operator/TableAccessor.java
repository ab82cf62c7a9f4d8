package com.melnodor.sb.operator;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import java.util.List;

/**
 * Reads and writes the rows of a query table from a Java operator (see
 * {@code Operator.getTableAccessor}). Rows and keys are tuples made by {@link #createRow()}.
 */
public interface TableAccessor {
    /** @return the schema of the rows */
    Schema getSchema();

    /** @return the number of rows; slowAndAccurate asks for an exact count where counting is costly */
    long size(boolean slowAndAccurate);

    /** @return the fields of the row schema that make up the primary key */
    List<Schema.Field> getPrimaryKeyFields();

    /** @return a new, empty row (also used as a primary key to look rows up) */
    Tuple createRow();

    /** @return the row whose primary key fields equal those of pkey, or null */
    Tuple readPrimary(Tuple pkey) throws StreamBaseException;

    /** Adds the row, replacing any row with the same primary key. */
    void insert(Tuple row) throws StreamBaseException;

    /** Stores the row, returning the row it replaced or null. */
    Tuple replace(Tuple row) throws StreamBaseException;

    /** Deletes the row with pkey's primary key, returning it or null. */
    Tuple delete(Tuple pkey) throws StreamBaseException;

    /** Deletes every row. */
    void truncate() throws StreamBaseException;

    /**
     * @param predicate a boolean expression over the row fields (and the argument fields, named
     * by the argument schema)
     * @param args the schema of the arguments the query takes, may be empty
     */
    PreparedQuery prepare(String predicate, Schema args) throws StreamBaseException;
}
