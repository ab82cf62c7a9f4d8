package com.melnodor.sb.qt.dtm.runtime;

import com.lanbeto.platform.KeyComparisonOperator;
import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyFieldValueRangeList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyOrderedBy;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.NativeRuntime;
import com.lanbeto.platform.QueryScope;
import com.melnodor.sb.CompiledTuple;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.memory.runtime.RuntimeIndexImpl;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an index on a DTM table.
 *
 */
public abstract class DTMIndex extends RuntimeIndexImpl {
    private static final Logger logger = LoggerFactory.getLogger(DTMIndex.class);

    /**
     * Representation of a key field.
     * Order is significant since it follows the key schema.
     *
     */
    private static class KeyField {
        /**
         * DTM field containing the key value.
         */
        String dtm_field;

        /**
         * DCB field containing the key value.
         */
        String dcb_field;

        /**
         * DCB data type of the key field.
         */
        DataType dcb_type;

        @Override
        public String toString() {
            return "KeyField [dtm_field=" + dtm_field + ", dcb_field=" + dcb_field
                    + ", dcb_type=" + dcb_type + "]";
        }
    }

    /**
     * List of key fields.
     */
    private final List<KeyField> m_keyFields;

    /**
     * Key name in the table.
     * This is either Primary or Secondary_N where N is the index
     * number.
     */
    private final String m_keyName;

    /**
     * True if the key is to have unique values.
     */
    private final boolean m_keyUnique;

    /**
     * Reference to our table.
     */
    private final DTMTable m_table;

    /**
     * Name of the primary key.
     */
    final static String PRIMARY_KEY_NAME = "Primary";

    /**
     * @param table the table the index is on
     * @param keySchema the schema for the key
     * @param type the index type
     * @param indexNum the number for this index
     * @param comparators the comparators for the index
     * @param indexFields the names of the fields in the index
     */
    public DTMIndex(DTMTable table, Schema keySchema, IndexType type, int indexNum,
        Comparator<DataClassBase>[] comparators, List<String> indexFields) {
        super(table, type, keySchema, indexNum, indexFields);
        // This is only an initial capacity; flattened tuple fields can add more entries than the
        // key schema has fields.
        m_keyFields = new ArrayList<KeyField>(keySchema.getFieldCount());
        m_table = table;
        // Must match the key name declared on the DTM type. For example, index 2 becomes
        // "Secondary_2".
        m_keyName = indexNum == 0 ? PRIMARY_KEY_NAME : "Secondary_" + indexNum;
        // Only the primary key (index 0) is unique. Secondary keys always allow duplicates, so
        // equalityIterator runs a multi-row query for them.
        m_keyUnique = indexNum == 0;
        logger.debug("creating index [{}]: name = {}, type = {}, unique = {}",
            indexNum, m_keyName, type, m_keyUnique);
        // Key fields are added in key-schema order, and every query below adds its values in this
        // same order. A tuple field is flattened one level into dotted names: a tuple field "a"
        // with fields x and y yields "a.x" and then "a.y".
        for (Schema.Field field : keySchema) {
            if (field.getCompleteDataType().getDataType().equals(DataType.TUPLE)) {
                logger.debug("skipping tuple field = {}", field.getName());
                Schema tupleSchema = field.getCompleteDataType().getSchema();
                for (Schema.Field tupleField : tupleSchema.getFields()) {
                    // Nested tuples inside a key tuple are not supported, so flattening goes only
                    // one level deep.
                    assert !tupleField.getCompleteDataType().getDataType().equals(DataType.TUPLE) : field + ":" + tupleField;
                    addKeyField(field.getName() + "." + tupleField.getName());
                }
            } else {
                addKeyField(field.getName());
            }
        }
    }

    /**
     * Add a key.
     * This gets the DTM field and creates a key field pointing at it.
     *
     * @param name the name of the key to add
     */
    private void addKeyField(String name) {
        // Every key name, including dotted tuple names, must resolve to a DTM field on the table.
        DtmField df = m_table.getDTMField(name);
        // create the keyfield and stash away the DTM field name
        KeyField kf = new KeyField();
        kf.dtm_field = df.getDtmFieldName();
        // The DCB name may be absent and stored as null. Such a key field cannot be read from a
        // row, because getValueFromRow asserts it is non-null.
        kf.dcb_field = df.getDcbFieldName().orElse(null);
        kf.dcb_type = df.getDcbDataType();
        m_keyFields.add(kf);
        logger.debug("index {} key field: dtm_field = {}, dcb_field = {}, data type = {}", m_keyName, kf.dtm_field, kf.dcb_field, kf.dcb_type);
    }

