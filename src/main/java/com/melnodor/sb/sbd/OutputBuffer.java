package com.melnodor.sb.sbd;

import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Msg;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** A buffer shared across a collection of TupleQueueEvents */
class OutputBuffer {
    /** The buffer containing the tuples */
    private final ByteOrderedDataOutput buffer;

    /** Number of clients using this buffer */
    private final AtomicInteger refCount;

    /** Information about each tuple element of the buffer. */
    private List<TupleQueueEvent> usedInfos;

    /** Unused info's, used to avoid having to reallocate TupleQueueEvent objects */
    private List<TupleQueueEvent> freeInfos;

    /**
     * The owning cache, which takes this buffer back when the last reference is released.
     */
    private final OutputBufferCache cache;

    /**
     * Create a buffer with a reference count of 1 and a buffer of the specified size
     */
    OutputBuffer(int initialSize, ByteOrder byteOrder, OutputBufferCache cache) {
        // The reference count starts at 1, for the caller that obtained this buffer.
        this.usedInfos = new ArrayList<TupleQueueEvent>();
        this.freeInfos = new ArrayList<TupleQueueEvent>();
        this.buffer = new ByteOrderedDataOutput(initialSize, byteOrder);
        this.cache = cache;
        this.refCount = new AtomicInteger(1);
    }

    /**
     * Call once per reference. The call that drops the count to zero returns the buffer to its
     * cache.
     */
    public void done() {
        if (decrementRefCount()) {
            cache.done(this);
        }
    }

    public ByteOrderedDataOutput getBuffer() {
        return buffer;
    }

    public TupleQueueEvent newEvent(OutputQueue.Subscription s) {
        // The caller must hold the subscription's lock.
        s.assertLock();
        TupleQueueEvent info = null;
        // Reuses a recycled event when one is available, to avoid allocation.
        if (freeInfos.size() > 0) {
            info = freeInfos.remove(freeInfos.size() - 1);
            info.reset(this, s, TupleQueueEvent.EventStatus.GOOD);
        }
        else {
            info = new TupleQueueEvent(this, s, TupleQueueEvent.EventStatus.GOOD);
        }
        assert !usedInfos.contains(info) : Msg.format("infos: {0}: {1}", info, usedInfos);
        usedInfos.add(info);
        return info;
    }

    /**
     * Events made here are not recorded in usedInfos, so reset never recycles them.
     */
    public TupleQueueEvent emptyEvent(OutputQueue.Subscription subscription, TupleQueueEvent.EventStatus eventStatus) {
        return new TupleQueueEvent(this, subscription, eventStatus);
    }

    /**
     * Call once for each additional client sharing this buffer. Each one must be matched by a
     * done().
     */
    void incrementRefCount() {
        refCount.incrementAndGet();
    }

    private boolean decrementRefCount() {
        final int value = refCount.decrementAndGet();
        assert value >= 0 : Msg.format("Counter release < 0: {0}", refCount);
        return value == 0;
    }

    int refCount() {
        return refCount.get();
    }

    /**
     * Only valid once every reference is gone. Afterwards the count is back to 1 for the new
     * owner.
     */
    public void reset() {
        buffer.reset();
        // Swapping the lists turns the events handed out since the last reset into the free pool.
        final List<TupleQueueEvent> tmpList = freeInfos;
        freeInfos = usedInfos;
        usedInfos = tmpList;
        usedInfos.clear();
        assert refCount.get() == 0 : Msg.format("Expected Reference Count of 0, got: {0}", refCount.get());
        incrementRefCount();
    }
}
