package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.runtime.DeadlockNode;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;

/**
 * MaterializationManagers are responsible for ensuring that a RuntimeTable's
 * underlying data structures are compatible with their active RuntimeCursors.
 */
public abstract class MaterializationManager {

    protected final RuntimeTableImpl<?> table;

    protected volatile boolean isValid;

    /**
     * readCursors is the head of a doubly linked list threaded through readCursorNext and
     * readCursorPrev, and the head's prev is always null. At most one write cursor exists, and it
     * never coexists with read cursors.
     */
    private RuntimeCursor readCursors = null;
    /**
     * This is volatile so that subclasses can read it without holding a lock.
     */
    private volatile RuntimeCursor writeCursor = null;

    public MaterializationManager(RuntimeTableImpl<?> table) {
        this.table = table;
        isValid = true;
    }

    public boolean isValid() {
        return isValid;
    }

    public void shutdown() {
        isValid = false;
    }

    /**
     * The cursor is pushed at the head and must not already be in the list.
     */
    private final void addReadCursor(RuntimeCursor rc) {
        if (readCursors == null) {
            readCursors = rc;
            rc.readCursorNext = null;
            rc.readCursorPrev = null;
        } else {
            assert readCursors.readCursorPrev == null;
            readCursors.readCursorPrev = rc;
            rc.readCursorPrev = null;
            rc.readCursorNext = readCursors;
            readCursors = rc;
        }
    }

    /**
     * This returns false when rc has no predecessor and is not the head, meaning it is not in the
     * list. Links are cleared on success so the cursor can be added again.
     */
    private final boolean removeReadCursor(RuntimeCursor rc) {

        if (rc.readCursorPrev == null) {
            if (readCursors != rc) {
                return false;
            }
            readCursors = rc.readCursorNext;

            if (readCursors != null) {
                assert readCursors.readCursorPrev == rc;
                readCursors.readCursorPrev = null;
            }
        } else {
            RuntimeCursor prev = rc.readCursorPrev;
            assert prev.readCursorNext == rc;
            RuntimeCursor next = rc.readCursorNext;
            if (next != null) {
                assert next.readCursorPrev == rc;
                next.readCursorPrev = prev;
            }
            prev.readCursorNext = next;
        }
        rc.readCursorNext = null;
        rc.readCursorPrev = null;
        return true;
    }

    public void registerReadCursor(RuntimeCursor rc) throws EvalException {
        // A cursor whose concrete table is null is accepted; a cursor belonging to another table,
        // or any cursor after shutdown, is rejected.
        if (!isValid || !cursorMatches(rc)) {
            throw new RuntimeTable.InvalidTableException(table.getPath());
        }
        // Any pending writer is materialized before the reader joins, which keeps readers and the
        // writer exclusive.
        doNotifyRead();
        assert writeCursor == null;

        addReadCursor(rc);
    }

    private boolean cursorMatches(RuntimeCursor rc) {
        RuntimeTable t = rc.getConcreteRuntimeTable();
        return t == null || t == table;
    }

    public void unregisterReadCursor(RuntimeCursor rc) throws EvalException {
        rc.clearCursor();
        // Removing a cursor that was never added is harmless because removeReadCursor just returns
        // false.
        removeReadCursor(rc);
    }

    public void registerModifyCursor(RuntimeCursor rc) throws EvalException {
        if (!isValid || !cursorMatches(rc)) {
            throw new RuntimeTable.InvalidTableException(table.getPath());
        }
        if (Msg.debug2()) Msg.debug2("Registering modify cursor {0}", rc);
        // Every reader and any existing writer must be materialized before this cursor becomes the
        // writer.
        doNotifyModify();	
        assert readCursors == null;
        assert writeCursor == null;

        writeCursor = rc;
    }