    @Override
    public DTMTable getTable() {
        return (DTMTable) super.getTable();
    }

    /**
     * Only the scope-taking overloads are supported on this index. This one fails under assertions
     * and otherwise returns null.
     */
    @Override
    public DTMEqualityCursor createEqualityCursor() {
        assert false : "equality cursor " + this;
        return null;
    }

    /**
     * Same as createEqualityCursor(): use the overload that takes a QueryScope.
     */
    @Override
    public DTMRangeCursor createRangeCursor(Direction dir) {
        assert false : "range cursor " + this;
        return null;
    }

    /**
     * Same as createEqualityCursor(): use the overload that takes a QueryScope.
     */
    @Override
    public RuntimeCursor createInCursor() {
        assert false : "in cursor " + this;
        return null;
    }

    /**
     * Same as createEqualityCursor(): use the overload that takes a QueryScope.
     */
    @Override
    public RuntimeCursor createAllRowsCursor(Direction dir) {
        assert false : "all rows cursor " + this;
        return null;
    }

    @Override
    public RuntimeCursor createEqualityCursor(QueryTypecheckInfo.QueryScope queryScope) {
        // The typecheck scope is mapped to the platform scope that the cursor passes to its
        // queries.
        return new DTMEqualityCursor(getTable(), this, DtmUtils.mapQueryScope(queryScope));
    }

    @SuppressWarnings("deprecation")
    @Override
    public RuntimeCursor createInCursor(QueryTypecheckInfo.QueryScope queryScope) {
        return new DTMInRuntimeCursor(this, DtmUtils.mapQueryScope(queryScope));
    }

    @Override
    public RuntimeCursor createRangeCursor(Direction dir, QueryTypecheckInfo.QueryScope queryScope) {
        return new DTMRangeCursor(getTable(), this, dir, DtmUtils.mapQueryScope(queryScope));
    }

    @Override
    public RuntimeCursor createAllRowsCursor(Direction dir, QueryTypecheckInfo.QueryScope queryScope) {
        return new DTMAllRowsCursor(getTable(), this, dir, DtmUtils.mapQueryScope(queryScope));
    }

    /**
     * extract value for the keyfield in the DCB object and set it in
     * the KeyFieldValueList.
     *
     * @param row the row to extract the key field from
     * @param kf the key field
     * @param fvl the KeyFieldValueList we're adding to.
     */
    private void addKeyFieldValue(DataClassBase row, KeyField kf, KeyFieldValueList fvl)
    {
        assert kf.dtm_field != null : kf;
        fvl.add(kf.dtm_field, getValueFromRow(kf, row));
    }

    /**
     * Get the value of the key field from the row
     * @param kf the keyfield
     * @param row the row
     * @return the value
     */
    private Object getValueFromRow(KeyField kf, DataClassBase row) {
        Object value = null;
        try {
            assert kf.dcb_field != null: kf;
            // getDeclaredField looks only at the row's own class, not its superclasses, so the DCB
            // field must be declared directly on the concrete data class. No accessibility
            // override is made, so a field the caller cannot access ends up as a
            // StreamBaseRuntimeException.
            Field field = row.getClass().getDeclaredField(kf.dcb_field);
            Class<?> fieldType = field.getType();
            // The value's Java type must be what the DTM key field stores. TIMESTAMP is read as a
            // long and BOOL as a byte, not as boolean.
            switch (kf.dcb_type) {
                case INT:
                    assert fieldType.isAssignableFrom(int.class) : field;
                    value = field.getInt(row);
                    break;

                case LONG:
                    assert fieldType.isAssignableFrom(long.class) : field;
                    value = field.getLong(row);
                    break;

                case DOUBLE:
                    assert fieldType.isAssignableFrom(double.class) : field;
                    value = field.getDouble(row);
                    break;

                case STRING:
                    assert fieldType.isAssignableFrom(String.class) : field;
                    value = field.get(row);
                    break;

                case TIMESTAMP:
                    assert fieldType.isAssignableFrom(long.class) : field;
                    value = field.getLong(row);
                    break;

                case BOOL:
                    assert fieldType.isAssignableFrom(byte.class) : field;
                    value = field.getByte(row);
                    break;

                // Because the key value is the serialized bytes, two values match only when they
                // serialize to identical bytes.
                case BLOB:
                case LIST:
                case TUPLE:
                case CAPTURE:
                case FUNCTION:
                    // complex values are keyed by their serialized form
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    new ObjectOutputStream(bos).writeObject(field.get(row));
                    value = bos.toByteArray();
                    break;

                // With assertions disabled, an unsupported type adds a null key value instead of
                // failing.
                default:
                    assert false : "unsupported type " + kf.dcb_type;
            }
            return value;
        } catch (NoSuchFieldException | IllegalAccessException | IOException ex) {
            throw new StreamBaseRuntimeException(ex);
        }
    }

