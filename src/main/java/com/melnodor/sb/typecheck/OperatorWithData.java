package com.melnodor.sb.typecheck;

import com.melnodor.sb.client.internal.StorageMethod;

/**
 * An operator that keeps state of its own (tables, buffered tuples) and so needs a storage
 * method for it: heap or transactional memory.
 */
public interface OperatorWithData {

    /** Where the operator's own state is kept. */
    StorageMethod getDataStorageMethod();
}
