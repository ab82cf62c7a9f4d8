/*
 * Two-valued choice of where state lives; isTransactionalMemory is true only for
 * TRANSACTIONAL_MEMORY.
 */
package com.melnodor.sb.operator;

/**
 * Where an operator keeps its state: on the Java heap, or in the node's transactional memory
 * (which survives the failure of one node of a cluster).
 */
public enum StorageMethod {
    HEAP,
    TRANSACTIONAL_MEMORY;

    public boolean isTransactionalMemory() {
        return this == TRANSACTIONAL_MEMORY;
    }
}