    /**
     * Find an object in the index
     *
     * @param rowData the data to search for
     * @param lockMode the requested lock mode
     * @return the single object matching the data or null
     */
    ManagedObject findObject(DataClassBase rowData, LockMode lockMode,
            com.lanbeto.platform.QueryScope queryScope) {
        // Every key field is bound by equality, so at most one object can match on a unique key.
        // getSingleResult returns null when none does.
        KeyManager<ManagedObject> km = new KeyManager<>();
        // The table path and key name together select the DTM key to query.
        KeyQuery<ManagedObject> kq = km.createKeyQuery(getTable().getPath().toString(),
            m_keyName);

        KeyFieldValueList fvl = new KeyFieldValueList();
        // The scope is set before the query is defined, and the same order is followed in every
        // query below.
        kq.setQueryScope(queryScope);
        for (KeyField kf : m_keyFields) {
            logger.trace("key {}: dtm_field = {}, dcb_field = {}", m_keyName, kf.dtm_field, kf.dcb_field);
            addKeyFieldValue(rowData, kf, fvl);
        }
        kq.defineQuery(fvl);

        logger.trace("find query: {}", kq);
        return kq.getSingleResult(lockMode);
    }

    /**
     * Adapts the single result of a unique-key lookup to an Iterator. A null row gives an iterator
     * with no elements.
     */
    private static class SingleRowIterator implements Iterator<ManagedObject> {
        private ManagedObject m_row;
        private boolean m_hasNext;

        public SingleRowIterator(ManagedObject row) {
            m_row = row;
            m_hasNext = m_row != null;
        }

        @Override
        public boolean hasNext() {
            return m_hasNext;
        }

        @Override
        public ManagedObject next() {
            // Yields the row once; any later call throws, as the Iterator contract requires.
            if (m_hasNext) {
                m_hasNext = false;
                return m_row;
            }
            throw new NoSuchElementException("Called next when hasNext() was false.");
        }

        @Override
        public void remove() {
        }

    }

    /**
     * Queries the index for rows equal to the key.
     * @param key the value to search for.
     * @return an iterator over the rows matching the index
     */
    Iterator<ManagedObject> equalityIterator(DataClassBase key,
            com.lanbeto.platform.QueryScope queryScope) {
        Iterator<ManagedObject> iter;
        if (m_keyUnique) {
            iter = new SingleRowIterator(findObject(key, LockMode.READLOCK,
                    queryScope));
        } else {
            KeyManager<ManagedObject> km = new KeyManager<>();
            KeyQuery<ManagedObject> kq = km.createKeyQuery(getTable().getPath().toString(),
                    m_keyName);
            KeyFieldValueList fvl = new KeyFieldValueList();

            kq.setQueryScope(queryScope);
            logger.trace("key: table = {}, key = {}", getTable().getPath().toString(), m_keyName);
            for (KeyField kf : m_keyFields) {
                logger.trace("key: dtm_field = {}, dcb_field = {}", kf.dtm_field, kf.dcb_field);
                addKeyFieldValue(key, kf, fvl);
            }
            kq.defineQuery(fvl);
            logger.trace("equality query: {}", kq);
            iter = kq.getResults(LockMode.READLOCK).iterator();
        }
        return iter;
    }

    /**
     * extract value for the keyfield in the row and add it to the
     * KeyFieldValueRangeList with the Comparison Operator.
     * @param row the row to extract the key field from
     * @param kf the key field
     * @param fvl the KeyFieldValueList we're adding to.
     * @param op the comparison operator
     */
    private void addRangeField(DataClassBase row, KeyField kf, KeyFieldValueRangeList fvl,
            KeyComparisonOperator op)
    {
        assert kf.dtm_field != null : kf;
        fvl.add(kf.dtm_field, getValueFromRow(kf, row), op);
    }

