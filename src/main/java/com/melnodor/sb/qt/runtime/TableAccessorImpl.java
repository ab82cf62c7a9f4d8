/*
 * Gives operator code row-level access to a RuntimeTable: primary-key reads, insert, replace,
 * delete, truncate, and preparing predicate or aggregate queries. Every read or write registers
 * the single lock cursor with the table as a read or modify cursor before touching data, and
 * unregisters it in a finally block. Rows passed in must be adapter tuples built by createRow so
 * their underlying data class can be extracted. Rows passed back are read-only tuples over a
 * clone. Query preparation goes to one PreparedQueryFactory made on first use, primary key fields
 * are computed once and cached, and insert and replace stamp the table's modification count into
 * the row when the physical schema has that field.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.operator.PreparedQuery;
import com.melnodor.sb.operator.TableAccessor;
import com.melnodor.sb.qt.gen.QueryMetaData;
import com.melnodor.sb.qt.gen.QueryPlanner;
import com.melnodor.sb.qt.gen.QueryPlanner.Flag;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An implementation of the {@link com.melnodor.sb.operator.TableAccessor}
 * interface to be used at runtime.
 */
public class TableAccessorImpl implements TableAccessor {
    /**
     * Limit value the shorter prepare overloads pass through to the factory.
     */
    public static final int NO_LIMIT = -1;

    /**
     * Every operation delegates to this table; it is fixed for the accessor's lifetime.
     */
    private final RuntimeTable table;
    private PreparedQueryFactory preparedQueryFactory; // Created when the first
						       // query is prepared
    private List<Field> primaryKeyFields; // The fields that are in the primary
					  // key, in the order of the primary
					  // key.
    private RuntimeCursor lockCursor = SynchronizedMaterializationManager.createLockCursor();

    public TableAccessorImpl(RuntimeTable table, RuntimeEnv env) {
        this.table = table;
    }

    @Override
    public Schema getSchema() {
	// The visible schema is what callers see; the hidden schema from getPhysicalSchema may carry
	// extra fields such as the row modify count.
	return table.getVisibleSchema();
    }

    public Schema getPhysicalSchema() {
	return table.getHiddenSchema();
    }

    /** {@inheritDoc} */
    @Override
    public long size(boolean slowAndAccurate) {
	return table.size(slowAndAccurate);
    }

    /** {@inheritDoc} */
    @Override
    public List<Field> getPrimaryKeyFields() {
	// Computed on the first call only; later calls return the same unmodifiable list.
	if (primaryKeyFields == null) {
	    Schema keySchema;
	    try {
		// Index 0 is treated as the primary index; its key schema gives the key field names in key
		// order.
		keySchema = table.getIndex(0).getKeySchema();
	    } catch (EvalException e) {
		// Wrapped unchecked because this method declares no checked exceptions.
		throw new RuntimeException("Error while finding key fields", e);
	    }
	    Schema schema = table.getVisibleSchema();
	    List<Field> list = new ArrayList<Field>(keySchema.getFieldCount());
	    for (Field f : keySchema) {
		try {
		    // Each key field is looked up by name, so the result holds the visible schema's Field
		    // objects. For example, a key (id, region) yields the visible schema's id and region
		    // fields in that order.
		    list.add(schema.getField(f.getName()));
		} catch (TupleException e) {
		    throw new RuntimeException(Msg.format(
			    "Key field {0} missing from schema {1}", f,
			    schema.toHumanString()), e);
		}
	    }
	    primaryKeyFields = Collections.unmodifiableList(list);
	}
	return primaryKeyFields;
    }

    @Override
    public Tuple createRow() {
	// Pairing the table's adapter with a fresh row data class is what checkDowncast later requires
	// of key and row tuples.
	DataClassTupleBase tuple = table.createTupleAdapter();
	tuple.setDataClass(table.createRow());
	return tuple;
    }

