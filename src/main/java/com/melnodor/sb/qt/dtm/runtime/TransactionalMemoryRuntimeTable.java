/*
 * Sets up a query table whose rows live in the node's transactional memory. The constructor first
 * builds the table configuration from the key schemas: the first is the primary key and each later
 * one a secondary index. It hands that configuration to the DTMTable base, then registers one
 * Index per key schema with the same number and type. Rows are created as data classes of the
 * hidden schema and are adapted to tuples through a factory over the visible and hidden schemas.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.DataClassTupleFactory;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.util.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * A query table kept in the node's transactional memory ({@link DTMTable}): each row is a managed
 * object of a type named after the table's path, found through the type's keys (the primary key
 * and one secondary key per index); rows are read and written as data classes of the table's
 * hidden schema.
 */
public class TransactionalMemoryRuntimeTable extends DTMTable {

    /** An index of this table: a key of the table's managed type. */
    private static final class Index extends DTMIndex {
        /**
         * Passes null for the argument that follows the index number; fields is null for a key
         * over hidden fields.
         */
        Index(DTMTable table, Schema keySchema, IndexType type, int indexNum, List<String> fields) {
            super(table, keySchema, type, indexNum, null, fields);
        }
    }

    private final DataClassTupleFactory rowFactory;

    /**
     * @param keySchemas the key schema of each index, the primary key first
     * @param indexTypes the type of each index (same length as keySchemas; null entries: BTREE)
     */
    public TransactionalMemoryRuntimeTable(Module containingModule, Path path, StorageMethod storageMethod,
                                           Schema hiddenSchema, Schema visibleSchema, Schema[] keySchemas,
                                           IndexType[] indexTypes, boolean truncateOnStartUp, String description,
                                           boolean isShared, String dataLocation, boolean readOnly)
            throws StreamBaseException {
        // config runs while the arguments of the super call are evaluated, so a missing primary
        // key fails before the base table is built; the index numbers registered below follow the
        // order in which config added them.
        super(config(keySchemas, indexTypes, truncateOnStartUp), storageMethod, containingModule, path, hiddenSchema,
              visibleSchema, description, isShared, dataLocation, false, null, null, readOnly);
        for (int i = 0; i < keySchemas.length; i++) {
            List<String> fields = new ArrayList<String>();
            boolean visibleKey = true;
            for (int f = 0; f < keySchemas[i].getFieldCount(); f++) {
                fields.add(keySchemas[i].getField(f).getName());
                // The field list is kept only when every key field is also in the visible schema;
                // a single hidden field, such as a metadata field, makes the index register with
                // null.
                visibleKey &= visibleSchema.hasField(fields.get(f));
            }
            // a key over hidden fields (metadata) has no field list, as in a heap table
            registerIndex(new Index(this, keySchemas[i], type(indexTypes, i), i, visibleKey ? fields : null));
        }
        // Built after the indexes are registered; with no containing module the factory gets a
        // null environment.
        this.rowFactory = DataClassFactories.getTupleFactory(visibleSchema, hiddenSchema,
            containingModule == null ? null : containingModule.getEnv(), getCaptureManager());
    }

    private static IndexType type(IndexType[] types, int i) {
        // Falls back to BTREE when the array is null, is shorter than the key schemas, or holds
        // null at i; with a one-element array and three key schemas, indexes 1 and 2 are BTREE.
        return types != null && i < types.length && types[i] != null ? types[i] : IndexType.BTREE;
    }

    private static DTMTableConfig config(Schema[] keySchemas, IndexType[] types, boolean truncate) {
        // Rejects a null or empty key schema array, because index 0 must be the primary key.
        if (keySchemas == null || keySchemas.length == 0) {
            throw new IllegalArgumentException("A table in transactional memory needs a primary key");
        }
        DTMTableConfig config = new DTMTableConfig(keySchemas[0], type(types, 0), truncate);
        for (int i = 1; i < keySchemas.length; i++) {
            config.addIndex(keySchemas[i], type(types, i));
        }
        return config;
    }

    @Override
    public DataClassBase createDataClass() {
        return DataClassFactories.getDataClass(getHiddenSchema());
    }

    /**
     * A row is a data class of the hidden schema, the same as createDataClass gives.
     */
    public DataClassBase createRow() {
        return createDataClass();
    }

    /**
     * Each call asks the factory for a new tuple adapter over the visible and hidden schemas.
     */
    public DataClassTupleBase createTupleAdapter() {
        return rowFactory.newDataClassTuple();
    }
}
