/*
 * Base of the generated per-schema tuple factories, holding the runtime environment and capture
 * manager that the generated newDataClassTuple methods pass to each tuple. fromTuple and toTuple
 * convert between generic tuples and data class objects. When a tuple is already the generated
 * class, its data class object is shared directly instead of copied.
 */
package com.melnodor.sb.dataclass.activevoice;

import com.melnodor.sb.Schema;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.RuntimeEnv;

/**
 * Makes the generated tuples (DataClassTupleBase subclasses) of one schema, and turns any tuple of
 * that schema into the schema's data class. Generated factories (DataClassTupleFactoryGen) extend
 * it and supply newDataClassTuple.
 */
public abstract class DataClassTupleFactory {
    private final RuntimeEnv env;
    private final CaptureManager captureManager;
    /**
     * Cached runtime class of the generated tuple, filled lazily by isEfficientRepresentation;
     * volatile so a class stored by one thread is seen by others.
     */
    private volatile Class<?> tupleClass;

    protected DataClassTupleFactory(RuntimeEnv env, CaptureManager captureManager) {
        this.env = env;
        this.captureManager = captureManager;
    }

    public RuntimeEnv getEnv() {
        return env;
    }

    public CaptureManager getCaptureManager() {
        return captureManager;
    }

    /** A new, empty generated tuple of this factory's schema. */
    public abstract DataClassTupleBase newDataClassTuple();

    /** A new, empty generated tuple that reports schema (a schema of the same field layout). */
    public abstract DataClassTupleBase newDataClassTupleSchema(Schema schema);

    /** A new, empty data class object of this factory's schema. */
    public DataClassBase newDataClass() {
        // Makes a whole tuple and keeps only its data class.
        return newDataClassTuple().getDataClass();
    }

    /** Whether tuple already is one of this factory's generated tuples (no conversion needed). */
    public boolean isEfficientRepresentation(Tuple tuple) {
        Class<?> c = tupleClass;
        // On first use a throwaway tuple is built just to learn its class. Concurrent first calls
        // may each build one; each stores a class of newDataClassTuple.
        if (c == null) {
            c = newDataClassTuple().getClass();
            tupleClass = c;
        }
        return c.isInstance(tuple);
    }

    /**
     * The data class holding the tuple's values: taken over from a generated tuple of this schema,
     * else filled from the tuple's fields.
     */
    public DataClassBase fromTuple(Tuple tuple) throws TupleException {
        if (isEfficientRepresentation(tuple)) {
            // Returns the tuple's own data class object, so changes made through the result are
            // seen by the tuple.
            return ((DataClassTupleBase) tuple).getDataClass();
        }
        DataClassTupleBase t = newDataClassTuple();
        DataClassBase dc = t.getDataClass();
        // Other tuples are copied field by field into a fresh data class, using this factory's
        // capture manager and environment.
        dc.populateFromTuple(captureManager, tuple, env);
        return dc;
    }

    /** reuse (a new tuple when null), made to hold dc's values (dc itself, not a copy). */
    public Tuple toTuple(DataClassBase dc, DataClassTupleBase reuse) {
        DataClassTupleBase t = reuse != null ? reuse : newDataClassTuple();
        // dc is installed in the tuple as is, so the tuple and the caller share one data class
        // object.
        t.setDataClass(dc);
        return t;
    }
}
