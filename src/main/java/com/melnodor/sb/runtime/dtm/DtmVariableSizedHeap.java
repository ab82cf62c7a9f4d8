/*
 * Wraps a VariableSizedHeap in a managed object keyed by primary node, engine, path and partition;
 * getOrCreate finds or makes it, the instance methods delegate to the heap, and delete removes the
 * object.
 */
package com.melnodor.sb.runtime.dtm;

import com.lanbeto.platform.annotation.ByReference;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.Managed;
import com.melnodor.sb.runtime.VariableSizedHeap;

/**
 * The buffer of a BSort operator whose state is in transactional memory: a {@link com.melnodor.sb.runtime.VariableSizedHeap} kept under a
 * path, with the same operations.
 */
@Managed
public class DtmVariableSizedHeap extends TransactionalMemory {
    /**
     * Null until getOrCreate fills it; every operation dereferences it.
     */
    @ByReference private VariableSizedHeap heap;

    protected DtmVariableSizedHeap(@KeyField(fieldName = "primaryNode") String primaryNode,
                   @KeyField(fieldName = "engine") String engine,
                   @KeyField(fieldName = "path") String path,
                   @KeyField(fieldName = "partition") String partition) {
        super(primaryNode, engine, path, partition);
    }

    /** @return the heap stored under path, made (in partition, for initialSize elements) when there is none */
    public static DtmVariableSizedHeap getOrCreate(String path, String partition, int initialSize) {
        DtmVariableSizedHeap h = TransactionalMemory.getOrCreateMemory(DtmVariableSizedHeap.class, path, partition);
        // Made only when missing, so a second getOrCreate for the same path keeps the existing
        // elements and ignores its initialSize.
        if (h.heap == null) {
            h.heap = new VariableSizedHeap(initialSize);
        }
        return h;
    }

    public static void delete(DtmVariableSizedHeap heap) {
        // A null heap is ignored.
        if (heap != null) {
            TransactionalMemory.delete(heap);
        }
    }

    public Object push(Object value) {
        // Always returns null, since VariableSizedHeap.push never reports an overflow.
        return heap.push(value);
    }

    public Object getTop() {
        // Null when empty, as in the wrapped heap.
        return heap.getTop();
    }

    public Object getBottom() {
        return heap.getBottom();
    }

    public Object pop() {
        return heap.pop();
    }

    public int size() {
        return heap.size();
    }

    public boolean isEmpty() {
        return heap.isEmpty();
    }
}
