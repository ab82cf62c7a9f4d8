/*
 * Lets reads run against a table without tracking them as read cursors. A read forces the pending
 * write cursor to materialize only when that writer is on the reader's own deadlock node. Readers
 * on other nodes go ahead at once.
 */
package com.melnodor.sb.qt.memory.shadowing.runtime;

import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;
import com.melnodor.sb.qt.runtime.SynchronizedMaterializationManager;
import com.melnodor.sb.runtime.DeadlockNode;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;

public class ShadowMaterializationManager extends SynchronizedMaterializationManager {

    public ShadowMaterializationManager(RuntimeTableImpl table) {
        super(table);
    }

    @Override
    public void registerReadCursor(RuntimeCursor rc) throws EvalException {
        Msg.debug2("Notified of read {0}", rc);
        RuntimeCursor cursor = getWriteCursor();
        if (cursor != null && cursor.getDeadlockNode() == DeadlockNode.getCurrentNode()) {
            synchronized ( lock ) {
                cursor = getWriteCursor();
                // Checked again under the lock because the write cursor can change between the
                // unlocked test and taking the lock. The unlocked test avoids locking when the
                // writer is on another node.
                if (cursor != null && cursor.getDeadlockNode() == DeadlockNode.getCurrentNode()) {
                    Msg.debug2("Same thread, need synchronous semantics. Materializing {0} for {1}", cursor, rc);
                    cursor.materialize();
                    table.unregisterModifyCursor(cursor);
                    assert getWriteCursor() == null;
                }
            }
        } else {
            Msg.debug2("Different threads, letting read on table {0} cursor {1} go ahead", this, rc);
        }
    }

    @Override
    public void unregisterReadCursor(RuntimeCursor rc) throws EvalException {
        // Reads are never added to the read list here, so only the cursor itself is cleared.
        rc.clearCursor();
    }

}
