/*
 * Merges several cursors over one table into a single sequence of distinct rows. It drains each
 * cursor in turn and remembers the rows already returned by object identity. reset clears that
 * memory and resets every part. The other operations are forwarded to every part, except
 * deleteCurrent, which goes only to the part being read.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The rows of several cursors over one table, each row once (the cursors of the terms of an OR
 * query): the cursors are walked one after the other and a row already returned is skipped.
 */
public class UnionCursor extends RuntimeCursor {
    private final RuntimeCursor[] parts;
    /**
     * Identity, not equals, decides duplicates: the same row object reached through two parts is
     * returned once, while equal but separate row objects are both returned.
     */
    private final Map<DataClassBase, Boolean> seen = new IdentityHashMap<DataClassBase, Boolean>();
    private int current;

    public UnionCursor(RuntimeCursor... parts) {
        this.parts = parts;
    }

    @Override
    public void reset() throws EvalException {
        seen.clear();
        current = 0;
        for (RuntimeCursor c : parts) {
            c.reset();
        }
    }

    @Override
    public DataClassBase next() throws EvalException {
        while (current < parts.length) {
            DataClassBase row = parts[current].next();
            if (row == null) {
                current++;
            } else if (seen.put(row, Boolean.TRUE) == null) {
                return row;
            }
        }
        return null;
    }

    @Override
    public void deleteCurrent() throws EvalException {
        // current moves on only when a part returns null, so parts[current] is the part that
        // produced the last row; once all parts are drained, there is none to delegate to.
        if (current >= parts.length) {
            throw new EvalException("No current row to delete");
        }
        parts[current].deleteCurrent();
    }

    @Override
    public boolean materializeImpl() {
        boolean ret = true;
        for (RuntimeCursor c : parts) {
            // The non-short-circuit &= makes every part materialize even after one returns false;
            // the union counts as materialized only if all of them do.
            ret &= c.materialize();
        }
        return ret;
    }

    @Override
    public void register(ReadTransaction rtxn) {
        for (RuntimeCursor c : parts) {
            c.register(rtxn);
        }
    }

    @Override
    public boolean hasTransientResults() {
        for (RuntimeCursor c : parts) {
            if (c.hasTransientResults()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public RuntimeTableImpl<?> getConcreteRuntimeTable() {
        // All parts read one table, so the first part's table stands for the union; with no parts
        // there is none.
        return parts.length == 0 ? null : parts[0].getConcreteRuntimeTable();
    }

    @Override
    public void clearCursor() throws EvalException {
        super.clearCursor();
        seen.clear();
        for (RuntimeCursor c : parts) {
            c.clearCursor();
        }
    }
}
