/*
 * Describes a table-like data construct that queries read and expressions reference as a tuple
 * item, exposing its schemas, visibility and the query table that holds its rows. Metadata access
 * is keyed by a bit set of operations, and getMetaDataTupleItem delegates by default to a lookup
 * in PlannableTable.MetaDataItems.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;

import java.util.List;

/**
 * A data construct holding rows that queries read: a query table or a materialized window
 * (which is implemented by a query table, see {@link #getDelegateAppQueryTable()}). A relation is
 * also the tuple item through which expressions read its current row.
 */
public interface Relation extends Data, com.melnodor.sb.expr.TupleItem {
    Schema getSchema();

    TableSchema getTableSchema();

    TableVisibility getVisibility();

    /** @return whether the relation is a placeholder bound to a table outside the module */
    boolean isInput();

    /** @return the query table that holds the rows */
    AppQueryTable getDelegateAppQueryTable();

    /**
     * @param operations a bit set of the operations (read, write, ...) an access performs
     * @return the metadata fields those operations maintain or read
     */
    List<MetaDataEntry> getApplicableMetaData(int operations);

    /**
     * @return the tuple item through which expressions read the metadata (named by alias) that
     * the given operations maintain; the same item is returned for the same relation and operations
     */
    default com.melnodor.sb.expr.TupleItem getMetaDataTupleItem(int operations) {
        // The item is not built here; it comes from MetaDataItems.get, keyed on this relation and
        // the operations bits.
        return com.melnodor.sb.qt.gen.PlannableTable.MetaDataItems.get(this, operations);
    }
}