    @Override
    public Tuple readPrimary(Tuple pkey) throws StreamBaseException {
	DataClassBase pk = checkDowncast(pkey);
	try {
	    // The lock cursor stays registered as a reader only for the lookup; the finally block
	    // unregisters it even when getPrimary throws.
	    table.registerReadCursor(lockCursor);
	    // The lookup is limited to the local node.
	    DataClassBase row = table.getPrimary(pk, QueryScope.LOCAL_NODE);
	    return protectForReturn(row);
	} catch (EvalException e) {
	    throw new StreamBaseException(
		    "Unexpected error while finding row", e);
	} finally {
	    table.unregisterReadCursor(lockCursor);
	}
    }

    @Override
    public PreparedQuery prepare(String predicate, Schema args) throws StreamBaseException {
        // Defaults: no ordering, no planner flag, NO_LIMIT, not a delete, and local node scope.
        return prepare(predicate, args, OrderDefinition.NONE, Flag.NONE, NO_LIMIT, false, QueryScope.LOCAL_NODE);
    }


    public PreparedQuery prepare(String predicate, Schema args, QueryScope queryScope) throws StreamBaseException {
        return prepare(predicate, args, OrderDefinition.NONE, Flag.NONE, NO_LIMIT, false, queryScope);
    }

    public PreparedQuery prepare(String predicate, Schema args, OrderDefinition orderBy, Flag flag, int limit, boolean isDelete, QueryScope queryScope) throws StreamBaseException {
	// Queries prepared through this overload are not shareable.
	return prepare(predicate, args, orderBy, flag, limit, isDelete, false, queryScope);
    }
    
    private PreparedQueryFactory getFactory() {
        if (preparedQueryFactory == null) {
            preparedQueryFactory = new PreparedQueryFactory(table);
        }
        return preparedQueryFactory;   	
    }
    
    public PreparedQuery prepare(
	    String predicate,
	    Schema args,
	    OrderDefinition orderBy, 
	    QueryPlanner.Flag flag, 
	    int limit,
	    boolean isDelete, 
	    boolean shareable,
	    QueryScope queryScope
	    ) throws StreamBaseException {
       // The two nulls fill factory parameters that this accessor does not expose.
       return getFactory()
        		.prepare(predicate, args, 
        			orderBy, flag, limit, isDelete, 
        			shareable, null, null, queryScope);
    }

    public PreparedQuery prepareAggregate(
	    String predicate,
	    Schema args,
	    String[] aggregateExpressions,
	    String[] groupByExpressions,
	    QueryScope queryScope
	    )throws StreamBaseException {
       return getFactory()
    		.prepareAggregate(predicate, args, 
    			aggregateExpressions, groupByExpressions, 
    			queryScope);
       
    }

    public PreparedQuery prepareAggregate(
	    String predicate, 
	    Schema args,
	    String[] aggregateExpressions, 
	    String[] groupByExpressions,
	    boolean shareable, 
	    QueryScope queryScope
	    ) throws StreamBaseException {
       return getFactory().
               prepareAggregate(predicate, args, 
                   aggregateExpressions, groupByExpressions, 
                   shareable, queryScope);
    }

    private DataClassBase checkDowncast(Tuple pkey) throws StreamBaseException {
	// Any other tuple type is rejected, and so is null, because instanceof is false for null.
	if (pkey instanceof DataClassTupleBase) {
	    final DataClassBase dataClass = ((DataClassTupleBase) pkey)
		    .getDataClass();
	    return dataClass;
	} else {
	    throw new StreamBaseException( 
	    		"Key tuple must come from TableAccessor.createRow()");
	}
    }

    private Tuple protectForReturn(DataClassBase row) {
	// A lookup that found no row gives null back to the caller.
	if (row == null) {
	    return null;
	} else {
	    try {
		// return a read only copy, preventing the user from
		// keeping a pointer to the row permanently.
		DataClassTupleBase adapter = table.createTupleAdapter();
		adapter.setDataClass(row.clone());
		return adapter.createReadOnlyTuple();
	    } catch (CloneNotSupportedException e) {
		// Rethrown unchecked, since a row data class is expected to support clone.
		throw new RuntimeException("Clone is supported", e);
	    }
	}
    }

