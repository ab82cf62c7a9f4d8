/*
 * Does the cursor bookkeeping for a transactional-memory table. It overrides the module-lock and
 * upstream-materialization checks with empty bodies, and it materializes a cursor directly instead
 * of blocking.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.melnodor.sb.qt.runtime.MaterializationManager;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;

/**
 * Cursor bookkeeping for a transactional-memory table. Every cursor reads inside a node
 * transaction, which already isolates it from changes by other transactions; a cursor is
 * materialized at once when a change in its own transaction needs it to be.
 */
public class DTMMaterializationManager extends MaterializationManager {
    public DTMMaterializationManager(RuntimeTableImpl<?> table) {
        super(table);
    }

    @Override
    protected void checkModuleLockSynchronized() {
        // transactions, not the module lock, order the work on these tables
    }

    @Override
    protected void checkUpstreamMaterialization() {
    }

    @Override
    protected boolean materializeOrBlock(RuntimeCursor rc) {
        // The cursor is materialized at once, and its result is returned instead of waiting. For
        // DTMCursor subclasses, materializeImpl always returns true.
        return rc.materialize();
    }
}
