/*
 * Managed holder of one Serializable value under a path and partition; the public constructor
 * makes a new state, the protected one builds it from key fields, and the value is read and
 * replaced whole.
 */
package com.melnodor.sb.runtime.dtm;

import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.Managed;

import java.io.Serializable;

/**
 * State an operator keeps in transactional memory under a key (see
 * {@code Module.getManagedState/setManagedState}): one serializable value.
 */
@Managed
public class OperatorState extends TransactionalMemory {
    /**
     * Null until setValue is called.
     */
    private Serializable value;

    /**
     * Takes only path and partition; the primary node and engine are left to the superclass.
     */
    public OperatorState(String path, String partition) {
        super(path, partition);
    }

    /** Made by key queries (getOrCreate) from the key fields. */
    protected OperatorState(@KeyField(fieldName = "primaryNode") String primaryNode,
                            @KeyField(fieldName = "engine") String engine,
                            @KeyField(fieldName = "path") String path,
                            @KeyField(fieldName = "partition") String partition) {
        super(primaryNode, engine, path, partition);
    }

    public Serializable getValue() {
        return value;
    }

    public void setValue(Serializable value) {
        this.value = value;
    }
}
