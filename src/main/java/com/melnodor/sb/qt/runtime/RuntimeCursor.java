/*
 * Defines the cursor contract that tables and indexes implement: reset starts a walk, and next
 * returns rows until it returns null. The cursor kinds that take them choose their rows with
 * setKey, setKeys or setRange, and by default each of these refuses. The final materialize wraps
 * the subclass's materializeImpl with a flag, so copying happens at most once per walk until
 * clearCursor.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.DeadlockNode;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Walks the rows a query selects from a table. A cursor is registered with the table's
 * {@link MaterializationManager} while it is open; when the table is about to change under an
 * open cursor, the manager asks the cursor to {@link #materialize()} (copy what it still has to
 * return) so the change cannot disturb it.
 */
public abstract class RuntimeCursor {
    /** Links of the manager's list of open read cursors. */
    RuntimeCursor readCursorPrev;
    RuntimeCursor readCursorNext;

    private boolean materialized;

    /** Starts (or restarts) the walk. */
    public abstract void reset() throws EvalException;

    /** @return the next row, or null at the end */
    public abstract DataClassBase next() throws EvalException;

    /**
     * @param slotIndices the fields the caller will read (a cursor may fetch only those)
     * @return the next row, or null at the end
     */
    public DataClassBase next(int[] slotIndices) throws EvalException {
        // The default ignores slotIndices and fetches the whole row, which any caller must accept.
        return next();
    }

    /** Sets the key an equality cursor looks for (a row of the table with the key fields set). */
    public void setKey(DataClassBase key) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " takes no key");
    }

    /** Sets the keys an IN cursor looks for, in the order their rows are returned. */
    public void setKeys(Collection<DataClassBase> keys) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " takes no keys");
    }

    /**
     * Sets the range of a range cursor: the rows whose first startPrefix key fields are at least
     * start's and whose first endPrefix key fields are at most end's (a prefix of 0 leaves that
     * end open; both ends inclusive).
     */
    public void setRange(DataClassBase start, int startPrefix, DataClassBase end, int endPrefix) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " takes no range");
    }

    /**
     * @return the keys of an IN cursor on an index of table: one row per value, with the key
     *         field set to the value (an index of one field) or the key fields set from the
     *         fields of the same name of the value, a tuple (an index of several fields); null
     *         values and a null list give no key
     */
    public static List<DataClassBase> keysFromValues(RuntimeTable table, int indexNum, Collection<?> values)
            throws EvalException {
        // Builds a fresh row for each value, so the keys returned share no state; null values give
        // an empty list.
        List<DataClassBase> keys = new ArrayList<DataClassBase>();
        if (values == null) {
            return keys;
        }
        com.melnodor.sb.Schema keySchema = table.getIndex(indexNum).getKeySchema();
        try {
            for (Object v : values) {
                if (v == null) {
                    continue;
                }
                com.melnodor.sb.codegen.activevoice.DataClassTupleBase t = table.createTupleAdapter();
                t.setDataClass(table.createRow());
                // With a one-field key the value itself becomes the field value. For example, an
                // index on id and the values 3, null, 4 give two keys: rows with id 3 and id 4.
                if (keySchema.getFieldCount() == 1) {
                    t.setField(keySchema.getField(0).getName(), v);
                } else {
                    // With several key fields each value must be a Tuple. Each key field is copied
                    // from the tuple's field of the same name, so the tuple may carry more fields
                    // or another order. Row fields outside the key keep whatever createRow gave
                    // them.
                    com.melnodor.sb.Tuple tv = (com.melnodor.sb.Tuple) v;
                    for (int i = 0; i < keySchema.getFieldCount(); i++) {
                        String name = keySchema.getField(i).getName();
                        t.setField(name, tv.getField(name));
                    }
                }
                keys.add(t.getDataClass());
            }
        } catch (com.melnodor.sb.TupleException e) {
            // Errors in setting fields become an EvalException that names the index number and the
            // table path.
            throw new EvalException("Cannot make a key of index " + indexNum + " of table " + table.getPath() + ": " + e.getMessage(), e);
        }
        return keys;
    }

    /** Deletes the row last returned by {@link #next()}. */
    public abstract void deleteCurrent() throws EvalException;

    /** Copies the rows still to be returned so that the table may change; @return whether it could */
    public abstract boolean materializeImpl();

    /** Makes the cursor independent of later table changes. */
    public final boolean materialize() {
        // Once the cursor is materialized, later requests return true without copying again.
        if (materialized) {
            return true;
        }
        // A false result leaves the flag unset, so the next request calls materializeImpl again.
        materialized = materializeImpl();
        return materialized;
    }

    public boolean isMaterialized() {
        return materialized;
    }

    /** Joins the cursor to a read transaction of the table. */
    public abstract void register(ReadTransaction rtxn);

    /** @return whether the rows returned are copies (not the table's own rows) */
    public abstract boolean hasTransientResults();

    /** @return the table the cursor reads, or null when it reads none (e.g. a lock placeholder) */
    public abstract RuntimeTableImpl<?> getConcreteRuntimeTable();

    /**
     * @return the deadlock node of the thread walking the cursor, for cursors shared between
     *         threads (a {@link SynchronizedCursor}, a table accessor's lock cursor); null for the
     *         plain cursors of one walk
     */
    public DeadlockNode getDeadlockNode() {
        // Plain cursors have no thread of their own to report.
        return null;
    }

    /** Releases what the walk holds; the cursor may be reset and used again. */
    public void clearCursor() throws EvalException {
        // Only the flag is reset here; overriders such as ChainingCursor call this to reset it as
        // well.
        materialized = false;
    }
}
