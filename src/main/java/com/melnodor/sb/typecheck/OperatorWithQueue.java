package com.melnodor.sb.typecheck;

import com.melnodor.sb.client.internal.StorageMethod;

/**
 * An operator that queues tuples between its input and its own thread, and so needs a storage
 * method for that queue.
 */
public interface OperatorWithQueue {

    /** Where the operator's input queue is kept. */
    StorageMethod getQueueStorageMethod();
}
