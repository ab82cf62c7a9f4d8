/*
 * Wraps one Disruptor ring buffer of StreamTargetDataHolder entries for a sequencer. Many threads
 * publish through a multi-threaded claim strategy, while a single consumer waits on the barrier
 * and reports its progress through consumerSequence. Because that sequence gates the buffer,
 * producers cannot reuse a slot until the consumer has moved past it with setSequence. Once a
 * successor holder is chained with extendBufferChain, publish refuses every event, so producers
 * move on to the next buffer while the consumer drains this one.
 */
package com.melnodor.sb.runtime.modules.queues;

import com.lmax.disruptor.AlertException;
import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.BusySpinWaitStrategy;
import com.lmax.disruptor.EventPublisher;
import com.lmax.disruptor.EventTranslator;
import com.lmax.disruptor.MultiThreadedClaimStrategy;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.Sequence;
import com.lmax.disruptor.SequenceBarrier;
import com.lmax.disruptor.SleepingWaitStrategy;
import com.lmax.disruptor.WaitStrategy;
import com.lmax.disruptor.YieldingWaitStrategy;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.concurrent.TimeUnit;

/**
 * Ring buffer holder wraps the Disruptor ring buffer together with its publisher,
 * the consumer barrier and the consumer sequence. Holders can be chained to
 * a successor buffer.
 */
class RingBufferHolder {

    private final StreamTargetSequencer sequencer;
    private final RingBuffer<StreamTargetDataHolder> buffer;
    private final EventPublisher<StreamTargetDataHolder> publisher;
    private final SequenceBarrier consumerBarrier;
    private final Sequence consumerSequence;
    private RingBufferHolder next;


    /**
     * Maps the configured queue wait strategy to a Disruptor wait strategy; any constant without a
     * case falls through to the RuntimeException.
     */
    private static WaitStrategy getWaitStrategy(final CompilerProperties.System.QueueWaitStrategy ws) {
        switch (ws) {
            case BLOCKING: return new BlockingWaitStrategy();
            case BUSY_SPIN: return new BusySpinWaitStrategy();
            case SLEEPING: return new SleepingWaitStrategy();
            case YIELDING: return new YieldingWaitStrategy();
        }

        throw new RuntimeException("Unsupported wait strategy: " + ws);
    }

    public RingBufferHolder(final CompilerProperties.System.QueueWaitStrategy ws, final StreamTargetSequencer seq, final int size) {
        this.sequencer = seq;
        this.buffer = new RingBuffer<StreamTargetDataHolder>(new StreamTargetDataHolder.Factory(seq),
                                                             new MultiThreadedClaimStrategy(size),
                                                             getWaitStrategy(ws));
        this.publisher = new EventPublisher<StreamTargetDataHolder>(this.buffer);
        this.consumerBarrier = this.buffer.newBarrier();
        this.consumerSequence = new Sequence();
        // Without this gating sequence, producers could wrap round and overwrite entries the
        // consumer has not yet read.
        this.buffer.setGatingSequences(this.consumerSequence);
    }

    /**
     * Runs an individual {@link com.lmax.disruptor.EventTranslator} on the ring buffer,
     * unless the buffer is full or has already been chained to a successor buffer.
     *
     * @param t {@link com.lmax.disruptor.EventTranslator}
     *
     * @return true when the event was published
     */
    public boolean publish(final EventTranslator<StreamTargetDataHolder> t) {
        // Checks capacity and chaining first, so the caller gets false instead of waiting for
        // space when the buffer is full or already has a successor.
        if (!this.isFull() && this.next == null) {
            this.publisher.publishEvent(t);
            return true;
        }

        return false;
    }

    public boolean isEmpty() {
        // The buffer is empty when its whole size is free, meaning every published entry has been
        // consumed.
        return this.buffer.hasAvailableCapacity(this.buffer.getBufferSize());
    }

    // full when there is no room for one entry per target
    public boolean isFull() {
        // For example, with three targets and two free slots the buffer counts as full even though
        // slots remain.
        return !this.buffer.hasAvailableCapacity(this.sequencer.getTargets().length);
    }


    public int getBufferSize() {
        return this.buffer.getBufferSize();
    }

    public void enqueueElement(final long sequence) throws EvalException {
        this.buffer.get(sequence).enqueue();
    }

    public void clearConsumerAlert() {
        this.consumerBarrier.clearAlert();
    }

    public void alertConsumer() {
        this.consumerBarrier.alert();
    }


    /**
     * Blocks with the chosen wait strategy until nextSequence is published, and throws
     * AlertException once alertConsumer has been called, until clearConsumerAlert resets it.
     */
    public long waitForSequence(final long nextSequence) throws AlertException, InterruptedException {
        return this.consumerBarrier.waitFor(nextSequence);
    }

    public long waitForSequenceTimeout(final long nextSequence) throws AlertException, InterruptedException {
        // Same wait as waitForSequence, but gives up after 100 milliseconds, in which case the
        // returned sequence can be lower than nextSequence.
        return this.consumerBarrier.waitFor(nextSequence, 100, TimeUnit.MILLISECONDS);
    }

    public long getSequence() {
        return this.consumerSequence.get();
    }

    public void setSequence(final long sequence) {
        this.consumerSequence.set(sequence);
    }

    public RingBufferHolder getNext() {
        return this.next;
    }

    public void extendBufferChain(final RingBufferHolder next) {
        // Allows a single link only: next must be an unchained holder other than this one, and
        // this holder must not be chained yet.
        assert(next != null  && this.next == null && next != this && next.next == null);
        this.next = next;
    }

    @Override
    public String toString() {
        return "RingBufferHolder [sequencer=" + this.sequencer + ", buffer=" + this.buffer +
             ", publisher=" + this.publisher + ", consumerBarrier=" + this.consumerBarrier +
             ", consumerSequence=" + this.consumerSequence + ", next=" + this.next + "]";
    }
}
