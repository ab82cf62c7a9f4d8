// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform;

import com.lanbeto.platform.highavailability.PartitionManager;
import com.lanbeto.platform.swbuiltin.TransactionNotifier;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A unit of work: {@link #execute()} runs {@link #run()} at once on the calling thread, holding
 * the transaction lock, so transactions are serialised (one started by a thread the lock's holder
 * joins, or one that waits more than a few seconds for it, runs without it). A transaction started while
 * one is active on the thread joins it. On commit the transaction notifiers get onPrepare and
 * onCommit; on rollback, objects created in the transaction are dropped, deleted ones come back,
 * and the notifiers get onRollback (field changes are not undone).
 */
public abstract class Transaction {

    /** Thrown from run() to roll the transaction back. */
    public static class Rollback extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public Rollback() {
            super();
        }

        public Rollback(String message) {
            super(message);
        }

        public Rollback(String message, Throwable cause) {
            super(message, cause);
        }

        public Rollback(Throwable cause) {
            super(cause);
        }
    }

    /** Thrown from execute() when run() ended with an exception; the cause is that exception. */
    public static class InvocationRunException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public InvocationRunException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public enum IsolationLevel {
        SERIALIZABLE, READ_COMMITTED_SNAPSHOT
    }

    /** Settings of a transaction. */
    public static class Properties {
        private IsolationLevel m_isolationLevel = IsolationLevel.SERIALIZABLE;
        private String m_transactionName;

        public Properties() {
        }

        public Properties(IsolationLevel isolationLevel) {
            m_isolationLevel = isolationLevel;
        }

        public void setIsolationLevel(IsolationLevel isolationLevel) {
            m_isolationLevel = isolationLevel;
        }

        public IsolationLevel getIsolationLevel() {
            return m_isolationLevel;
        }

        public void setTransactionName(String name) {
            m_transactionName = name;
        }

        public String getTransactionName() {
            return m_transactionName;
        }
    }

    /** Identifies the transaction of the calling thread. */
    public static final class Identifier {
        private final long m_id;

        Identifier(long id) {
            m_id = id;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Identifier && ((Identifier) o).m_id == m_id;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(m_id);
        }

        @Override
        public String toString() {
            return StandIn.nodeName() + ":" + m_id;
        }
    }

    private static final class State {
        final Identifier id;
        String description;
        final List<TransactionNotifier> notifiers = new ArrayList<>();
        final List<Object> created = new ArrayList<>();
        final List<Object> deleted = new ArrayList<>();
        final List<Runnable> afterCommit = new ArrayList<>();
        boolean locked;

        State(long id) {
            this.id = new Identifier(id);
        }
    }

    private static final AtomicLong NEXT = new AtomicLong(1);
    /** Serialises transactions; a transaction that cannot get it in time runs without it (see execute). */
    private static final TxLock TX_LOCK = new TxLock();
    private static final long TX_LOCK_WAIT_SECONDS = 5;
    private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();
    /** The transaction whose notifiers get onCommit or onRollback on this thread: no longer active, but it still has its identifier. */
    private static final ThreadLocal<Identifier> ENDING = new ThreadLocal<>();

    private final String m_name;

    public Transaction() {
        this(null);
    }

    public Transaction(String name) {
        m_name = name;
    }

    protected abstract void run() throws Rollback;

    public final void execute() {
        execute(new Properties());
    }

    public final void execute(Properties properties) {
        if (CURRENT.get() != null) {
            run();
            return;
        }
        State state = new State(NEXT.getAndIncrement());
        state.locked = lockTransactions();
        state.description = m_name != null ? m_name : properties.getTransactionName();
        CURRENT.set(state);
        try {
            run();
            for (int i = 0; i < state.notifiers.size(); i++) {
                state.notifiers.get(i).onPrepare();
            }
            for (Object o : new ArrayList<>(state.created)) {
                PartitionManager.countObject(o, true);
            }
            for (Object o : state.deleted) {
                PartitionManager.countObject(o, false);
            }
        } catch (Rollback e) {
            rollback(state);
            if (e.getCause() != null) {
                throw new InvocationRunException(e.getMessage(), e.getCause());
            }
            return;
        } catch (InvocationRunException e) {
            rollback(state);
            throw e;
        } catch (RuntimeException | Error e) {
            rollback(state);
            throw new InvocationRunException(String.valueOf(e.getMessage()), e);
        } finally {
            if (CURRENT.get() == state) {
                finish(state, true);
            }
        }
        for (Runnable action : state.afterCommit) {
            action.run();
        }
    }

    /**
     * Runs an action once the thread's transaction has committed and let go of the transaction
     * lock (at once outside a transaction), outside any transaction: how the stand-in hands over
     * the notifications the node delivers after a change.
     */
    public static void afterCommit(Runnable action) {
        State s = CURRENT.get();
        if (s == null) {
            action.run();
        } else {
            s.afterCommit.add(action);
        }
    }

    private static void rollback(State state) {
        CURRENT.remove();
        Identifier outer = ENDING.get();
        ENDING.set(state.id);
        try {
            for (int i = state.deleted.size() - 1; i >= 0; i--) {
                StandIn.restore(state.deleted.get(i));
            }
            for (Object o : state.created) {
                StandIn.unregister(o);
            }
            for (TransactionNotifier n : new ArrayList<>(state.notifiers)) {
                n.onRollback();
            }
        } finally {
            ENDING.set(outer);
            unlock(state);
        }
    }

    private static void finish(State state, boolean commit) {
        CURRENT.remove();
        Identifier outer = ENDING.get();
        ENDING.set(state.id);
        try {
            if (commit) {
                for (TransactionNotifier n : new ArrayList<>(state.notifiers)) {
                    n.onCommit();
                }
            }
        } finally {
            ENDING.set(outer);
            unlock(state);
        }
    }

    private static void unlock(State state) {
        if (state.locked) {
            state.locked = false;
            TX_LOCK.unlock();
        }
    }

    /**
     * Takes the transaction lock. A transaction started by a thread that another transaction
     * waits for would wait forever, so it runs without the lock: at once when the holder joins
     * the thread, after a while otherwise.
     */
    private static boolean lockTransactions() {
        try {
            for (int i = 0; i < TX_LOCK_WAIT_SECONDS * 20; i++) {
                if (TX_LOCK.tryLock(50, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                    return true;
                }
                if (TX_LOCK.holderJoinsCurrentThread()) {
                    return false;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        org.slf4j.LoggerFactory.getLogger(Transaction.class)
            .warn("transaction runs without the transaction lock: another transaction holds it too long");
        return false;
    }

    /** The transaction lock, which tells whether its holder waits for (joins) the calling thread. */
    private static final class TxLock extends java.util.concurrent.locks.ReentrantLock {
        private static final long serialVersionUID = 1L;

        boolean holderJoinsCurrentThread() {
            Thread holder = getOwner();
            java.lang.management.ThreadInfo info = holder == null ? null
                : java.lang.management.ManagementFactory.getThreadMXBean().getThreadInfo(holder.getId());
            return info != null && info.getLockInfo() != null
                && info.getLockInfo().getIdentityHashCode() == System.identityHashCode(Thread.currentThread());
        }
    }

    public static boolean isActive() {
        return CURRENT.get() != null;
    }

    /** @return the identifier of the thread's transaction */
    public static Identifier getIdentifier() {
        State s = CURRENT.get();
        if (s == null) {
            if (ENDING.get() != null) {
                return ENDING.get();
            }
            throw new IllegalStateException("no active transaction");
        }
        return s.id;
    }

    public static void setTransactionDescription(String description) {
        State s = CURRENT.get();
        if (s != null) {
            s.description = description;
        }
    }

    /** Called by a transaction notifier's constructor: it belongs to the thread's transaction. */
    public static void addNotifier(TransactionNotifier notifier) {
        State s = CURRENT.get();
        if (s != null) {
            s.notifiers.add(notifier);
        }
    }

    static void recordCreate(Object o) {
        State s = CURRENT.get();
        if (s != null) {
            s.created.add(o);
        }
    }

    static void recordDelete(Object o) {
        State s = CURRENT.get();
        if (s != null) {
            if (!s.created.remove(o)) {
                s.deleted.add(o);
            }
        }
    }
}
