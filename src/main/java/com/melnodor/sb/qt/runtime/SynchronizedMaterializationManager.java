package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.DeadlockNode;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;

/**
 * A MaterializationManager that synchronizes cursor registration on a lock and
 * blocks on cursors owned by other deadlock nodes.
 */
public class SynchronizedMaterializationManager extends MaterializationManager
{
    protected Object lock = new Object();
    /**
     * Set once any thread has blocked on another node's cursor and never cleared. Until then,
     * unregistering skips the notify.
     */
    private volatile boolean everMayHaveDeadlocked = false;

    public SynchronizedMaterializationManager(RuntimeTableImpl<?> runtimeTable)
    {
        super(runtimeTable);
    }

    @Override
    protected void checkModuleLockSynchronized()
    {
        // No-op since we synchronize.
    }
    
    @Override
    protected void checkUpstreamMaterialization()
    {
        /**
         * If the current thread is being used as a deadlock node, go check to see if 
         * anything read it too. If so, materialize those cursors.
         * 
         * Note that the cursor does not have to be operating on the table that the 
         * material manager is managing to need to be checked. When you source off
         * of a table, you're going to reset all cursors for the current deadlock node.
         */
        this.materializeCursorsForDeadlockNode(DeadlockNode.getCurrentNode());
    }

    @Override
    protected void notifyWaitersOfMaterialization()
    {
        synchronized(this.lock) {
            // notifyAll wakes every thread waiting on the lock.
            this.lock.notifyAll();
        }
    }
    
    /**
     * Placeholder cursor that returns no rows and holds only the deadlock node of the thread that
     * last reset it. Materializing it does nothing. On deadlock it is never materialized, so the
     * caller retries instead.
     */
    private static class LockCursor extends RuntimeCursor
    {
        private DeadlockNode dn;

        @Override
        public synchronized void reset()
        {
            this.dn = DeadlockNode.getCurrentNode();
        }

        @Override
        public synchronized DeadlockNode getDeadlockNode()
        {
            return dn;
        }
        
        @Override
        public boolean materializeImpl()
        {
            return true;
        }
        
        @Override
        public void register(ReadTransaction rtxn) {}
        
        @Override
        public void deleteCurrent()
        {
            throw new UnsupportedOperationException("Can't delete with this cursor");
        }
        @Override
        public boolean hasTransientResults()
        {
            return false;
        }
        
        @Override
        public DataClassBase next() throws EvalException
        {
            return null;
        }
        
        @Override
        public RuntimeTableImpl<?> getConcreteRuntimeTable()
        {
            return null;
        }
    }
    
    public static RuntimeCursor createLockCursor()
    {
        return new LockCursor();       
    }

    @Override
    public void registerReadCursor(RuntimeCursor rc) throws EvalException
    {
        synchronized(this.lock) {
            super.registerReadCursor(rc);
        }
    }

    @Override
    public void unregisterReadCursor(RuntimeCursor rc) throws EvalException
    {
        synchronized(this.lock) {
            super.unregisterReadCursor(rc);
            if(everMayHaveDeadlocked) {
                this.lock.notifyAll();
            }
        }
    }

    @Override
    public void registerModifyCursor(RuntimeCursor rc) throws EvalException
    {
        synchronized(this.lock) {
            // materializeOrBlock compares the modify cursor's deadlock node with the current
            // thread's node, so it must be set before registration.
            assert rc.getDeadlockNode() != null;
            super.registerModifyCursor(rc);
        }
    }

    @Override
    public void unregisterModifyCursor(RuntimeCursor rc) throws EvalException
    {
        synchronized(this.lock) {
            super.unregisterModifyCursor(rc);
            if(everMayHaveDeadlocked) {
                this.lock.notifyAll();
            }
        }
    }

    @Override
    protected boolean materializeOrBlock(RuntimeCursor rc) throws EvalException
    {
        final DeadlockNode thisDN = DeadlockNode.getCurrentNode();
        final DeadlockNode rcDN = rc.getDeadlockNode();
        assert rcDN != null;

        // On the same deadlock node, one thread can do any number of writes. The cursor is
        // materialized and unregistered, and no wait is needed.
        if(rcDN == thisDN) {
            Msg.debug2("Same thread. Materializing {0}", rc);
            rc.materialize();
            // No need to wait -- we can allow any number of writes from this one thread.
            this.table.unregisterModifyCursor(rc);
            
            return true;
        }

        /*
         * Deadlock detection code here. Look carefully.
         */
        Msg.debug2("Different threads. Blocking on the table {0} cursor {1} using DN {2}", this, rc, rcDN);
        
        // Set before waiting so that later unregistrations on other threads notify the lock and
        // wake this waiter.
        if(!everMayHaveDeadlocked) {
            everMayHaveDeadlocked = true;
        }

        // Waits on the lock unless waiting for the cursor's node would deadlock, in which case it
        // returns true without waiting.
        boolean deadlock = thisDN.isDeadlockElseWait(rcDN, this.lock, 0);

        if(deadlock && !(rc instanceof LockCursor)) {
            /*
             * Since waiting would deadlock, materialize the cursor instead.
             * Careful now, this is a cursor on this current deadlock node, 
             * so it's ok for us to manipulate it without worrying about a lock
             * protecting it. If the thread has another cursor operating somewhere 
             * else, that's its problem -- it's not locking itself out or anything.
             * The pattern is roughly:
             * 
             * for(SomeCursor cursor : someTable) {
             *     otherTable.insert(cursor.readValue());
             * }
             * 
             * In that case, because the read cursor was managed with synchronized,
             * and because the write cursor will wait on the DN for the read cursor,
             * we're ok.
             */
            Msg.debug("Was blocked on the table {0} cursor {1} using DN {2}", this.table.getPath(), rc, rcDN);

            rc.materialize();

            return true;
        }

        // Woken without deadlock, or deadlocked on a LockCursor: returns false so the caller tries
        // again.
        Msg.debug2("Done blocking. We'll go try again.");
        // Something broke the wait and we can go try again.
        return false;
    }
}
