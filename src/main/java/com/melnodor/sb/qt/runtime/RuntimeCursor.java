package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.DeadlockNode;
import com.melnodor.sb.runtime.exceptions.EvalException;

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
        return next();
    }

    /** Deletes the row last returned by {@link #next()}. */
    public abstract void deleteCurrent() throws EvalException;

    /** Copies the rows still to be returned so that the table may change; @return whether it could */
    public abstract boolean materializeImpl();

    /** Makes the cursor independent of later table changes. */
    public final boolean materialize() {
        if (materialized) {
            return true;
        }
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

    /** @return the deadlock node that opened the cursor, or null when the cursor is not shared */
    public DeadlockNode getDeadlockNode() {
        return null;
    }

    /** Releases what the walk holds; the cursor may be reset and used again. */
    public void clearCursor() throws EvalException {
        materialized = false;
    }
}
