/*
 * Defines the shared base of the transactional-memory table cursors. A subclass supplies
 * createIterator to choose which managed objects to visit. reset fetches a new iterator, and each
 * next call copies the next non-null object into a newly created row, either all fields or only
 * the requested slots. deleteCurrent deletes the row last returned by next. The materialization
 * hooks report success without copying anything, and register does nothing.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.QueryScope;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.runtime.ReadTransaction;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

import java.util.Iterator;

/**
 * A cursor over the rows of a transactional-memory table: it walks managed objects found through
 * an index and copies each into a new row (all fields, or only the slots asked for). The node
 * transaction it runs in keeps it consistent, so it never needs to materialize.
 */
public abstract class DTMCursor extends RuntimeCursor {
    /** Passed as the slot indices to copy every field. */
    public static final int[] ALL_INDICES = new int[0];

    protected final DTMTable table;
    protected final DTMIndex index;
    protected final QueryScope queryScope;
    /**
     * Stays null until reset is called, and becomes null again after clearCursor; while it is
     * null, next returns null.
     */
    private Iterator<ManagedObject> iterator;
    /**
     * Holds the row last returned by next, and is the row deleteCurrent removes.
     */
    private DataClassBase current;

    protected DTMCursor(DTMTable table, DTMIndex index, QueryScope queryScope) {
        this.table = table;
        this.index = index;
        this.queryScope = queryScope;
    }

    /** @return the objects to walk (null for none) */
    protected abstract Iterator<ManagedObject> createIterator();

    @Override
    public void reset() {
        iterator = createIterator();
        current = null;
    }

    @Override
    public DataClassBase next() {
        return next(ALL_INDICES);
    }

    @Override
    public DataClassBase next(int[] slotIndices) {
        // current is cleared first, so a next call that finds no further object returns null and
        // leaves nothing to delete.
        current = null;
        while (iterator != null && iterator.hasNext()) {
            ManagedObject obj = iterator.next();
            // Null entries from the iterator are skipped rather than ending the walk.
            if (obj != null) {
                // Every call builds a new row object, so a row returned earlier is not overwritten
                // by a later call.
                DataClassBase row = table.createDataClass();
                table.copyFromSharedMemory(ManagedObject.getObjectReference(obj), row, slotIndices);
                current = row;
                break;
            }
        }
        return current;
    }

    @Override
    public void deleteCurrent() throws EvalException {
        // deleteCurrent needs a row from next. Calling it twice in a row, or after next returned
        // null, throws.
        if (current == null) {
            throw new EvalException("No current row to delete");
        }
        table.delete(current, QueryTypecheckInfo.QueryScope.LOCAL_NODE);
        // Clearing current here makes a second delete of the same row throw instead of reaching
        // the table again.
        current = null;
    }

    @Override
    public boolean materializeImpl() {
        // Reports materialization as done without copying rows.
        return true;
    }

    @Override
    public void register(ReadTransaction rtxn) {
    }

    @Override
    public boolean hasTransientResults() {
        return true;
    }

    @Override
    public RuntimeTableImpl<?> getConcreteRuntimeTable() {
        return table;
    }

    @Override
    public void clearCursor() throws EvalException {
        // After clearCursor, next returns null until reset builds a new iterator.
        super.clearCursor();
        iterator = null;
        current = null;
    }
}
