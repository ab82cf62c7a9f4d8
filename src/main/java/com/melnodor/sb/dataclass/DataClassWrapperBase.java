/*
 * Keeps the owner path and partition for a generated wrapper and leaves access to the wrapped data
 * class object to the subclass. Binary serialization and toString are defined once here in terms
 * of these values.
 */
package com.melnodor.sb.dataclass;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.ByteOrderedDataOutput;

/**
 * Base class of the generated data class wrappers (DataClassWrapperGen): a holder of one data
 * class object that may be replaced or mutated, known by the path and partition of its owner.
 */
public abstract class DataClassWrapperBase implements Cloneable {
    /**
     * Set once at construction; no null check here, which ManagedDataClassWrapperBase adds for the
     * path.
     */
    private final String path;
    private final String partition;

    protected DataClassWrapperBase(String path, String partition) {
        this.path = path;
        this.partition = partition;
    }

    /** The path of the operator or module that owns the value. */
    public String getPath() {
        return path;
    }

    /** The partition the value belongs to (empty when not partitioned). */
    public String getPartition() {
        return partition;
    }

    /** The data class object the wrapper holds (generated getDataClass() gives it with its exact type). */
    protected abstract DataClassBase dataClassBase();

    /** Writes the held values in the binary tuple layout (see IDataClassBase.serializeToBytes). */
    public int serializeToBytes(ByteOrderedDataOutput buffer, int tupleId) throws EvalException {
        // Delegates to whatever object dataClassBase returns at the time of the call, so a
        // replaced value is the one that gets written; the result is that call's return value.
        return dataClassBase().serializeToBytes(buffer, tupleId);
    }

    @Override
    public String toString() {
        // For example, a subclass named Foo owned by path "a.b" in partition "p1" prints as
        // Foo[a.b,p1].
        return getClass().getSimpleName() + "[" + path + "," + partition + "]";
    }
}
