/*
 * Runtime in-memory table that builds one MemoryRuntimeIndex per key schema when constructed,
 * index 0 being the primary key. Both public constructors lead to a private one. That constructor
 * maps each key field to a hidden-schema field name, builds an ascending comparator over those
 * fields and registers the index under its number. Rows are data class objects of the hidden
 * schema, and a tuple factory built over the visible and hidden schemas makes adapters for them. A
 * static helper empties a table at shutdown without letting evaluation failures escape.
 */
package com.melnodor.sb.qt.memory.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.DataClassTupleFactory;
import com.melnodor.sb.qt.runtime.ComparatorFactory;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Path;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A query table kept in the heap of the engine ({@link MemoryRuntimeTable}): its rows (data
 * classes of the hidden schema) are held by one {@link MemoryRuntimeIndex} per table index, index
 * 0 being the primary (unique) key.
 * Each index orders the rows by its key fields, ascending, with a comparator generated for the
 * table's hidden schema.
 */
public class HeapRuntimeTable extends MemoryRuntimeTable<MemoryRuntimeIndex> {

    /** A heap index of this table. */
    private static final class Index extends MemoryRuntimeIndex {
        /**
         * Adds nothing to MemoryRuntimeIndex; it makes the abstract base instantiable for this
         * table.
         */
        Index(RuntimeTableImpl<?> table, IndexType type, Schema keySchema, int number, List<String> fields,
              Comparator<DataClassBase> comparator) {
            super(table, type, keySchema, number, fields, comparator);
        }
    }

    /**
     * Built once from both schemas, the environment and the capture manager; every tuple adapter
     * comes from it.
     */
    private final DataClassTupleFactory rowFactory;

    /**
     * @param keySchemas the key schema of each index, the primary key first; the key fields are
     *        fields of the hidden schema
     * @param indexTypes the type of each index (same length as keySchemas)
     */
    public HeapRuntimeTable(Module containingModule, Path path, Schema hiddenSchema, Schema visibleSchema,
                            Schema[] keySchemas, IndexType[] indexTypes, boolean truncateOnStartUp,
                            String description, boolean isShared, boolean readOnly) {
        // A null module gives a null environment instead of failing.
        this(containingModule, containingModule == null ? null : containingModule.getEnv(), path, hiddenSchema,
             visibleSchema, keySchemas, indexTypes, truncateOnStartUp, description, isShared, readOnly);
    }

    /**
     * A table outside any module (a scratch table of a tool or test), whose tuples belong to the
     * environment env.
     */
    public HeapRuntimeTable(RuntimeEnv env, Path path, Schema hiddenSchema, Schema visibleSchema,
                            Schema[] keySchemas, IndexType[] indexTypes, boolean readOnly) {
        // A table made this way is never truncated on start-up, has no description and is not
        // shared.
        this(null, env, path, hiddenSchema, visibleSchema, keySchemas, indexTypes, false, null, false, readOnly);
    }

    private HeapRuntimeTable(Module containingModule, RuntimeEnv env, Path path, Schema hiddenSchema,
                             Schema visibleSchema, Schema[] keySchemas, IndexType[] indexTypes,
                             boolean truncateOnStartUp, String description, boolean isShared, boolean readOnly) {
        super(containingModule, path, hiddenSchema, visibleSchema, truncateOnStartUp, description, isShared, null,
              readOnly);
        // At least one key schema is required, because index 0 is the primary key.
        if (keySchemas == null || keySchemas.length == 0) {
            throw new IllegalArgumentException("Table " + path + " needs a primary key");
        }
        for (int i = 0; i < keySchemas.length; i++) {
            List<String> fields = new ArrayList<String>();
            boolean visibleKey = true;
            for (int f = 0; f < keySchemas[i].getFieldCount(); f++) {
                // Key field names are resolved against the hidden schema first, so a key named by
                // a metadata alias sorts on the hidden field it stands for.
                fields.add(rowFieldName(hiddenSchema, keySchemas[i].getField(f).getName()));
                // One field missing from the visible schema clears the flag for the whole key. For
                // example, key (a, b) with b only hidden gets a null field list.
                visibleKey &= visibleSchema.hasField(fields.get(f));
            }
            // The same ascending comparator over the resolved fields both orders the index and
            // matches keys in lookups.
            Comparator<DataClassBase> comparator = ComparatorFactory.createComparator(hiddenSchema,
                new OrderDefinition(fields.toArray(new String[0]), Direction.ASCENDING));
            // A missing array, a short array or a null entry gives BTREE. For example, one type
            // for three keys leaves indexes 1 and 2 as BTREE.
            IndexType type = indexTypes != null && i < indexTypes.length && indexTypes[i] != null ? indexTypes[i]
                : IndexType.BTREE;
            // a key over hidden fields (metadata, index expressions) has no field list: the planner
            // rebuilds indexes by field name against the visible schema
            registerIndex(i, new Index(this, type, keySchemas[i], i, visibleKey ? fields : null, comparator));
        }
        this.rowFactory = DataClassFactories.getTupleFactory(visibleSchema, hiddenSchema, env, getCaptureManager());
    }

    /**
     * @return the row field a key field stands for: the field of that name, or for a metadata
     *         index the hidden field of the metadata alias (e.g. sequenceId)
     */
    static String rowFieldName(Schema hiddenSchema, String keyField) {
        // A key field that already names a hidden field is used as is, before any alias mapping.
        if (hiddenSchema.hasField(keyField)) {
            return keyField;
        }
        String name = com.melnodor.sb.runtime.MetaDataEntry.getFieldNameForAlias(keyField);
        // The key field name comes back unchanged when the alias has no mapping or the mapped
        // field is not in the hidden schema.
        return name != null && hiddenSchema.hasField(name) ? name : keyField;
    }

    public DataClassBase createRow() {
        // A row object for the hidden schema, the layout every index comparator is built over.
        return DataClassFactories.getDataClass(getHiddenSchema());
    }

    public DataClassTupleBase createTupleAdapter() {
        return rowFactory.newDataClassTuple();
    }

    /**
     * Empties a table at module shutdown (for tables declared to be truncated on shutdown); a
     * failure is only logged, shutdown goes on.
     */
    public static void truncate(com.melnodor.sb.qt.runtime.RuntimeTable table) {
        // A null table is ignored.
        if (table == null) {
            return;
        }
        try {
            // Deletes every row with LOCAL_NODE scope. Only EvalException is caught and logged;
            // other exceptions propagate.
            table.deleteAll(QueryTypecheckInfo.QueryScope.LOCAL_NODE);
        } catch (EvalException e) {
            com.melnodor.sb.util.Msg.warn("Cannot truncate table {0} at shutdown: {1}", table.getPath(), e.getMessage());
        }
    }

    @Override
    public String toString() {
        return "HeapRuntimeTable[" + getPath() + " " + Arrays.asList(getIndexes()) + "]";
    }
}
