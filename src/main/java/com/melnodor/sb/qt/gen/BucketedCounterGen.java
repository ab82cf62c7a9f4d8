/*
 * Emits calls on a per-bucket counter object instead of using a field. Reads, increments and
 * resets all go through that object, indexed by the key expression, so the generated code must set
 * the key before each of these statements runs.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.expr.GenerationContext;

/**
 * A counter per bucket: the generated code keeps a
 * {@link com.melnodor.sb.qt.runtime.RuntimeBucketedCounter} and a key object that it refills
 * with the bucket's key (e.g. a materialized window's partition) before the counter is read or
 * counted up. Each bucket starts at the initial value.
 */
public class BucketedCounterGen extends CounterGen {
    private final Expr counters;
    private final Expr key;

    /**
     * @param counters the RuntimeBucketedCounter the code keeps
     * @param key the key object of the current bucket
     */
    public BucketedCounterGen(ClassDecl containingClass, String name, long initialValue, Expr counters, Expr key) {
        // Passing false means no field is declared; every base method that would use that field is
        // overridden here.
        super(containingClass, name, initialValue, false);
        this.counters = counters;
        this.key = key;
    }

    @Override
    public Expr expr() {
        // The initial value is passed on every read and increment, so a bucket with no entry yet
        // starts from it.
        return counters.call("get", key, CG.literal(getInitialValue()));
    }

    @Override
    public void increment(GenerationContext genCtxt) {
        genCtxt.add(counters.call("getAndIncrement", key, CG.literal(getInitialValue())));
    }

    @Override
    public void reset(GenerationContext genCtxt) {
        // Reset removes the bucket's entry instead of storing the initial value; the next read or
        // increment starts from the initial value again.
        genCtxt.add(counters.call("remove", key));
    }
}
