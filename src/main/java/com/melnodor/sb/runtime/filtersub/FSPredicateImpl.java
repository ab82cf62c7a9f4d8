/*
 * Holds one compiled filter expression shared by all subscriptions that use it. evaluate runs the
 * generated code through apply and caches the boolean result for isSatisfied. A reference count,
 * changed only through FSPredicate, registers the instance with its manager when the first user
 * arrives and unregisters it when the last leaves.
 */
package com.melnodor.sb.runtime.filtersub;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.expr.RuntimeExpr;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * The compiled form of one filtered-subscribe predicate over the tuples of a stream. Generated
 * code subclasses it (its {@code process} method computes the predicate, reached through
 * {@link #apply}). One instance serves every subscription with the same expression; while any uses
 * it, it is registered with its {@link FSPredicateManager}, which evaluates it once per tuple
 * ({@link #evaluate}) before the subscriptions ask {@link #isSatisfied()}.
 */
public abstract class FSPredicateImpl extends RuntimeExpr.RuntimeExprBase {
    private final FSPredicateManager manager;
    private final String expression;
    /**
     * The number of FSPredicate handles using this instance, guarded by this object's lock.
     */
    private int references;
    /**
     * Volatile because it is written by evaluate on one thread and read through isSatisfied on
     * others.
     */
    private volatile boolean satisfied;

    protected FSPredicateImpl(FSPredicateManager manager, String expression) {
        this.manager = manager;
        this.expression = expression;
        // Without a manager, or one with no environment, setEnv is not called.
        if (manager != null && manager.getEnv() != null) {
            setEnv(manager.getEnv());
        }
    }

    public String getExpression() {
        return expression;
    }

    public FSPredicateManager getManager() {
        return manager;
    }

    /**
     * Evaluates the predicate for a tuple and remembers the result for {@link #isSatisfied()}.
     * A null result counts as false.
     */
    public boolean evaluate(DataClassBase tuple) throws EvalException {
        // Only Boolean.TRUE counts as satisfied: a null result, false, or any other object stores
        // false.
        satisfied = Boolean.TRUE.equals(apply(tuple));
        return satisfied;
    }

    /** @return the result of the last {@link #evaluate} */
    public boolean isSatisfied() {
        return satisfied;
    }

    public Class<?> getResultClass() {
        return Boolean.class;
    }

    /** Counts one more user; the first registers the predicate with its manager. */
    synchronized void addReference() {
        // The post-increment tests the old count, so only the 0 to 1 step registers; 1 to 2 does
        // nothing.
        if (references++ == 0 && manager != null) {
            manager.registerImpl(this);
        }
    }

    /** Counts one user less; the last unregisters the predicate from its manager. */
    synchronized void removeReference() {
        // The count never drops below zero, so an extra removal is ignored. Only the step from 1
        // to 0 unregisters, once.
        if (references > 0 && --references == 0 && manager != null) {
            manager.unregisterImpl(this);
        }
    }

    @Override
    public String toString() {
        return "FSPredicateImpl(" + expression + ")";
    }
}
