/*
 * Sits between a caller that uses this table's row layout and a child cursor over a table with
 * another layout. Keys, key lists and range ends go through toTarget before they reach the child,
 * and rows coming back go through toThis. Either converter may be null, and then values pass
 * unchanged.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * A cursor over a table with another row layout (a table bound from another module): rows of the
 * target are converted to this table's layout as they are returned.
 */
public class MappingCursor extends ChainingCursor {
    private final FieldTransformer toThis;
    private final FieldTransformer toTarget;

    /**
     * @param toThis converts target rows to this table's layout
     * @param toTarget converts this table's rows (e.g. keys) to the target's layout
     */
    public MappingCursor(RuntimeCursor child, FieldTransformer toThis, FieldTransformer toTarget) {
        super(child);
        this.toThis = toThis;
        this.toTarget = toTarget;
    }

    public FieldTransformer getToTarget() {
        return toTarget;
    }

    private DataClassBase map(DataClassBase row) throws EvalException {
        // The end of the walk (null) passes through as null, so callers still see the end; without
        // a converter the child's row is returned as it is.
        if (row == null || toThis == null) {
            return row;
        }
        return toThis.transform(row);
    }

    /** A key of this table's layout in the target's layout. */
    private DataClassBase toTarget(DataClassBase key) {
        return key == null || toTarget == null ? key : toTarget.transform(key);
    }

    @Override
    public void setKey(DataClassBase key) {
        super.setKey(toTarget(key));
    }

    @Override
    public void setKeys(java.util.Collection<DataClassBase> keys) {
        // Converts each key in iteration order into a new list, which keeps the order in which the
        // IN cursor returns rows and leaves the caller's collection unchanged.
        java.util.List<DataClassBase> mapped = new java.util.ArrayList<DataClassBase>(keys.size());
        for (DataClassBase k : keys) {
            mapped.add(toTarget(k));
        }
        super.setKeys(mapped);
    }

    @Override
    public void setRange(DataClassBase start, int startPrefix, DataClassBase end, int endPrefix) {
        super.setRange(toTarget(start), startPrefix, toTarget(end), endPrefix);
    }

    @Override
    public DataClassBase next() throws EvalException {
        return map(super.next());
    }

    @Override
    public DataClassBase next(int[] slotIndices) throws EvalException {
        // the layouts differ, so the fields are fetched whole
        return map(super.next());
    }

    @Override
    public boolean hasTransientResults() {
        // With a toThis converter set, the rows returned come from the converter rather than from
        // the child's table, so they are reported as transient whatever the child says.
        return toThis != null || super.hasTransientResults();
    }
}