    public void unregisterModifyCursor(RuntimeCursor rc) throws EvalException {
        rc.clearCursor();
        // A reader may already have materialized this writer and nulled the field, in which case
        // there is nothing to clear.
        if (writeCursor == rc) {
            Msg.debug2("Unregistered modify cursor {0}", rc);
            assert readCursors == null;
            writeCursor = null;
        } else {
            Msg.debug2("Modify cursor {0} was not set, presumably materialized", rc);
        }
    }

    private void doNotifyRead() throws EvalException {
        // Loop until no write cursor remains; materializeOrBlock may block
        // instead of materializing, in which case we try again.
        while (writeCursor != null) {
            Msg.debug2("Notified of read. Materializing {0}", writeCursor);
            boolean materialized = materializeOrBlock(writeCursor);
            if (materialized) {
                writeCursor = null;
                notifyWaitersOfMaterialization();
            }
        }
    }

    private void doNotifyModify() throws EvalException {
        checkModuleLockSynchronized();
        // After a block the inner walk stops, and the outer loop restarts from the head until no
        // readers or writer remain.
        while (readCursors != null || writeCursor != null)  {
            
            doNotifyRead(); // In case to materialize/free up any write cursor.
            
            checkUpstreamMaterialization();
            RuntimeCursor rc = readCursors;
            while (rc != null) {
                Msg.debug2("Notified of modify. Materializing {0}", rc);
                if (materializeOrBlock(rc)) {
                    Msg.debug2("We materialized {0}", rc);
                    // next must be saved before removeReadCursor, because removal clears rc's
                    // links.
                    RuntimeCursor next = rc.readCursorNext;
                    removeReadCursor(rc);
                    rc = next;
                    notifyWaitersOfMaterialization();
                } else {
                    Msg.debug2("We did not materialize {0} we blocked instead. Try again.", rc);
                    break;
                }
            }
        }
    }

    /**
     * Accessor for the currently registered write cursor, if any.
     */
    protected RuntimeCursor getWriteCursor() {
        return writeCursor;
    }

    /**
     * Checks that the module lock is held as required before a modification.
     */
    protected abstract void checkModuleLockSynchronized();
    
    /**
     * Checks materialization of upstream tables before read cursors are materialized.
     */
    protected abstract void checkUpstreamMaterialization();

    /**
     * Materializes any read cursors that reside on the given deadlock node.
     * 
     * @param dn2Materialize - the deadlock node whose read cursors are materialized
     */
    protected final void materializeCursorsForDeadlockNode(DeadlockNode dn2Materialize) {

        // Cursors on other deadlock nodes stay registered.
        RuntimeCursor rc = readCursors; 
        while (rc != null) {
            if (rc.getDeadlockNode() == dn2Materialize) {
                rc.materialize();
                RuntimeCursor next = rc.readCursorNext;
                removeReadCursor(rc);
                rc = next;
                notifyWaitersOfMaterialization();
            } else {
                rc = rc.readCursorNext;
            }
        }
    }

    /**
     * Materializes the given cursor, or blocks if that is not currently possible.
     * 
     * @param rc the RuntimeCursor to materialize.
     * @return true if we successfully materialized the cursor; false if we blocked instead
     * and the caller should try again.
     */
    protected abstract boolean materializeOrBlock(RuntimeCursor rc) throws EvalException;

    /**
     * Called after a cursor has been materialized so that waiters can make progress.
     * Does nothing by default.
     */
    protected void notifyWaitersOfMaterialization() { }

    @Override
    public String toString() {
        StringBuffer readCursorBuffer = new StringBuffer("[");
        for (RuntimeCursor rc = readCursors; rc != null; rc = rc.readCursorNext) {
            if (rc != readCursors) {
                readCursorBuffer.append(", ");
            }
            readCursorBuffer.append(rc.toString()); 
        }
        readCursorBuffer.append("]");

        return Msg.format("{0}(table={1} writeCursor={2} readCursors={3})",
                          getClass(), table.getPath(), writeCursor, readCursorBuffer);
    }
}
