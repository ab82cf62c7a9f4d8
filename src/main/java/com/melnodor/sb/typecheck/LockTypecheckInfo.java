/*
 * Generates code and StreamSQL for lock and unlock operators over a shared lock set. The generated
 * code builds a key from the tuple and calls the static acquire or release method here, passing
 * the lock set's map of semaphores. It then forwards the input tuple unchanged. The lock set's
 * generator must be attached to the LockSet before this operator is generated. Because the
 * generated code calls acquire and release by name, renaming either method breaks it.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.appgen.LockSetGen;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.LockSet;
import com.melnodor.sb.runtime.Operator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;

/**
 * A lock or unlock operator: each input tuple goes out unchanged, after the lock of its key in
 * the lock set has been taken (lock: waiting while it is held) or released (unlock, whichever
 * thread took it). The key is the list of the key expressions' values over the tuple.
 */
public class LockTypecheckInfo extends TypecheckInfo {

    private final LockSet lockSet;
    private final CExprList keys;
    /**
     * When true, the operator releases the key's lock. When false, it takes the lock.
     */
    private final boolean unlock;

    public LockTypecheckInfo(Schema inputSchema, LockSet lockSet, CExprList keys, boolean unlock) {
        super(inputSchema);
        this.lockSet = lockSet;
        this.keys = keys;
        this.unlock = unlock;
    }

    public LockSet getLockSet() {
        return lockSet;
    }

    public CExprList getKeys() {
        return keys;
    }

    public boolean isUnlock() {
        return unlock;
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return StorageMethod.HEAP;
    }

    @Override
    public OpGenerator createGenerator() {
        return new OpGenerator() {
            @Override
            protected void generateForwards() {
                // The lock set's generator is looked up as a property under AppGenerator.GEN_KEY.
                // That property is present only if the lock set was generated first, so a wrong
                // order fails here with an exception.
                LockSetGen set = (LockSetGen) lockSet.getProperty(AppGenerator.GEN_KEY);
                if (set == null)
                    throw new IllegalStateException("Lock set " + lockSet.getName() + " was not generated before "
                            + getOperatorName());
                GenerationContext c = newGenerationContext(INPUT(0));
                List<Expr> values = new ArrayList<Expr>();
                // Each key value becomes an external expression, and the values are packed into a
                // list with Arrays.asList. Two tuples share a lock exactly when their key lists
                // are equal: for example, keys (symbol, 5) give the list [symbol, 5].
                for (CExpr k : keys)
                    values.add(k.calculate(c).toExternalExpression(c));
                Expr key = CG.staticCall(Arrays.class, "asList", new NewArray(Object[].class, values));
                // The call to acquire or release runs before the tuple is forwarded. On a lock,
                // the output therefore happens only after the lock is held, which may mean waiting
                // for another tuple's unlock.
                c.add(CG.staticCall(LockTypecheckInfo.class, unlock ? "release" : "acquire", set.getLocks(), key));
                callOutputs(c, OUTPUT(0), getInputArgs(INPUT(0)));
            }
        };
    }

    /** LOCK lockset FROM input ON key, ... INTO output (UNLOCK takes one key expression). */
    @Override
    protected void printStreamSQLImpl(SQLRep rep, Operator operator) throws NoSQLRepException {
        // LOCK may list several key expressions separated by commas. UNLOCK is printable only with
        // exactly one.
        if (unlock && keys.size() != 1)
            throw new NoSQLRepException("UNLOCK takes one key expression");
        rep.print(unlock ? "UNLOCK " : "LOCK ").printIdentifier(lockSet.getName())
                .print(" FROM ").printStreamName(operator.getInput(0).getStream()).print(" ON ");
        for (int i = 0; i < keys.size(); i++)
            rep.print(i > 0 ? ", " : "").print(keys.get(i), operator);
        rep.println();
        rep.printInto(operator);
    }

    /** Takes the lock of key in locks (the lock set's map), waiting while it is held. */
    public static void acquire(ConcurrentMap<Object, Object> locks, Object key) {
        // A plain get comes first, so a new semaphore is allocated only when the key has none yet.
        Semaphore lock = (Semaphore) locks.get(key);
        if (lock == null) {
            Semaphore fresh = new Semaphore(1);
            // Two threads may both find no semaphore. putIfAbsent makes them agree on whichever
            // was stored first, and the loser discards its own fresh one.
            Object before = locks.putIfAbsent(key, fresh);
            lock = before == null ? fresh : (Semaphore) before;
        }
        // Each semaphore has one permit, so there is one holder per key. A second acquire on the
        // same key waits even from the same thread, and interrupts do not end the wait.
        lock.acquireUninterruptibly();
    }

    /** Releases the lock of key in locks when it is held, whichever thread took it; otherwise nothing happens. */
    public static void release(ConcurrentMap<Object, Object> locks, Object key) {
        Semaphore lock = (Semaphore) locks.get(key);
        // Synchronizing on the semaphore makes the check and the release a single step for all
        // releases of that key. Without it, two concurrent unlocks could both see 0 permits and
        // raise the count to 2, letting two holders in. A key with no semaphore is left alone.
        if (lock != null)
            synchronized (lock) {
                if (lock.availablePermits() == 0)
                    lock.release();
            }
    }
}
