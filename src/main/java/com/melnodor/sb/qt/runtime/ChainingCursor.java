/*
 * Forwards every cursor operation to one child cursor given at construction, so a subclass can
 * change a few calls (keys, returned rows) and inherit the rest. Registration, materialization and
 * clearing all reach the child, which therefore holds the real position in the table.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.DeadlockNode;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * A cursor wrapping another one; by default every call goes to the wrapped cursor.
 */
public class ChainingCursor extends RuntimeCursor {
    private final RuntimeCursor child;

    public ChainingCursor(RuntimeCursor child) {
        this.child = child;
    }

    protected RuntimeCursor getChild() {
        return child;
    }

    @Override
    public void reset() throws EvalException {
        child.reset();
    }

    @Override
    public DataClassBase next() throws EvalException {
        return child.next();
    }

    @Override
    public DataClassBase next(int[] slotIndices) throws EvalException {
        return child.next(slotIndices);
    }

    @Override
    public void setKey(DataClassBase key) {
        child.setKey(key);
    }

    @Override
    public void setKeys(java.util.Collection<DataClassBase> keys) {
        child.setKeys(keys);
    }

    @Override
    public void setRange(DataClassBase start, int startPrefix, DataClassBase end, int endPrefix) {
        child.setRange(start, startPrefix, end, endPrefix);
    }

    @Override
    public void deleteCurrent() throws EvalException {
        child.deleteCurrent();
    }

    @Override
    public boolean materializeImpl() {
        // Calls the child's materialize rather than its materializeImpl, so the child records its
        // own materialized flag and a repeated request finds it already done. This cursor's flag
        // is then set from the result by RuntimeCursor.materialize.
        return child.materialize();
    }

    @Override
    public void register(ReadTransaction rtxn) {
        child.register(rtxn);
    }

    @Override
    public boolean hasTransientResults() {
        return child.hasTransientResults();
    }

    @Override
    public RuntimeTableImpl<?> getConcreteRuntimeTable() {
        return child.getConcreteRuntimeTable();
    }

    @Override
    public DeadlockNode getDeadlockNode() {
        return child.getDeadlockNode();
    }

    @Override
    public void clearCursor() throws EvalException {
        // Clears this cursor's own materialized flag first, then the child's, so both report
        // unmaterialized and may be walked again after a reset.
        super.clearCursor();
        child.clearCursor();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + child + ")";
    }
}
