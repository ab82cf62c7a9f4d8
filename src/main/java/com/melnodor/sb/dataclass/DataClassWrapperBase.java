package com.melnodor.sb.dataclass;

/**
 * Base class of the generated data class wrappers (DataClassWrapperGen): a holder of one data
 * class object that may be replaced or mutated, known by the path and partition of its owner.
 */
public abstract class DataClassWrapperBase implements Cloneable {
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

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + path + "," + partition + "]";
    }
}
