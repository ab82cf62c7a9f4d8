/*
 * Buffers work from many producer threads into a chain of ring buffers and drains it on one
 * dedicated consumer thread, which enqueues each element in its own transaction while holding the
 * scheduler's lock. Producers publish into the fill buffer under a shared read lock. When that
 * buffer is full, one producer takes the write lock and either links a larger holder onto the
 * chain or waits for the consumer, depending on heap headroom and deadlock detection. The consumer
 * walks the chain from the drain buffer and moves to the next holder only when its current one is
 * empty. `start` must run before producers can rely on draining, and `stop` sets `done` and alerts
 * every holder so a blocked consumer wakes.
 */
package com.melnodor.sb.runtime.modules.queues;

import com.lmax.disruptor.AlertException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.google.common.base.Throwables;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.DeadlockNode;
import com.melnodor.sb.runtime.MemoryStats;
import com.melnodor.sb.runtime.ModuleRunnableScheduler;
import com.melnodor.sb.runtime.StatSnapshot;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.runtime.stats.MovingAverage;
import com.melnodor.sb.sbd.ConfFile;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.ResetableCountDownLatch;
import com.melnodor.sb.util.Util;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamTargetSequencer {
    private static final Logger _LOGGER = LoggerFactory
            .getLogger(StreamTargetSequencer.class);

    /**
     * Caps how many elements one pass enqueues while holding `scheduleLock`; zero or a negative
     * value means no cap, because the break needs `0 < MAX_BATCH_SIZE`.
     */
    private final int MAX_BATCH_SIZE;

    final long MAX_TUPLE_COUNT;

    final String DISTRIBUTION_POLICY_NAME;

    private final CompilerProperties.System.QueueWaitStrategy WAIT_STRATEGY;

    private final int INITIAL_SIZE;

    /**
     * Upper bound on holder size; `growImpl` stops doubling once the next size would pass it.
     */
    private final int MAX_RING_BUFFER_SIZE;

    /**
     * The amount of space we reckon that a ring uses beyond that consumed by a buffer.
     */
    public static int getApproximateSizeInMemory() {
        // Also the starting value of `sizePerBufferSlot`, to which each created target adds its
        // own estimate.
        return 40;
    }

    /**
     * Carries the consumer's exception flag from one `RingBufferThread` run to the next: it is
     * read when `run` starts and written when it ends.
     */
    private final AtomicBoolean exceptionOccurredInClaim = new AtomicBoolean(
            false);

    /**
     * Selects whether producers block on `processedDataLatch` or on the monitor of
     * `processDataLock`; the consumer wakes producers through the same choice.
     */
    private static final boolean USE_COUNTDOWN_LATCH = Util
            .getBooleanSystemProperty(
                    "streambase.runtime.stream-queue-use-countdown-latch", false);

    /**
     * Set by the consumer thread when it starts; producers pass it to the deadlock check in
     * `isDeadlockElseWait`.
     */
    private DeadlockNode targetDeadlockNode;

    private class RingBufferThread extends Thread {
        public RingBufferThread() {
            super("RingBufferThread - " + scheduler.getPath());
        }

        /**
         * Consumer thread.
         *
         * Pulls actions off the current RingBufferHolder and adds them to the StreamBase runtime input queue.
         */
        @Override
        public void run() {
            // Must run on the consumer thread itself, so that producers compare their own node
            // against this one.
            targetDeadlockNode = DeadlockNode.getCurrentNode();

            RingBufferHolder drainBufferHolder = getDrainBuffer();
            // Resumes after the last sequence recorded on the drain buffer; `availableSequence`
            // one below `nextSequence` means nothing has been claimed yet.
            long nextSequence = drainBufferHolder.getSequence() + 1;
            long availableSequence = nextSequence - 1;
            boolean exceptionOccurred = exceptionOccurredInClaim.get();

            while (shouldContinueProcessing()) {
                try {
                    RingBufferHolder next = drainBufferHolder.getNext();
                    // Moves to the next holder only when the current one is empty and a successor
                    // exists. After an exception it also waits until every already available
                    // sequence has been enqueued (`nextSequence > availableSequence`).
                    if ((!exceptionOccurred || (nextSequence > availableSequence))
                            && next != null && drainBufferHolder.isEmpty()) {
                        drainBufferHolder = advanceDrainBuffer(next);
                        nextSequence = drainBufferHolder.getSequence() + 1;
                    }

                    // After an exception, the wait is timed for one pass and then goes back to the
                    // normal blocking wait.
                    if (!exceptionOccurred) {
                        availableSequence = drainBufferHolder
                                .waitForSequence(nextSequence);
                    } else {
                        availableSequence = drainBufferHolder
                                .waitForSequenceTimeout(nextSequence);
                        exceptionOccurred = false;
                    }

                    // Taken before the lock and again after it; the difference is recorded as
                    // queue latency and the remaining time as batch processing time.
                    final long batchScheduleTimeNanos = System.nanoTime();
                    final long batchReadyToRunTimeNanos;
                    long batchSize;

                    try {
                        scheduleLock.lock();
                        batchReadyToRunTimeNanos = System.nanoTime();
                        batchSize = 0;
                        // Also checks `shouldContinueProcessing`, so `stop` can end a batch
                        // part-way through.
                        while ((nextSequence <= availableSequence)
                                && shouldContinueProcessing()) {
                            scheduler.incrementTupleId();

                            // Copies so the anonymous transaction can capture the holder and
                            // sequence.
                            final RingBufferHolder drainBufferHolderFinal = drainBufferHolder;
                            final long nextSequenceFinal = nextSequence;
                            // Each element gets its own transaction; `checkExceptions` after the
                            // enqueue lets a scheduler error fail that transaction.
                            new AbstractTransaction("Enqueue on "
                                    + scheduler.getPath().toString(),
                            scheduler.getTransactionIsolationLevel()) {

                                @Override
                                public void executeTaskImpl()
                                        throws StreamBaseException {
                                    drainBufferHolderFinal
                                            .enqueueElement(nextSequenceFinal);
                                    scheduler.checkExceptions();
                                }
                            }.executeTask();

                            ++nextSequence;
                            ++batchSize;

                            // For example, with a cap of 100 and 250 available, the loop breaks
                            // after 100. The lock is released and the remaining 150 are taken on
                            // later passes of the outer loop.
                            if (0 < MAX_BATCH_SIZE
                                    && MAX_BATCH_SIZE <= batchSize) {
                                break;
                            }
                        }
                        // Records the last enqueued sequence on the holder, so a restart or later
                        // pass resumes after it.
                        drainBufferHolder.setSequence(nextSequence - 1);
                    } catch (Throwable ex) {
                        // Traced with the handler below: if sequence N fails, this records N and
                        // moves `nextSequence` to N+1. The outer catch then records (N+1)-1 = N,
                        // so the next pass starts after the failing element.
                        drainBufferHolder.setSequence(nextSequence++);
                        throw Throwables.propagate(ex);
                    } finally {
                        // Released in `finally` so the scheduler lock is never left held. Waiting
                        // producers are then woken even if the batch failed.
                        scheduleLock.unlock();
                        if (USE_COUNTDOWN_LATCH) {
                            /*
                             * Wake up producers waiting for the consumer to make progress.
                             */
                            processedDataLatch.reset(
                                    1,
                                    ResetableCountDownLatch.ResetBehavior.ReleaseBlockedThreads);
                        } else {
                            // `notify` wakes a single waiting producer; the others keep waiting
                            // until their own timeout or a later batch.
                            synchronized (processDataLock) {
                                // Wake up a producer waiting for the consumer to make progress.
                                processDataLock.notify();
                            }
                        }
                    }
                    final long batchCompletionTimeNanos = System.nanoTime();

                    updateStats(batchScheduleTimeNanos,
                            batchReadyToRunTimeNanos, batchCompletionTimeNanos,
                            batchSize);
                } catch (AlertException ex) {
                    // An alert comes from `stop` or from a producer linking a new holder. Clearing
                    // it and looping lets the loop re-check `done` and the chain.
                    drainBufferHolder.clearConsumerAlert();
                } catch (Throwable ex) {
                    // Records progress so far, then sets the flag that makes the next pass use a
                    // timed wait and allows advancing past the current holder.
                    drainBufferHolder.setSequence(nextSequence - 1);
                    _LOGGER.warn("Unexpected exception", ex);
                    exceptionOccurred = true;
                }
            }
            // Clears alerts on every holder so a thread started later does not wake at once; the
            // exception flag is kept for that thread.
            clearConsumerAlerts();
            exceptionOccurredInClaim.set(exceptionOccurred);
        }
    }

    /**
     * With drain-before-shutdown set, the consumer keeps going after `stop` until every holder in
     * the chain is empty; otherwise it ends as soon as `done` is set.
     */
    public boolean shouldContinueProcessing() {
        if (parallelRegionQueueDrainBeforeShutdown) {
            return !done || !isEmpty();
        } else {
            return !done;
        }
    }

    /**
     * Called by a producer whose fill buffer is full. It waits up to the expansion delay through
     * either the latch or the monitor, and returns the result of the `DeadlockNode` check, which
     * `growOrBlock` uses to grow instead.
     */
    public boolean isDeadlockElseWait() {
        DeadlockNode sourceNode = DeadlockNode.getCurrentNode();
        if (USE_COUNTDOWN_LATCH) {
            return sourceNode.isDeadlockElseAwait(targetDeadlockNode,
                    processedDataLatch,
                    parallelRegionQueueExpansionDelayMilliseconds);
        } else {
            synchronized (processDataLock) {
                return sourceNode.isDeadlockElseWait(targetDeadlockNode,
                        processDataLock,
                        parallelRegionQueueExpansionDelayMilliseconds);
            }
        }
    }

	private final Object processDataLock = new Object();

	private final ResetableCountDownLatch processedDataLatch = new ResetableCountDownLatch(1);

    /**
     * Written only by the consumer through `advanceDrainBuffer`; it starts out as the same holder
     * as `fillBuffer`.
     */
    private RingBufferHolder drainBuffer;

    /**
     * Replaced only while holding the write lock of `ringBufferLock` in `publish`.
     */
    private RingBufferHolder fillBuffer;

    private final ModuleRunnableScheduler scheduler;

    private static final SequencedStreamTarget[] EMPTY = new SequencedStreamTarget[0];

    /**
     * Copy-on-write array: `createParallelStreamTarget` replaces it with a one-longer copy through
     * compare-and-set, so readers iterate a stable snapshot.
     */
    private AtomicReference<SequencedStreamTarget[]> targets = new AtomicReference<SequencedStreamTarget[]>(
            EMPTY);

    /**
     * Estimated bytes per buffer slot. For example, a target with 3 fields adds 8 + 8*3 = 32,
     * taking the starting 40 to 72.
     */
    private volatile long sizePerBufferSlot = getApproximateSizeInMemory();

    private volatile boolean done = false;

    private final MovingAverage queueLatencyNanos = new MovingAverage(0);

    private final MovingAverage batchProcessingTimeNanos = new MovingAverage(0);

    private final MovingAverage batchSize = new MovingAverage(0);

    /**
     * The largest total queued count across targets seen by any snapshot.
     */
    private final AtomicLong maxQueueSize = new AtomicLong(0);

    /**
     * The scheduler's own lock, held by the consumer for each batch so enqueues are serialized
     * with the scheduler's work.
     */
    private final Lock scheduleLock;

    /**
     * Its read side is shared by publishing producers; its write side is held by the one producer
     * that grows the chain.
     */
    private final ReadWriteLock ringBufferLock;

    private final int parallelRegionQueueExpansionDelayMilliseconds;

    /**
     * Zero disables the warning about producers that eventually found space after waiting.
     */
    private final long parallelRegionQueueExpansionDelayReportThresholdMilliseconds;

    /**
     * Percentage of currently available heap that one queue's newest holder may approach before
     * producers must wait.
     */
    private final int parallelRegionQueuePerQueueHeapMemoryThresholdPercent;

    private final boolean parallelRegionQueueDrainBeforeShutdown;

    public StreamTargetSequencer(ModuleRunnableScheduler scheduler,
            StorageMethod queueStorageMethod,
            String parallelRegionQueueDataDistributionPolicy,
            int parallelRegionQueueInitialBufferSize,
            int parallelRegionQueueMaxBufferSize,
            int parallelRegionQueueMaxOutstandingTuples,
            int parallelRegionQueueMaxProcessingBatchSize,
            String parallelRegionQueueWaitStrategy, ConfFile confFile) {

        this.scheduler = scheduler;
        this.queueStorageMethod = queueStorageMethod;

        // Each setting is resolved through `CompilerProperties` from `confFile`; most also take
        // the scheduler path and the constructor argument.
        parallelRegionQueueDrainBeforeShutdown = CompilerProperties.getInstance().SYSTEM
                .getParallelRegionQueueDrainBeforeShutdown(confFile);

        parallelRegionQueueExpansionDelayMilliseconds = CompilerProperties
                .getInstance().SYSTEM
                .getParallelRegionQueueExpansionDelayMilliseconds(confFile);

        parallelRegionQueueExpansionDelayReportThresholdMilliseconds = CompilerProperties
                .getInstance().SYSTEM
                .getParallelRegionQueueExpansionDelayReportThresholdMilliseconds(confFile);

        parallelRegionQueuePerQueueHeapMemoryThresholdPercent = CompilerProperties
                .getInstance().SYSTEM
                .getParallelRegionQueuePerQueueHeapMemoryThresholdPercent(confFile);

        this.path = new Path(scheduler.getPath().toString()
                + ":ParallelSequence");

        WAIT_STRATEGY = CompilerProperties
                .getInstance().SYSTEM
                .getParallelRegionQueueWaitStrategy(confFile,
                        scheduler.getPath(), parallelRegionQueueWaitStrategy);

        MAX_BATCH_SIZE = CompilerProperties
                .getInstance().SYSTEM
                .getParallelRegionQueueMaxProcessingBatchSize(confFile,
                        scheduler.getPath(),
                        parallelRegionQueueMaxProcessingBatchSize);

        MAX_TUPLE_COUNT = CompilerProperties
                .getInstance().SYSTEM
                .getParallelRegionQueueMaxOutstandingTuples(confFile,
                        scheduler.getPath(),
                        parallelRegionQueueMaxOutstandingTuples);

        DISTRIBUTION_POLICY_NAME = CompilerProperties
                .getInstance().SYSTEM
                .getParallelRegionQueueDataDistributionPolicy(confFile,
                        scheduler.getPath(),
                        parallelRegionQueueDataDistributionPolicy);

        MAX_RING_BUFFER_SIZE = CompilerProperties
                .getInstance().SYSTEM
                .getParallelRegionQueueMaxBufferSize(confFile,
                        scheduler.getPath(), parallelRegionQueueMaxBufferSize);

        INITIAL_SIZE = CompilerProperties
                .getInstance().SYSTEM
                .getParallelRegionQueueInitialBufferSize(confFile,
                        scheduler.getPath(),
                        parallelRegionQueueInitialBufferSize);

        // A single holder serves as both drain and fill buffer until the first growth.
        RingBufferHolder h = new RingBufferHolder(WAIT_STRATEGY, this,
                INITIAL_SIZE);
        this.drainBuffer = h;
        this.fillBuffer = h;
        this.ringBufferLock = new ReentrantReadWriteLock();
        this.scheduleLock = scheduler.getLock();
    }

    /**
     * Clears `done` and starts a new consumer thread on each call.
     */
    public void start() {
        done = false;
        new RingBufferThread().start();
    }

    public void stop() {
        done = true;
        // Alerts every holder in the chain so that a consumer blocked in a wait wakes and sees
        // `done`.
        alertConsumers();
    }

    protected boolean isEmpty() {
        // Walks from the drain buffer through `getNext`; the queue is empty only when every holder
        // is empty.
        for (RingBufferHolder h = getDrainBuffer(); h != null; h = h.getNext()) {
            if (!h.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private void updateStats(final long batchScheduleTimeNanos,
            final long batchReadyToRunTimeNanos,
            final long batchCompletionTimeNanos, final long batchSize) {
        queueLatencyNanos.update(batchReadyToRunTimeNanos
                - batchScheduleTimeNanos);
        batchProcessingTimeNanos.update(batchCompletionTimeNanos
                - batchReadyToRunTimeNanos);
        this.batchSize.update(batchSize);
    }

    /**
     * Reports each target's current and maximum counts, then the summed total, with the largest
     * total ever seen kept in `maxQueueSize`.
     */
    public void createStatSnapshot(StatSnapshot snapshot) throws TupleException {
        long currentSize = 0;
        for (SequencedStreamTarget st : targets.get()) {
            long current = st.getQueuedCount();
            long max = st.recordCountAndGetMax(current);
            sendSizeSnapshot(snapshot, st.getPath(), current, max);
            currentSize += current;
        }

        long maxSize = maxQueueSize.get();
        if (maxSize < currentSize) {
            maxQueueSize.set(currentSize);
            maxSize = currentSize;
        }

        Path path = getPath();
        sendSizeSnapshot(snapshot, path, currentSize, maxSize);
        // Averages are kept in nanoseconds; dividing by 1000 reports microseconds.
        createNonZeroStatSnapshot(snapshot, path, "mbpt",
                getAvgBatchProcessingTimeNanos() / 1000);
        createNonZeroStatSnapshot(snapshot, path, "mltq",
                getAvgQueueLatencyNanos() / 1000);
        createNonZeroStatSnapshot(snapshot, path, "mbps", getAvgBatchSize());
    }

    public void sendSizeSnapshot(StatSnapshot snapshot, Path path,
            long current, long max) throws TupleException {
        // Callers pass a max already raised to at least `current`.
        assert current <= max;
        snapshot.addQueueStat("mimq", path.toString(), max);
        createNonZeroStatSnapshot(snapshot, path, "micq", current);
    }

    protected long getAvgBatchProcessingTimeNanos() {
        return batchProcessingTimeNanos.get();
    }

    protected long getAvgQueueLatencyNanos() {
        return queueLatencyNanos.get();
    }

    protected long getAvgBatchSize() {
        return batchSize.get();
    }

    private void createNonZeroStatSnapshot(StatSnapshot snapshot, Path path,
            String key, long value) throws TupleException {
        // The value is added only when `StatSnapshot.sendZeroStats` accepts it.
        if (StatSnapshot.sendZeroStats(value)) {
            snapshot.addQueueStat(key, path.toString(), value);
        }
    }

    private final StorageMethod queueStorageMethod;

    public StreamTarget createParallelStreamTarget(Path path, StreamTarget st,
            FieldTransformer fieldTransformer) {
        return createParallelStreamTarget(path, st, fieldTransformer, null);
    }

    public StreamTarget createParallelStreamTarget(Path path, StreamTarget st,
            FieldTransformer fieldTransformer, StorageMethod sm) {
        // Each target raises the per-slot estimate by 8 plus 8 per field of a freshly created data
        // object, so `canRingGrow` sees larger queues as targets are added.
        sizePerBufferSlot += (8 /* overhead of DataClass */
        + (8 * st.newDataClass().getFieldCount())/* approximation */);

        // A null storage method falls back to the queue's own.
        if (sm == null) {
            sm = queueStorageMethod;
        }

        // The id is the array length before adding, so the first target gets 0. On a failed
        // compare-and-set the loop retries with the fresh array and builds a new target with the
        // new id.
        do {
            SequencedStreamTarget[] oldTargets = targets.get();
            int id = oldTargets.length;
            SequencedStreamTarget[] newTargets = Arrays.copyOf(oldTargets,
                    id + 1);
            // Transactional-memory storage selects the transactional subclass; every other method
            // uses the plain one.
            SequencedStreamTarget ret = (sm.isTransactionalMemory() ? new SequencedStreamTargetTransaction(
                    path, this, st, fieldTransformer, id)
                    : new SequencedStreamTarget(path, this, st,
                            fieldTransformer, id));
            Msg.debug("*** queue: " + path + ", storage = " + sm);
            newTargets[id] = ret;
            if (targets.compareAndSet(oldTargets, newTargets)) {
                return ret;
            }
        } while (true);
    }

    public SequencedStreamTarget[] getTargets() {
        return targets.get();
    }

    /**
     * The RingBuffer that is currently being drained by the consumer process.
     */

    public RingBufferHolder getDrainBuffer() {
        return drainBuffer;
    }

    /**
     * Advance the drain buffer to the replacement, where the consumer will continue taking values.
     *  @param replacement the next RingBufferHolder in the chain. It is the job of the consumer thread to replace
     *   the exhausted ring buffer.
     */
    public RingBufferHolder advanceDrainBuffer(RingBufferHolder replacement) {
        // Only the immediate successor of the current drain buffer may replace it.
        assert (replacement != null && drainBuffer.getNext() == replacement);
        drainBuffer = replacement;
        return replacement;
    }

    /**
     * Attempt to publish a value to the ring.
     *  @param t
     *            -- The callback, that will set the value to be published.
     */
    public void publish(Translator t) {
        // Many producers hold the read lock at once. `h.publish` returns false when the holder has
        // no room.
        Lock publishLock = ringBufferLock.readLock();
        Lock growLock = ringBufferLock.writeLock();
        try {
            publishLock.lock();
            RingBufferHolder h = fillBuffer;
            while (!h.publish(t)) {
                // fillBuffer should be full: acquire a writeLock to allow us to add buffer space.
                try {
                    // The read lock is released before taking the write lock because
                    // `ReentrantReadWriteLock` cannot upgrade a read hold.
                    publishLock.unlock();
                    growLock.lock();
                    /*
                     * between unlock the publishLock and acquiring the
                     * writeLock, the fillBuffer may have changed. Compare h ==
                     * fillBuffer to check that we haven't already grown the chain
                     */
                    if (h == fillBuffer) {
                        // `growOrBlock` may return `h` itself when space appeared while waiting;
                        // only a new holder is linked, and its consumer is alerted so a wait on
                        // the old holder ends.
                        fillBuffer = growOrBlock(h);
                        if (fillBuffer != h) {
                            h.extendBufferChain(fillBuffer);
                            h.alertConsumer();
                        }
                    }
                    h = fillBuffer;
                } finally {
                    // reacquire the readLock as we go around the loop condition
                    // again.
                    publishLock.lock();
                    growLock.unlock();
                }
            }
        } finally {
            publishLock.unlock();
        }
    }

    /**
     * Given an old ring that intends to insert data, determine whether we try
     * to grow or block.
     *  @param old
     *            -- The full ring buffer.
     */
    public RingBufferHolder growOrBlock(RingBufferHolder old) {
        // Grows at once while memory allows; otherwise waits for the consumer first.
        if (canRingGrow(old)) {
            return growImpl(old);
        } else {
            long startTime = System.nanoTime();
            // When the deadlock check reports true, the chain grows without testing for freed
            // space.
            if (isDeadlockElseWait()) {
                return growImpl(old);
            } else {
                // Space freed during the wait means the old holder is reused. A wait longer than a
                // non-zero threshold is logged.
                if (!old.isFull()) {
                    if (parallelRegionQueueExpansionDelayReportThresholdMilliseconds != 0) {
                        // Nanoseconds to milliseconds, so 2,500,000,000 ns gives 2500 ms.
                        long durationMS = (System.nanoTime() - startTime) / 1000000L;
                        if (durationMS > parallelRegionQueueExpansionDelayReportThresholdMilliseconds) {
                            _LOGGER.warn(String
                                    .format("Queue %s was full at size %d, but acquired space after waiting %d MS",
                                            path,
                                            approximateRingSpace(old),
                                            durationMS));
                        }
                    }
                    return old;
                }

                // Still full after the wait, so the chain grows anyway. The heap threshold only
                // delays growth and does not forbid it.
                _LOGGER.warn(
                        "Queue: \"{}\" expanding by {} tuples because the consumer is slower than the producer. "
                                + "Waited up to {} milliseconds (actually {}).",
                        getPath(), old.getBufferSize(),
                        parallelRegionQueueExpansionDelayMilliseconds,
                        (System.nanoTime() - startTime) / 1e6);

                return growImpl(old);
            }
        }
    }

    /**
     * Create a new ring buffer that is twice as large as the old one, or of the
     * same size once the maximum size has been reached.
     *  @param old
     *            -- The old, full ring buffer.
     */
    private RingBufferHolder growImpl(RingBufferHolder old) {
        int oldSize = old.getBufferSize();
        // Doubling stops once it would pass the maximum. For example, 1024 with a maximum of
        // 4096 gives 1024, 2048, 4096, 4096, and so on. Once the maximum is reached the chain
        // still grows, one holder of the same size at a time.
        if (oldSize > MAX_RING_BUFFER_SIZE / 2) {
            _LOGGER.warn(
                    "The queue for the parallel region {} has reached its maximum size (approximately {} bytes)",
                    scheduler.getPath(), approximateRingSpace(old));
            // The chain keeps growing at this size, and the warning is logged for each such
            // holder.
            return new RingBufferHolder(WAIT_STRATEGY, this, oldSize);
        }
        return new RingBufferHolder(WAIT_STRATEGY, this, 2 * oldSize);
    }

    private long approximateRingSpace(RingBufferHolder old) {
        int numSlots = old.getBufferSize();
        // For example, 1024 slots at 72 bytes per slot gives 73,728. The int slot count is widened
        // to long by the multiplication.
        return numSlots * sizePerBufferSlot;
    }

    /**
     * Determine whether a ring buffer can be grown.
     *
     * If not, we must block. The ring may only grow while its approximate size
     *  stays below the configured percentage of the available heap.
     *  @param old
     *            -- The old, full ring buffer.
     *
     * @see MemoryStats
     */
    private boolean canRingGrow(RingBufferHolder old) {
        final MemoryStats memStats = scheduler.getMemoryStats();
        // Free heap plus heap not yet allocated up to the maximum.
        final long availableMemory = memStats.getFreeMemory()
                + (memStats.getMaxMemory() - memStats.getTotalMemory());

        final long spaceUsed = approximateRingSpace(old);

        // Dividing by 100 before multiplying keeps the product within range. With 600 MB available
        // and 10 percent, growth is allowed while the holder's estimate is under about 60 MB.
        return (spaceUsed < ((availableMemory / 100L) * parallelRegionQueuePerQueueHeapMemoryThresholdPercent));
    }

    private final Path path;

    public Path getPath() {
        return path;
    }

    private void clearConsumerAlerts() {
        // Walks the same chain as `isEmpty`, starting from the drain buffer.
        for (RingBufferHolder h = getDrainBuffer(); h != null; h = h.getNext()) {
            h.clearConsumerAlert();
        }
    }

    private void alertConsumers() {
        for (RingBufferHolder h = getDrainBuffer(); h != null; h = h.getNext()) {
            h.alertConsumer();
        }
    }

    /**
     * These getters return the configuration values resolved in the constructor, not the raw
     * constructor arguments.
     */
    public boolean isParallelRegionQueueDrainBeforeShutdown() {
        return parallelRegionQueueDrainBeforeShutdown;
    }

    public int getParallelRegionQueueExpansionDelayMilliseconds() {
        return parallelRegionQueueExpansionDelayMilliseconds;
    }

    public long getParallelRegionQueueExpansionDelayReportThresholdMilliseconds() {
        return parallelRegionQueueExpansionDelayReportThresholdMilliseconds;
    }

    public int getParallelRegionQueuePerQueueHeapMemoryThresholdPercent() {
        return parallelRegionQueuePerQueueHeapMemoryThresholdPercent;
    }

    public String getParallelRegionQueueDataDistributionPolicy() {
        return DISTRIBUTION_POLICY_NAME;
    }

    public int getParallelRegionQueueInitialBufferSize() {
        return INITIAL_SIZE;
    }

    public int getParallelRegionQueueMaxBufferSize() {
        return MAX_RING_BUFFER_SIZE;
    }

    public long getParallelRegionQueueMaxOutstandingTuples() {
        return MAX_TUPLE_COUNT;
    }

    public int getParallelRegionQueueMaxProcessingBatchSize() {
        return MAX_BATCH_SIZE;
    }

    public CompilerProperties.System.QueueWaitStrategy getParallelRegionQueueWaitStrategy() {
        return WAIT_STRATEGY;
    }

}