    /**
     * Get an iterator over a range of objects in the table delimited by the
     * start and end objects.
     * @param start the row containing the starting values for the range
     * @param startPrefix the number of fields in the start row to match
     * @param end the row containing the end values for the range
     * @param endPrefix the index defined prefix to use in the range
     * @param orderBy the order of the results
     * @return an iterator over the index
     */
    private Iterator<ManagedObject> _rangeIterator(DataClassBase start, int startPrefix,
            DataClassBase end, int endPrefix, KeyOrderedBy orderBy, QueryScope queryScope) {
        KeyManager<ManagedObject> km = new KeyManager<>();
        KeyQuery<ManagedObject> kq = km.createKeyQuery(getTable().getPath().toString(),
            m_keyName);

        KeyFieldValueRangeList fvl = new KeyFieldValueRangeList();
        kq.setQueryScope(queryScope);
        // The both-zero case is routed to _positionIterator by rangeIterator before reaching here.
        assert startPrefix > 0 || endPrefix > 0; // if both are zero then we're copying the whole table
        int startkeyIdx = 0;
        int endkeyIdx = 0;
        // startkeyIdx and endkeyIdx count key positions, so only the leading fields are bound.
        // Example: for key (a, b, c) with startPrefix 2 and endPrefix 1, the query is a >=
        // start.a, b >= start.b, a <= end.a. Field c stays unbounded.
        for (KeyField kf : m_keyFields) {
            logger.trace("key: dtm_field = {}, dcb_field = {}", kf.dtm_field, kf.dcb_field);
            if (startkeyIdx++ < startPrefix) {
                addRangeField(start, kf, fvl, KeyComparisonOperator.GTE);
            }
            if (endkeyIdx++ < endPrefix) {
                addRangeField(end, kf, fvl, KeyComparisonOperator.LTE);
            }
        }
        kq.defineQuery(fvl);

        logger.trace("range query: {}", kq);
        return kq.getResults(orderBy, LockMode.READLOCK).iterator();
    }


    /**
     * Get an iterator over a range of objects in the table delimited by the
     * start and end objects.
     * If both prefixes are zero the whole index is iterated, which yields
     * null for an empty table.
     * @param start the row containing the starting values for the range
     * @param startPrefix the number of fields in the start row to match
     * @param end the row containing the end values for the range
     * @param endPrefix the index defined prefix to use in the range
     * @param dir the ordering on the iterator.
     * @return an iterator over the index or null
     */
    Iterator<ManagedObject> rangeIterator(DataClassBase start, int startPrefix,
            DataClassBase end, int endPrefix, Direction dir, QueryScope queryScope) {
        // Direction.NONE is treated as ascending.
        KeyOrderedBy orderBy = (dir == Direction.NONE || dir == Direction.ASCENDING) ? KeyOrderedBy.ASCENDING : KeyOrderedBy.DESCENDING;
        // Note that this path returns null for an empty table rather than an empty iterator.
        if (startPrefix == 0 && endPrefix == 0) {
            return _positionIterator(orderBy, queryScope);
        } else {
            return _rangeIterator(start, startPrefix, end, endPrefix, orderBy, queryScope);
        }
    }

    /**
     * @param typeName the name of the type to iterate
     * @return an iterator over the type
     */
    Iterator<ManagedObject> extentIterator(String typeName, QueryScope queryScope) {
        // Walks the whole type in extent order, ignoring this index's key.
        return NativeRuntime.extent(typeName,  queryScope, LockMode.READLOCK).iterator();
    }

    /**
     * @param orderBy the order of the results
     * @return an ordered iterator over the whole index or null if the table is empty
     */
    private Iterator<ManagedObject> _positionIterator(KeyOrderedBy orderBy,
            QueryScope queryScope) {
        KeyManager<ManagedObject> km = new KeyManager<>();
        KeyQuery<ManagedObject> kq = km.createKeyQuery(getTable().getPath().toString(),
            m_keyName);

        KeyFieldValueRangeList fvl = new KeyFieldValueRangeList();
        kq.setQueryScope(queryScope);
        // A query needs bounds, so the extreme row is found first. Its full key then becomes a GTE
        // bound for ascending or an LTE bound for descending, which covers every row in order.
        ManagedObject obj = orderBy == KeyOrderedBy.ASCENDING
            ? kq.getMinimumResult(LockMode.READLOCK)
            : kq.getMaximumResult(LockMode.READLOCK);
        // Callers must handle null here. No empty iterator is built.
        if (obj == null) {
            // there are no instances in the table.
            return null;
        } else {
            // build a data class for the start values
            DataClassBase dbc = m_table.createDataClass();
            // Every key field of dbc must be filled before addRangeField reads it below.
            m_table.copyFromSharedMemory(ManagedObject.getObjectReference(obj), dbc, DTMCursor.ALL_INDICES);
            KeyComparisonOperator kop = orderBy == KeyOrderedBy.ASCENDING
                ? KeyComparisonOperator.GTE : KeyComparisonOperator.LTE;
            logger.trace("ordered query: found {}: {}", orderBy, obj);
            for (KeyField kf : m_keyFields) {
                addRangeField(dbc, kf, fvl, kop);
            }
            kq.defineQuery(fvl);

            logger.trace("ordered iterator query: {}", kq);
            return kq.getResults(orderBy, LockMode.READLOCK).iterator();
        }
    }

