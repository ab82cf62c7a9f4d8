/*
 * Carries tuples across parallel regions. enqueue copies or transforms the caller's tuple and
 * doEnqueue publishes it to the StreamTargetSequencer's ring buffer through a Translator. The
 * region's thread later calls sendIntoDelegate, which hands the tuple to the delegate. The queued
 * counter rises on publish and falls on delivery. maxQueued keeps the peak for the statistics that
 * recordCountAndGetMax reports.
 */
package com.melnodor.sb.runtime.modules.queues;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.runtime.StreamTargetImpl;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Path;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A target in another parallel region: tuples enqueued here are copied (and converted when the
 * layouts differ) into the region's queue (a {@link StreamTargetSequencer}), whose thread later
 * passes them, in order, to the delegate target.
 */
public class SequencedStreamTarget extends StreamTargetImpl {
    protected final Path path;
    protected final StreamTargetSequencer sequencer;
    private final StreamTarget delegate;
    private final FieldTransformer fieldTransformer;
    private final int queueIndex;
    /**
     * Tuples published and not yet delivered: incremented by the producing thread, decremented by
     * the region's thread.
     */
    private final AtomicLong queued = new AtomicLong();
    /**
     * Largest queued value since the last recordCountAndGetMax, which resets it.
     */
    private final AtomicLong maxQueued = new AtomicLong();

    public SequencedStreamTarget(Path path, StreamTargetSequencer sequencer, StreamTarget delegate,
                                 FieldTransformer fieldTransformer, int queueIndex) {
        super(path);
        this.path = path;
        this.sequencer = sequencer;
        this.delegate = delegate;
        this.fieldTransformer = fieldTransformer;
        this.queueIndex = queueIndex;
    }

    public int getQueueIndex() {
        return queueIndex;
    }

    public StreamTarget getDelegate() {
        return delegate;
    }

    public DataClassBase newDataClass() {
        return delegate.newDataClass();
    }

    /** @return whether tuples go through a node transaction (see the transactional subclass) */
    public boolean isTransactional() {
        return false;
    }

    /** Queues a copy of the tuple (the caller may reuse its tuple). */
    public void enqueue(DataClassBase dc) throws EvalException {
        DataClassBase copy;
        if (fieldTransformer != null) {
            try {
                // The transformer's output is cloned, so the queued tuple is a separate object
                // from what the transformer returned.
                copy = fieldTransformer.transform(dc).clone();
            } catch (Exception e) {
                // An EvalException passes through unchanged; any other exception is wrapped in
                // one.
                if (e instanceof EvalException) {
                    throw (EvalException) e;
                }
                throw new EvalException(e);
            }
        } else {
            // Without a transformer the layouts match, so a fresh tuple of the delegate's type is
            // filled by assignThis.
            copy = delegate.newDataClass();
            copy.assignThis(dc);
        }
        doEnqueue(copy);
    }

    /** Publishes a tuple (owned by the queue from now on) to the region's ring buffer. */
    void doEnqueue(DataClassBase dc) {
        // The count is raised before publishing. The region's thread decrements only after it
        // receives the tuple, so the count cannot go below zero.
        long n = queued.incrementAndGet();
        // Keeps the peak: with maxQueued 5 and n 7 it becomes 7, and with n 3 it stays 5.
        maxQueued.accumulateAndGet(n, Math::max);
        sequencer.publish(new Translator(this, dc));
    }

    /** Called on the region's thread: passes a queued tuple to the delegate. */
    public void sendIntoDelegate(DataClassBase dc) throws EvalException {
        // The count drops before the delegate runs, so it is already lowered if delegate.enqueue
        // throws.
        queued.decrementAndGet();
        delegate.enqueue(dc);
    }

    /** @return the number of tuples queued and not yet passed on */
    public long getQueuedCount() {
        return queued.get();
    }

    /**
     * Ends a statistics period at queue length current.
     * @return the longest the queue was during the period (at least current)
     */
    public long recordCountAndGetMax(long current) {
        // The period's peak is reported and the next period starts at current. With maxQueued 12
        // and current 3 it returns 12 and stores 3. With maxQueued 2 and current 3 it returns 3.
        return Math.max(maxQueued.getAndSet(current), current);
    }

    @Override
    public String toString() {
        return "SequencedStreamTarget[" + path + " #" + queueIndex + "]";
    }
}
