/*
 * Declares what the application reads from and sets on a query table during typecheck. This covers
 * its schemas and key, its indexes, its delta stream and access settings, its sharing and
 * replication, truncation, and where its data lives. Concrete tables and tables imported from or
 * bound to other modules both implement it, and visitors tell them apart by the callback each
 * one's visit method picks.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.qt.gen.PlannableTable;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
 * A query table of an application: a concrete table, or a table imported from (or bound to) a
 * table of another module. Its rows have the visible schema; the hidden schema adds the fields
 * the runtime keeps (metadata). Rows are reached through the indexes, the first being the
 * primary key.
 */
public interface AppQueryTable extends PlannableTable, TupleItem {
    /** The alias of a table reference that names no alias. */
    String NO_ALIAS = null;

    String getDescription();

    /**
     * This is the default kind name used in messages, and an implementation can override it.
     */
    default String describeType() {
        return "query table";
    }

    StorageMethod getStorageMethod();

    Schema getKeySchema();

    IndexType getKeyType();

    void setVisibleSchema(Schema visibleSchema) throws com.melnodor.sb.operator.TypecheckException;

    int getIndexCount();

    /**
     * Indexes are numbered from 0, and index 0 is the primary key.
     */
    TableIndex getIndex(int i);

    TableIndex getIndex(IndexType method, List<Schema.Field> fields);

    TableIndex addIndex(TableIndex newIndex) throws StreamBaseException;

    TableIndex addIndex(IndexType method, ExprContext ctxt, LocatedString... fields) throws StreamBaseException;

    TableIndex addIndex(String method, ExprContext exprContext, LocatedString... fields) throws StreamBaseException;

    void updateIndexList(TableIndex ind) throws StreamBaseException;

    Stream getDeltaStream();

    boolean isReadOnly();

    void setReadOnly(boolean readOnly);

    void setReadFilter(String pred);

    boolean isShared();

    boolean isReplicated();

    void markReplicated();

    boolean truncateOnStartup();

    boolean truncateOnShutdown();

    /**
     * Only truncation on shutdown has a setter in this interface; truncation on startup can only
     * be read here.
     */
    void setTruncateOnShutdown(boolean truncate);

    /** @return "Local" or where the rows live */
    String getDataLocation();

    boolean isDataDistributed();

    String getDataDistributionPolicy();

    String getDataMapperType();

    /** @return a description of the table for error messages */
    String describeForError();
}