    /** {@inheritDoc} */
    @Override
    public void insert(Tuple row) throws StreamBaseException {
	// Checked before any cursor registration, so a read-only table fails without touching the lock
	// cursor.
	ensureWritable();
	DataClassBase rowData = checkDowncast(row);
	try {
	    table.registerModifyCursor(lockCursor);
	    setRowModifyCount(rowData);
	    // A null old row makes this a plain insert; replace passes the existing row instead.
	    table.insert(null, rowData);
	} catch (EvalException e) {
	    throw new StreamBaseException(
		    "Unexpected error while inserting row", e);
	} finally {
	    table.unregisterModifyCursor(lockCursor);
	}
    }
    
    /** The row metadata a query operator's write sets (QueryMetaData.getMetaDataForUpdate): the table's modification count. */
    private void setRowModifyCount(DataClassBase row) throws EvalException, TupleException {
	// When the hidden schema lacks the count field, the row is left as it is.
	if (table.getHiddenSchema().hasField(QueryMetaData.ROW_MODIFY_COUNT_FIELD)) {
	    // Wraps the row in a tuple over the hidden schema so the count field, which the visible
	    // schema lacks, can be set by name. A table count of 7 puts 7 in that field.
	    DataClassTupleBase stored = DataClassFactories.getTupleFactory(table.getHiddenSchema(), null).newDataClassTuple();
	    stored.setDataClass(row);
	    stored.setField(QueryMetaData.ROW_MODIFY_COUNT_FIELD, table.getTableModifyCount());
	}
    }

    private void ensureWritable() throws StreamBaseException {
	if (table.isReadOnly()) {
	    throw new StreamBaseException("Read only table");
	}
    }

    /** {@inheritDoc} */
    @Override
    public Tuple replace(Tuple row) throws StreamBaseException {
	ensureWritable();
	DataClassBase newRow = checkDowncast(row);
	DataClassBase oldRow;
	try {
	    table.registerModifyCursor(lockCursor);
	    // newRow serves as its own key; the existing row may be null, in which case insert gets
	    // null as the old row.
	    oldRow = table.getPrimary(newRow, QueryScope.LOCAL_NODE);
	    setRowModifyCount(newRow);
	    table.insert(oldRow, newRow);

	} catch (EvalException e) {
	    throw new StreamBaseException("Unexpected error while replacing row: "+e.toString(),
		    e);
	} finally {
	    table.unregisterModifyCursor(lockCursor);
	}
	// Built after the cursor is unregistered; null when no row had this key.
	return protectForReturn(oldRow);
    }

    /** {@inheritDoc} */
    @Override
    public Tuple delete(Tuple pkey) throws StreamBaseException {
	ensureWritable();
	DataClassBase pk = checkDowncast(pkey);
	DataClassBase oldRow;
	try {
	    table.registerModifyCursor(lockCursor);
	    // Delete runs cluster-wide, unlike the local-node lookups in readPrimary and replace.
	    oldRow = table.delete(pk, QueryScope.CLUSTER_WIDE);
	} catch (EvalException e) {
	    throw new StreamBaseException("Unexpected error while deleting row",
		    e);
	} finally {
	    table.unregisterModifyCursor(lockCursor);
	}
	return protectForReturn(oldRow);
    }

    public RuntimeTable getRuntimeTable() {
	return table;
    }

    /**
     * Truncates a table by removing all rows from a table.
     */
    @Override
    public void truncate() throws StreamBaseException {
	ensureWritable();
	try {
	    table.registerModifyCursor(lockCursor);
	    // Removes every row cluster-wide; failures propagate unwrapped, and the finally block
	    // still unregisters the cursor.
	    table.deleteAll(QueryScope.CLUSTER_WIDE);
	} finally {
	    table.unregisterModifyCursor(lockCursor);
	}
    }

	@Override
	public String toString() {
		return "TableAccessorImpl [table=" + table + ", preparedQueryFactory=" + preparedQueryFactory + ", primaryKeyFields=" + primaryKeyFields + ", lockCursor=" + lockCursor + "]";
	}

}
