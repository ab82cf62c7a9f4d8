/*
 * Gives each filtered subscription its own handle on a shared FSPredicateImpl. Each handle holds
 * one reference on its current impl. alter swaps in a new impl and delete drops the impl. The
 * reference counting in FSPredicateImpl decides when the shared impl is registered with or removed
 * from the manager.
 */
package com.melnodor.sb.runtime.filtersub;

import com.melnodor.sb.StreamBaseException;

/**
 * The predicate of one filtered subscription: a handle on a shared {@link FSPredicateImpl}. It
 * may be changed to another expression, and must be deleted when the subscription ends.
 */
public class FSPredicate {
    private final FSPredicateManager manager;
    private FSPredicateImpl impl;

    public FSPredicate(FSPredicateManager manager, FSPredicateImpl impl) {
        this.manager = manager;
        this.impl = impl;
        // Each handle counts as one user of the impl for as long as it points at it.
        impl.addReference();
    }

    public synchronized String getExpression() {
        // After delete the expression reads as the empty string, and isSatisfied and evaluate
        // return false.
        return impl == null ? "" : impl.getExpression();
    }

    /** @return whether the tuple being sent satisfies the predicate */
    public synchronized boolean isSatisfied() {
        return impl != null && impl.isSatisfied();
    }

    /** Evaluates the predicate for one tuple; @return whether the tuple satisfies it */
    public boolean evaluate(com.melnodor.sb.dataclass.activevoice.DataClassBase tuple)
            throws com.melnodor.sb.runtime.exceptions.EvalException {
        FSPredicateImpl p;
        // Only the read of impl is locked. Evaluation runs outside the lock, so alter and delete
        // are not held up by a slow predicate.
        synchronized (this) {
            p = impl;
        }
        return p != null && p.evaluate(tuple);
    }

    /** Changes the predicate to another expression. */
    public void alter(String newExpression) throws StreamBaseException {
        // The new impl is created before taking the lock. If createImpl throws, the old predicate
        // stays in force.
        FSPredicateImpl newImpl = manager.createImpl(newExpression);
        FSPredicateImpl old;
        synchronized (this) {
            old = impl;
            impl = newImpl;
            // The new reference is added before the old one is dropped. If both are the same
            // instance, its count never reaches zero, so it is not unregistered.
            newImpl.addReference();
        }
        if (old != null) {
            // The old reference is released outside this handle's lock; removeReference takes the
            // impl's own lock.
            old.removeReference();
        }
    }

    /** Ends the use of the predicate. */
    public void delete() {
        FSPredicateImpl old;
        synchronized (this) {
            old = impl;
            impl = null;
        }
        if (old != null) {
            old.removeReference();
        }
    }

    @Override
    public String toString() {
        return "FSPredicate(" + getExpression() + ")";
    }
}