    /**
    * @param dir the direction to iterate the type.
    * @return an ordered iterator over the type
    */
   Iterator<ManagedObject> orderedExtentIterator(Direction dir, QueryScope queryScope) {
       // Unlike rangeIterator, NONE is not accepted here.
       assert dir == Direction.DESCENDING || dir == Direction.ASCENDING;
       KeyOrderedBy orderBy = dir == Direction.ASCENDING ? KeyOrderedBy.ASCENDING : KeyOrderedBy.DESCENDING;

       return _positionIterator(orderBy, queryScope);
   }

    /**
     * Read objects from SharedMemory and create tuples for
     * them.
     *
     * @param startIndex the index of the object we want
     * @param totalCount the number of objects requested
     * @return the retrieved objects as Tuples
     */
    Tuple[] getObjects(int startIndex, int totalCount, QueryScope queryScope) {
        int endIndex = startIndex + totalCount;
        final List<CompiledTuple> tuples = new ArrayList<>(totalCount);
        int count = 0;
        // Indexes other than BTREE have no usable ordering, so positions count along the extent's
        // own iteration order.
        if (getType() != IndexType.BTREE) {
            // unordered scan over the type's extent
            for (ManagedObject obj : NativeRuntime.extent(m_table.getTypeName(),
                    queryScope, LockMode.READLOCK)) {
                if (count >= endIndex) {
                    break;
                }
                // Objects before startIndex are skipped but still counted, so paging costs grow
                // with startIndex.
                if (count >= startIndex) {
                    byte[] objRef = ManagedObject.getObjectReference(obj);
                    DataClassBase dc = m_table.createDataClass();
                    // The cast selects the int[] overload of copyFromSharedMemory.
                    NativeRuntime.copyFromSharedMemory(objRef, dc, (int[])null);
                    DataClassTupleBase t = m_table.createTupleAdapter();
                    t.setDataClass(dc);
                    tuples.add(t);
                }
                count++;
            }
        } else {
            // to get ordered results from a b-tree index we do it in two steps.
            // get the minimum result and then get all rows greater than or equal to it.
            KeyManager<ManagedObject> km = new KeyManager<>();
            KeyQuery<ManagedObject> kq = km.createKeyQuery(getTable().getPath().toString(),
                    m_keyName);

            KeyFieldValueRangeList fvl = new KeyFieldValueRangeList();
            kq.setQueryScope(queryScope);
            // An empty table gives a null minimum, and the method returns an empty array.
            ManagedObject mobj = kq.getMinimumResult(LockMode.READLOCK);
            if (mobj != null) {
                // build a data class for the start values
                DataClassBase dbc = m_table.createDataClass();
                byte[] objRef = ManagedObject.getObjectReference(mobj);
                // The key fields must be populated in dbc before they are used as the lower bounds
                // below.
                NativeRuntime.copyFromSharedMemory(objRef, dbc, DTMCursor.ALL_INDICES);
                for (KeyField kf : m_keyFields) {
                    addRangeField(dbc, kf, fvl, KeyComparisonOperator.GTE);
                }
                kq.defineQuery(fvl);

                logger.trace("ordered extent query: {}", kq);
                for (ManagedObject obj : kq.getResults(KeyOrderedBy.ASCENDING, LockMode.READLOCK)) {
                    if (count >= endIndex) {
                        break;
                    }
                    if (count >= startIndex) {
                        objRef = ManagedObject.getObjectReference(obj);
                        DataClassBase dc = m_table.createDataClass();
                        NativeRuntime.copyFromSharedMemory(objRef, dc, (int[])null);
                        DataClassTupleBase t = m_table.createTupleAdapter();
                        t.setDataClass(dc);
                        tuples.add(t);
                    }
                    count++;
                }
            }
        }
        // count is the scan position reached, not the number of tuples returned.
        logger.trace("found {} instances", count);
        return tuples.toArray(new Tuple[tuples.size()]);
    }
    @Override
    public String toString() {
        return "DTMIndex [m_keyFields=" + m_keyFields + ", m_keyName=" + m_keyName + ", m_keyUnique=" + m_keyUnique + ", m_table=" + m_table + "]";
    }
}
