/*
 * Wraps another RuntimeCursor so that reset, next, clearCursor and getDeadlockNode run under a
 * private lock, and records the DeadlockNode of the thread that last called reset. When assertions
 * are enabled, next and clearCursor check that the calling thread's node matches, so the cursor
 * must be reset first and then used from that same node.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.DeadlockNode;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;

public class SynchronizedCursor extends ChainingCursor
{
    /**
     * Null until the first reset. It is what getDeadlockNode reports, since the child cursor's
     * node is expected to be null.
     */
    private DeadlockNode dn;
    private Object lock = new Object();
    
    public SynchronizedCursor(RuntimeCursor rc)
    {
        super(rc);
    }
    
    @Override
    public void reset() throws EvalException
    {
        synchronized(lock) {
            dn = DeadlockNode.getCurrentNode();
            getChild().reset();
        }
    }

    @Override
    public DataClassBase next(int[] slotIndices) throws EvalException
    {
        synchronized(lock) {
            assert dn == DeadlockNode.getCurrentNode();
            return getChild().next(slotIndices);
        }
    }
    
    @Override
    public DataClassBase next() throws EvalException
    {
        synchronized(lock) {
            assert dn == DeadlockNode.getCurrentNode();
            return getChild().next();
        }
    }
    
    @Override
    public void clearCursor() throws EvalException
    {
        synchronized(lock) {
            super.clearCursor();
            if(dn == null) {
                // Clearing a cursor that was never reset only logs a warning; it does not fail.
                Msg.warn("Clear cursor {0} without ever reset", this);
            } else {
                assert dn == DeadlockNode.getCurrentNode() : Msg.format("Deadlock node was {0} but current node is {1}", dn, DeadlockNode.getCurrentNode());
            }
        }
    }

    @Override
    public DeadlockNode getDeadlockNode()
    {
        synchronized(lock) {
            assert getChild().getDeadlockNode() == null : "Synchronizing a cursor that is already synchronized";
            return dn;
        }
    }
    
    @Override
    public String toString()
    {
        return Msg.format("SynchronizedCursor(DN={0}, {1}", dn, getChild());
    }
}
