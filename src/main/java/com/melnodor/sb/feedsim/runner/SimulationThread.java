/*
 * Runs one simulated stream on its own thread and turns either a configured rate or a timestamp
 * column into paced calls to the subclass's send. The constructor sets up the data source, starts
 * a CSV or JDBC reader that fills a concurrent queue, builds the sim schema and records the rate.
 * run then loops one generation at a time, reading the task state that stopTask, pauseTask,
 * resumeTask and endWithErrorOnceQueuedSent write into the generation context. Rate-driven streams
 * send a computed batch per window and spread each second's quota over it. Timestamp-column
 * streams deliver every queued tuple whose timestamp falls in a window that slides at the runner's
 * speedup. Time-synced threads reach each other's queues through the simulation timer, so the
 * oldest tuple among them goes first and their looping and completion are handled as a group.
 */
package com.melnodor.sb.feedsim.runner;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.feedsim.distributions.FeedSimGenerationContext;
import com.melnodor.sb.feedsim.model.FeedSim.DataRateGenerationMethod;
import com.melnodor.sb.feedsim.model.FeedSim.DataRateMethod;
import com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchema;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;
import com.melnodor.sb.feedsim.model.FeedSim.util.FeedSimDataSource;
import com.melnodor.sb.feedsim.model.FeedSim.util.FeedSimDataSourceManager;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply send. A false result makes the current pass return at once, before that pass's
 * tuples are counted. The thread keeps running and starts its next generation.
 */
abstract class SimulationThread<T extends AbstractFeedSimRunner> extends Thread {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimulationThread.class);

    /**
     * Converts System.nanoTime readings to milliseconds for the per-second cycle check, and
     * milliseconds to nanoseconds for the busy-wait delay.
     */
    private static final long MILLISECOND_IN_NANOSECONDS = 1000000L;
    /**
     * When set through the system property, pacing uses busy-wait loops on System.nanoTime instead
     * of sleeps, and the slow-down warning is not logged.
     */
    static final boolean FAVOR_ACCURACY =
            Util.getBooleanSystemProperty("streambase.fs2.favor-accuracy", false);

    /**
     * Window length read from a system property, 100 ms unless overridden.
     */
    static final int DEFAULT_TIMESTAMP_WINDOW_SIZE_MS =
            Util.getIntSystemProperty("streambase.fs2.window-size", 100);

    /**
     * Length of one pacing cycle in milliseconds. In column-time mode it is also scaled by the
     * speedup into the width of the timestamp window.
     */
    private final int timestampWindowSizeMS;
    private final T feedSimRunner;
    private final SimulationTimer<T> simulationTimer;
    private final SimStream simStream;
    private SimSchema simSchema;
    private FeedSimDataSource feedSimDataSource;
    /**
     * Filled by the CSV or JDBC reader thread and read by this thread and by time-synced peers,
     * hence a concurrent queue.
     */
    private final ConcurrentLinkedQueue<QueuedTuple> dataSourceQueue;
    /**
     * Set from outside through setTimeSynced. Synced threads pick tuples across all synced queues
     * and share completion handling.
     */
    private boolean isTimeSynced = false;
    /**
     * Becomes true once this thread's timestamp origin has been taken from the first available
     * tuple. It is cleared again when a synced group loops back to its start.
     */
    private boolean firstOriginalSet = false;
    /**
     * Non-null only when the stream loops on its tuple buffer. Tuples are then read through this
     * iterator and replayed, never removed, and the iterator is replaced with a fresh one at each
     * wrap.
     */
    private Iterator<QueuedTuple> dataSourceQueueIterator = null;
    /**
     * Holds the tuple already taken from the iterator by a peek. An iterator cannot peek, so the
     * next get or remove must use this value first.
     */
    private QueuedTuple peekTuple = null;
    /**
     * Set when this thread's buffer has wrapped. Synced peeking skips such threads until none is
     * left to read, then clears the flag on all looping synced threads.
     */
    private boolean isLoopedWaiting = false;
    /**
     * Running totals, in milliseconds, of spare wait time (negative when a pass overran its
     * window) and of pass run time. Both reset once the run time passes one second.
     */
    private int fAccumulativeSlowDown = 0;
    private int fAccumulativeRunTime = 0;
    /**
     * Counts run-loop passes, including the ones spent paused, because it is incremented before
     * the state is checked.
     */
    private long generation = 0;
    private long generationTuplesProcessed = 0;
    /**
     * Holds the state shared with readers and callers: task state, rate, counters, origin, window
     * offset, last sent timestamp and last error.
     */
    private final FeedSimGenerationContext feedSimGenerationContext;

    SimulationThread(T feedSimRunner, SimulationTimer<T> simulationTimer, SimStream theStream, int timestampWindowSizeMS) {
        this.feedSimRunner = feedSimRunner;
        this.simulationTimer = simulationTimer;
        this.simStream = theStream;
        this.feedSimGenerationContext = new FeedSimGenerationContext(theStream);
        this.timestampWindowSizeMS = timestampWindowSizeMS;
        this.dataSourceQueue = new ConcurrentLinkedQueue<>();
        // initTask runs first, so the data source or JDBC settings and the buffer size are already
        // in the context when loadSimulationDataSource starts a reader. setUpSimulationSpeed then
        // fixes the rate method.
        initTask();
        loadSimulationDataSource();
        setUpSimulationSpeed();
    }

    /**
     * Writes the given state, which the run loop reads on its next pass: COMPLETED ends with a
     * notice, CANCELLED ends with an error broadcast. It also tells the timer this task is
     * cancelled and closes the data source.
     */
    void stopTask(AbstractFeedSimRunner.FeedSimulationStatus simulationStatus) {
        feedSimGenerationContext.setSimTaskState(simulationStatus.getStatusCode());
        feedSimRunner.sendNotification(MessageFormat.format("Stream {0} {1}",
                AbstractFeedSimRunner.FeedSimulationOperation.STOP, simStream.getName()));
        getSimulationTimer().taskCancelled(this);
        Util.close(feedSimDataSource);
    }

    /**
     * Same as stopTask with CANCELLED, except that it does not call back into the timer's
     * taskCancelled.
     */
    void stopTaskBySimulationTimer() {
        feedSimGenerationContext.setSimTaskState(AbstractFeedSimRunner.FeedSimulationStatus.CANCELLED.getStatusCode());
        feedSimRunner.sendNotification(MessageFormat.format("Stream {0} {1}", AbstractFeedSimRunner.FeedSimulationOperation.STOP, simStream.getName()));
        Util.close(feedSimDataSource);
    }

    /**
     * run sleeps in steps of the default waiting time while PAUSED. A low-rate wait also checks
     * the state once a second.
     */
    public void pauseTask() {
        feedSimGenerationContext.setSimTaskState(AbstractFeedSimRunner.FeedSimulationStatus.PAUSED.getStatusCode());
        feedSimRunner.sendNotification(MessageFormat.format("Stream {0} {1}",
                AbstractFeedSimRunner.FeedSimulationOperation.PAUSE, simStream.getName()));
    }

    public void resumeTask() {
        feedSimGenerationContext.setSimTaskState(AbstractFeedSimRunner.FeedSimulationStatus.RUNNING.getStatusCode());
        feedSimRunner.sendNotification(MessageFormat.format("Stream {0} {1}",
                AbstractFeedSimRunner.FeedSimulationOperation.RESUME, simStream.getName()));
    }

    /**
     * Blocks before the first pass until this stream's buffer is full or its source is drained.
     * When prefill is enabled, it then also waits the same way for each time-synced peer.
     */
    private void prefillTupleBuffer() {
        // Prefill happens when the option is set or when the stream loops on its buffer; otherwise
        // it returns at once.
        if (!simStream.getProcessingOptions().isPrefillTupleBuffer() && dataSourceQueueIterator == null) {
            return;
        }

        // Full means the lines read equal a non-zero buffer size. With a buffer size of 0 the loop
        // only ends once the source reports drained.
        while (feedSimGenerationContext.getTupleBufferSize() == 0
                || feedSimGenerationContext.getDataSourceLinesRead().longValue() != feedSimGenerationContext.getTupleBufferSize()) {
            Util.sleep(AbstractFeedSimRunner.DEFAULT_THREAD_WAITING_TIME_MS);
            if (!feedSimGenerationContext.isDataSourceDrained()) {
                continue;
            }
            break;
        }

        // Peers are waited on only when this stream's prefill option is set. A looping stream
        // without that option waits for its own buffer only.
        for (SimulationThread<? extends AbstractFeedSimRunner> task : getSimulationTimer().getSimulationThreads()) {
            if (task.isTimeSynced && simStream.getProcessingOptions().isPrefillTupleBuffer()) {
                do {
                    if (task.feedSimGenerationContext.getTupleBufferSize() == 0
                            || task.feedSimGenerationContext.getDataSourceLinesRead().longValue() != task.feedSimGenerationContext.getTupleBufferSize()) {
                        Util.sleep(AbstractFeedSimRunner.DEFAULT_THREAD_WAITING_TIME_MS);
                    } else {
                        break;
                    }
                } while (!task.feedSimGenerationContext.isDataSourceDrained());
            }
        }
    }

    @Override
    public void run() {
        // Lowers the thread one step below its current priority, never below MIN_PRIORITY. For
        // example, 5 becomes 4.
        int tp = getPriority() - 1;
        setPriority(Math.max(tp, Thread.MIN_PRIORITY));

        // The buffer is prefilled before the first generation, so column-time windows start with
        // data already queued.
        prefillTupleBuffer();
        while (true) {
            ++generation;
            generationTuplesProcessed = 0;

            if (feedSimGenerationContext.getSimTaskState() == AbstractFeedSimRunner.FeedSimulationStatus.COMPLETED.getStatusCode()) {
                feedSimRunner.sendNotification(
                        MessageFormat.format("Stream {0} {1}", simStream.getName(), AbstractFeedSimRunner.FeedSimulationStatus.COMPLETED.getStatusString()));
                return;
            }

            // A CANCELLED task is also reported with an ERROR message and the context's last
            // exception.
            if (feedSimGenerationContext.getSimTaskState() == AbstractFeedSimRunner.FeedSimulationStatus.ERROR.getStatusCode()
                    || feedSimGenerationContext.getSimTaskState() == AbstractFeedSimRunner.FeedSimulationStatus.CANCELLED.getStatusCode()) {
                feedSimRunner.broadcastError(MessageFormat.format("Stream {0} {1}",
                        simStream.getName(), AbstractFeedSimRunner.FeedSimulationStatus.ERROR.getStatusString()), feedSimGenerationContext.getLastException());
                return;
            }

            // Paused passes still consume generation numbers and send no notifications.
            if (feedSimGenerationContext.getSimTaskState() == AbstractFeedSimRunner.FeedSimulationStatus.PAUSED.getStatusCode()) {
                Util.sleep(AbstractFeedSimRunner.DEFAULT_THREAD_WAITING_TIME_MS);
                continue;
            }

            assert (feedSimGenerationContext.getSimTaskState() == AbstractFeedSimRunner.FeedSimulationStatus.RUNNING.getStatusCode())
                : feedSimGenerationContext.getSimTaskState();
            processSimGeneration();
            // Reports one comma-separated line per pass, for example "12,Quotes,250" for
            // generation 12 of stream Quotes with 250 tuples sent.
            feedSimRunner.sendNotificationForDemoManager(generation + "," + getSimStream().getName() + "," + generationTuplesProcessed);
            feedSimRunner.sendTupleAttributeChangeNotification(generationTuplesProcessed);
        }
    }

    private void processSimGeneration() {
        // Hitting the time limit stops every thread of the timer and marks the whole simulation
        // completed, not just this stream.
        if (reachMaxTime()) {
            feedSimRunner.sendNotification(MessageFormat.format("Stream {0} {1}",
                    getSimStream().getName(), "Reached maximum time"));
            simulationTimer.stopSimulationThreads();
            feedSimRunner.simulationCompleted();
            return;
        }
        if (simStream.getProcessingOptions().getDataGenRateMethod().equals(DataRateMethod.TIMESTAMP_FROM_COLUMN_LITERAL)) {
            processSimOnColumnTime();
        } else {
            processSimOnRate();
        }
    }

    private boolean reachMaxTime() {
        // Max time is configured in seconds and 0 means no limit. Elapsed wall time since the
        // timer started, plus the data-generation start value added as is, is compared against it.
        // For example, a limit of 60 gives 60000, and 59500 elapsed plus 500 reaches it.
        long currentMaxTime = TimeUnit.SECONDS.toMillis(simStream.getProcessingOptions().getMaxTime());
        return currentMaxTime != 0
                && System.currentTimeMillis() - getSimulationTimer().getSimulationStartTime() + simStream
                        .getProcessingOptions().getDataGenStart() >= currentMaxTime;
    }

    private void processSimOnColumnTime() {
        boolean maxBatchTuplesReached = false;

        // This counter is reset to 0 when a looping buffer wraps.
        feedSimGenerationContext.setCurrentGeneration(feedSimGenerationContext.getCurrentGeneration() + 1);
        long currentMaxTuples = simStream.getProcessingOptions().getMaxTuples();
        long thisStartTime = System.currentTimeMillis();
        // Stays true unless a synced or first-value stream has no origin yet. In that case the
        // pass reads nothing and does not advance the window offset.
        boolean lookAtData = true;
        // Synced streams share one origin: the smallest timestamp among their buffers; another
        // stream starts at its own first timestamp when it uses the first value as start time. If
        // no tuple is available yet, data is skipped this pass.
        if ((isTimeSynced || simStream.getProcessingOptions().isUseFirstValueAsStartTime()) && !firstOriginalSet) {
            QueuedTuple origTuple = peekNextTuple();
            if (origTuple != null) {
                feedSimGenerationContext.setDataSourceOrigin(origTuple.getDeliveryTimeStamp());
                firstOriginalSet = true;
            } else {
                LOGGER.debug("Waiting for origin to be set on time synced streams");
                lookAtData = false;
            }
        }

        // The speedup is read once per pass, so a change takes effect at the next window.
        double globalSpeedup = feedSimRunner.getSpeedupFactor();
        // The window starts at the origin plus all widths added so far. For example, origin 1000.0
        // after 5 passes of width 0.1 starts at 1000.5.
        double curStartWindow = feedSimGenerationContext.getDataSourceOrigin() + feedSimGenerationContext.getWindowOffset();
        // Window width is in timestamp units, the same units used for the seconds-based delay
        // below. The default 100 ms window with speedup 2 covers 0.2 per pass. The offset
        // accumulates on each pass that looks at data, so windows stay contiguous from the origin
        // even when such a pass reads no data.
        double windowWidth = timestampWindowSizeMS * globalSpeedup / 1000.0;
        double curEndWindow = curStartWindow + windowWidth;
        if (lookAtData) {
            feedSimGenerationContext.setWindowOffset(feedSimGenerationContext.getWindowOffset() + windowWidth);
        }
        boolean bFirstTime = true;
        LagStats lagStats = null;
        LagStats outOfOrderStats = null;

        boolean noData = false;
        // Each iteration peeks and either drops, delivers or stops. Breaking on a future tuple
        // leaves it queued for the next pass.
        while (lookAtData) { // loop through the data source
            LOGGER.debug("Datasource read begin " + curStartWindow);
            // The peeked tuple may belong to another synced thread, so later removal and sending
            // go through dsLine.getTask().
            QueuedTuple dsLine = peekNextTuple();
            if (dsLine == null) {
                LOGGER.debug("No data on ds queue");
                noData = true;
                break;
            }

            double timestamp = dsLine.getDeliveryTimeStamp();

            // Check for out of order timestamps
            if (timestamp < feedSimGenerationContext.getLastTimestampSent()) {
                if (outOfOrderStats == null) {
                    outOfOrderStats = new LagStats(timestamp);
                    LOGGER.debug("First out of order tuple: " + dsLine.getTuple().toString());
                }
                outOfOrderStats.incrementLagCount(timestamp);
                // Out-of-order tuples are dropped from the owning task's buffer and counted, never
                // sent. In looping mode with a pending peek only that peek is cleared, so the
                // tuple stays in the buffer for the next round.
                dsLine.getTask().removeBufferTuple();
                continue;
            }

            // Fast mode skips both window checks, so every queued tuple is sent until a max count,
            // an empty queue or a buffer wrap stops the loop.
            if (!feedSimRunner.isRunAsFastAsPossible() && timestamp < curStartWindow) {
                if (bFirstTime) {
                    // On the first early tuple of a pass, the start is moved back once by
                    // timestampWindowSizeMS / 10.0 as a tolerance (10.0 for a window of 100). Only
                    // tuples earlier than that count as late.
                    curStartWindow -= timestampWindowSizeMS / 10.0;
                }
                bFirstTime = false;
                if (timestamp < curStartWindow) { // we are running behind schedule.

                    if (lagStats == null) {
                        LOGGER.debug("Received late timestamp from datasource - ts: " + timestamp + "start: " + curStartWindow + " end: " + curEndWindow);
                        lagStats = new LagStats(timestamp);
                    }
                    // Late tuples are counted for the warning but still delivered in this pass.
                    lagStats.incrementLagCount(timestamp);
                }
            }

            if (!feedSimRunner.isRunAsFastAsPossible() && timestamp > curEndWindow) {
                LOGGER.trace("Current end window is " + curEndWindow + " Waiting until " + timestamp + " to deliver");
                break; // This tuple is scheduled for a time in the future, break so we can wait for it.
            }

            if (FAVOR_ACCURACY && feedSimGenerationContext.getLastTimestampSent() != 0) {
                // busy-wait the scaled gap since the last sent timestamp
                double delayNS = (timestamp - feedSimGenerationContext.getLastTimestampSent()) * 1e9 / feedSimRunner.getSpeedupFactor();
                long startDelay = System.nanoTime();
                while (!(System.nanoTime() - startDelay > delayNS)) {
                }
            }
            QueuedTuple qt;
            try {
                // Takes the tuple from its owner's buffer. A looping buffer that wraps here
                // throws, which ends this pass, and the stashed first tuple is delivered on a
                // later pass.
                qt = dsLine.getTask().getNextBufferTuple();
            } catch (StreamBaseException e) {
                LOGGER.debug("Reached end of tuple buffer in getNext");
                break;
            }
            // Recorded before sending, so the out-of-order check and the accuracy delay use this
            // tuple's timestamp even if send returns false.
            feedSimGenerationContext.setLastTimestampSent(qt.getDeliveryTimeStamp());
            if (!qt.getTask().send(qt.getTuple())) {
                return;
            }
            // Counts go to this thread's context and to the timer total, even when the tuple came
            // from a synced peer's buffer.
            feedSimGenerationContext.setTuplesProcessed(feedSimGenerationContext.getTuplesProcessed() + 1);
            ++generationTuplesProcessed;
            getSimulationTimer().incChildTuplesProcessed(1);

            // A max of 0 means no limit. Reaching it stops every thread of the timer and completes
            // the simulation.
            if (currentMaxTuples != 0 && feedSimGenerationContext.getTuplesProcessed() >= currentMaxTuples) {
                maxBatchTuplesReached = true;
                break;
            }
        }
        if (lagStats != null) {
            LOGGER.warn(MessageFormat.format("WARN: {0} were delivered later then their intended time slot", lagStats.getLagWarnings()));
        }

        if (outOfOrderStats != null) {
            LOGGER.warn(MessageFormat.format("WARN: {0} were out of order and were dropped", outOfOrderStats.getLagWarnings()));
        }

        if (maxBatchTuplesReached) {
            feedSimRunner.sendNotification("Reached maximum tuples " + feedSimGenerationContext.getTuplesProcessed() + " for Stream " + simStream.getName());
            simulationTimer.stopSimulationThreads();
            feedSimRunner.simulationCompleted();
            return;
        }
        //check if any of the time sync'd feeds have an exhausted data source

        SimulationThread<? extends AbstractFeedSimRunner> completedTask = null;
        // Completion of a time-synced group: if no other synced task still has data, the exhausted
        // task is stopped as completed and this pass ends; otherwise only it is cancelled in the
        // timer and the pass goes on to its wait.
        if ((completedTask = getCompletedTSTasks()) != null) {
            // A completed task in ERROR state has its stored message and exception broadcast
            // instead of an exhausted notice.
            if (completedTask.getFeedSimGenerationContext().getSimTaskState() == AbstractFeedSimRunner.FeedSimulationStatus.ERROR.getStatusCode()) {
                feedSimRunner.broadcastError(completedTask.getFeedSimGenerationContext().getLastErrorMessage(), completedTask.getFeedSimGenerationContext().getLastException());
            } else {
                feedSimRunner.sendNotification("Data source exhausted " + completedTask.getFeedSimGenerationContext().getTuplesProcessed()
                        + " for Stream " + completedTask.getSimStream().getName());
            }
            // When no synced task still has queued or unread data, the completed task is stopped
            // as COMPLETED and this pass returns without waiting.
            if (getRunningTimeSyncedTasksCount() == 0) {
                completedTask.stopTask(AbstractFeedSimRunner.FeedSimulationStatus.COMPLETED);
                return;
            } else {
                getSimulationTimer().taskCancelled(completedTask);
            }
        }

        // Run time covers the whole pass, including any busy-waits in accuracy mode.
        double thisRunTime = System.currentTimeMillis() - thisStartTime;
        fAccumulativeRunTime += (int) thisRunTime;

        // Spare time left in the window, negative when the pass overran. For example, a 100 ms
        // window with a 130 ms pass gives -30.
        long waitMS = (long) (timestampWindowSizeMS - thisRunTime);
        fAccumulativeSlowDown += (int) waitMS;

        if (!FAVOR_ACCURACY && (fAccumulativeRunTime > 1000)) {
            // After more than a second of run time, a negative ratio means overrun. For example,
            // 1200 ms run and -300 slow-down give -25, logged as 25% slower over 1.2 seconds. Both
            // totals then reset either way.
            if ((fAccumulativeSlowDown * 100 / fAccumulativeRunTime) < 0) {
                LOGGER.warn(MessageFormat.format("The simulation ran {0}% slower than requested for the last {1}seconds",
                        (fAccumulativeSlowDown * 100 * (-1) / fAccumulativeRunTime),
                        (fAccumulativeRunTime / 100) / 10.0));
            }
            fAccumulativeSlowDown = 0;
            fAccumulativeRunTime = 0;
        }

        if (waitMS <= 0) {
            return;
        }

        if (FAVOR_ACCURACY) {
            // In accuracy mode the per-tuple busy-wait already paces delivery, so no sleep
            // follows.
            return;
        }

        // Fast mode only sleeps when the queue was empty, so an idle source is polled once per
        // window rather than in a tight loop.
        if (feedSimRunner.isRunAsFastAsPossible() && !noData) {
            return;
        }

        Util.sleep(waitMS);
    }

    private QueuedTuple peekNextTuple() {
        // A non-synced thread peeks only its own buffer. A wrap, signalled by the exception,
        // returns null, which ends the pass as no data.
        if (!isTimeSynced) {
            try {
                return peekBufferTuple();
            } catch (StreamBaseException e) {
                LOGGER.debug("Non-sync peeking returning null...");
                return null;
            }
        }

        // SYNC'd tuple tasks:
        // Look through the buffers and find the tuple with the oldest time time stamp
        QueuedTuple oldestTuple = null;
        // Scans every synced thread and keeps the tuple with the smallest delivery timestamp. The
        // first of equal timestamps wins, because only a strictly smaller value replaces it.
        for (SimulationThread<? extends AbstractFeedSimRunner> task : getSimulationTimer().getSimulationThreads()) {
            // Threads that already wrapped are left out, so a looping group does not replay one
            // buffer before the others reach their end.
            if (!task.isTimeSynced() || task.isLoopedWaiting) {
                continue; //we will check for loop end condition later
            }

            QueuedTuple t = null;
            try {
                t = task.peekBufferTuple();
            } catch (StreamBaseException e) {
                // thread hasn't peeked because it needed to loop.
                // if it really has nothing more to peek or waiting for source, we will check later.
                continue;
            }

            if (t != null) {
                if (oldestTuple == null) {
                    oldestTuple = t;
                } else if (oldestTuple.getDeliveryTimeStamp() > t.getDeliveryTimeStamp()) {
                    oldestTuple = t;
                }
            } else {
                // A thread with no tuple whose source is drained and queue empty is finished and
                // ignored. Any other empty thread makes the whole group wait by returning null.
                if ((task.getDataSourceQueue().isEmpty() && task.getFeedSimGenerationContext().isDataSourceDrained())) {
                    continue;
                }
                //task is waiting on more data
                LOGGER.debug(MessageFormat.format("sync peeking. task waiting {0}", task.getSimStream().getName()));
                return null;
            }
        }
        if (oldestTuple != null) {
            return oldestTuple;
        } else {
            //no unlooped task thread waiting... check for end condition and looping if so
            int LoopingTaskCount = 0;
            // Reached only when no unwrapped synced thread had a tuple. Looping synced threads are
            // counted and their wrapped flags cleared, so the next peek reads all of them from
            // their start.
            for (SimulationThread<? extends AbstractFeedSimRunner> task : getSimulationTimer().getSimulationThreads()) {
                if (task.isTimeSynced() && task.getDataSourceQueueIterator() != null) {
                    ++LoopingTaskCount;
                    task.setLoopedWaiting(false);
                }
            }
            // With no looping synced threads the group has nothing left, and null lets the
            // caller's completion checks run.
            if (LoopingTaskCount == 0) {
                return null; // We are completing
            }

            //all tasks are waiting an a group TS looped queue, go to the start
            QueuedTuple nextTuple = peekNextTuple();

            // Only the first synced thread is touched. Its last sent timestamp becomes the restart
            // tuple's timestamp, so the replayed tuples are not dropped as out of order, and its
            // origin is taken again on a later pass.
            for (SimulationThread<? extends AbstractFeedSimRunner> task : getSimulationTimer().getSimulationThreads()) {
                if (task.isTimeSynced()) {
                    //reset the base clock of the first time synced task, then peek again on the next cycle
                    task.getFeedSimGenerationContext().setLastTimestampSent(nextTuple.getDeliveryTimeStamp());
                    // Returning null here ends this pass with no data. Delivery from the start of
                    // the buffers resumes on the next pass.
                    task.firstOriginalSet = false;
                    return null;
                }
            }
            return nextTuple;
        }
    }

    /**
     * Looks only at timestamp-column tasks (rate method 2) whose queue is empty and whose source
     * is drained. Returns this task if it is such a non-synced one, the second such synced task, or
     * the single drained synced one; null when none qualifies.
     */
    private SimulationThread<? extends AbstractFeedSimRunner> getCompletedTSTasks() {
        int syncCount = 0;
        SimulationThread<? extends AbstractFeedSimRunner> firstTSThread = null;
        for (SimulationThread<? extends AbstractFeedSimRunner> task : getSimulationTimer().getSimulationThreads()) {
            if ((task.getSimStream().getProcessingOptions().getDataGenRateMethod().getValue() != DataRateMethod.TIMESTAMP_FROM_COLUMN)
                    || !task.dataSourceQueue.isEmpty() || !task.getFeedSimGenerationContext().isDataSourceDrained()) {
                continue;
            }
            if (task.isTimeSynced()) {
                // The first synced match is only remembered. A second one is returned at once,
                // while a non-synced match counts only if it is this thread.
                if (syncCount != 0) {
                    return task;
                } else {
                    firstTSThread = task;
                    ++syncCount;
                }
            } else if (task == this) {
                return task;
            }
        }
        if (syncCount == 1) {
            return firstTSThread;
        } else {
            return null;
        }
    }

    private void processSimOnRate() {
        // The rate is fixed for the whole generation. Rate and speedup changes apply from the next
        // one.
        double tupleRate = calculateTupleRateWithSpeedUpFactor();
        // Tuples per window, at least 1. For example, 250 per second with a 100 ms window gives
        // 25.
        int tupleNumberPerCycle = calculateTupleNumberPerCycle(tupleRate);
        // Start of this generation's one-second cycle, in milliseconds from System.nanoTime.
        long windowStart = System.nanoTime() / TimeUnit.MILLISECONDS.toNanos(1);
        boolean lastCycle = false;

        while (true) {
            // For example, at rate 250 with 25 per cycle, the tenth cycle starts with 225 already
            // sent. 25 + 225 reaches 250, so it sends 250 - 225 = 25 and is marked last.
            int sendNum = tupleNumberPerCycle;
            // Unlimited rates send fixed batches of 1000 and return after each batch, so the run
            // loop sees state changes between batches.
            if (feedSimRunner.isRunAsFastAsPossible() || tupleRate == Double.MAX_VALUE) {
                sendNum = 1000; //send high batches of blast as fast
            } else if (sendNum + generationTuplesProcessed >= tupleRate) {
                // This is the last cycle for this generation.  Push out enough tuples to make the next generation have the
                // correct number and then wait the remainder of the second before looping again.
                sendNum = Math.max((int) (tupleRate - generationTuplesProcessed), 1);
                lastCycle = true;
            }
            boolean maxSingleTuplesReached = false;
            long MaxTuples = simStream.getProcessingOptions().getMaxTuples();
            // A max of 0 means no limit. Otherwise the batch is cut to exactly the remainder. For
            // example, max 1000 with 990 sent turns a batch of 25 into 10, and the stream
            // completes afterwards.
            if (MaxTuples != 0 && MaxTuples - feedSimGenerationContext.getTuplesProcessed() <= sendNum) {
                maxSingleTuplesReached = true;
                sendNum = (int) (MaxTuples - feedSimGenerationContext.getTuplesProcessed());
            }
            long lastTick = System.currentTimeMillis();

            int curTuple = 0;
            doSends:
            for (; curTuple < sendNum; ++curTuple) {
                Tuple tuple = null;

                // Read for every tuple, so each tuple is built by the method currently configured.
                int dataGenMethod = simStream.getProcessingOptions().getDataGenerationMethod().getValue();
                // The default and custom methods generate values from the sim schema; the data file
                // and JDBC methods read what the CSV or JDBC reader queued.
                if (dataGenMethod == DataRateGenerationMethod.DEFAULT || dataGenMethod == DataRateGenerationMethod.CUSTOM) {
                    // generated data
                    tuple = ((Schema) simStream.getSBSchema()).createTuple();

                    // A fresh tuple is created from the stream's schema for every send and filled
                    // from the sim schema using the shared context.
                    FeedSimUtil.fillTupleFromSimSchema(tuple, simSchema, feedSimGenerationContext,
                            simStream.getProcessingOptions());
                } else if (dataGenMethod == DataRateGenerationMethod.DATA_FILE || dataGenMethod == DataRateGenerationMethod.JDBC) {
                    // data read from a CSV file or a JDBC source
                    if (dataSourceQueue.isEmpty()) {
                        // Polls every 50 ms until the reader queues data or marks the source
                        // drained. The log names the file URI, else the JDBC URI, else "unknown".
                        while (dataSourceQueue.isEmpty() && !feedSimGenerationContext.isDataSourceDrained()) {
                            Util.sleep(50);
                            String source = "unknown";
                            if (null != simStream.getProcessingOptions().getDataSource()
                                    && !Util.isEmpty(simStream.getProcessingOptions().getDataSource().getDataSourceURI())) {
                                source = simStream.getProcessingOptions().getDataSource().getDataSourceURI();
                            } else if (null != simStream.getProcessingOptions().getJDBCDataSource()
                                    && !Util.isEmpty(simStream.getProcessingOptions().getJDBCDataSource().getURI())) {
                                source = simStream.getProcessingOptions().getJDBCDataSource().getURI();
                            }
                            LOGGER.debug(MessageFormat.format("Waiting for data on {0}", source));
                        }
                        // A drained, empty source trims the batch to the tuples already sent, so
                        // the counts below stay exact.
                        if (dataSourceQueue.isEmpty() && feedSimGenerationContext.isDataSourceDrained()) {
                            sendNum = curTuple; //we will break as the exit case
                            break doSends; //break out of the send loop
                        }
                    }
                    QueuedTuple qt;
                    // Without looping, each tuple is removed from the queue. With looping, the
                    // iterator replays the queue and is renewed from the head when it runs out, so
                    // the queue never empties.
                    if (dataSourceQueueIterator == null) {
                        qt = dataSourceQueue.remove();
                    } else {
                        if (!dataSourceQueueIterator.hasNext()) {
                            dataSourceQueueIterator = dataSourceQueue.iterator();
                        }
                        qt = dataSourceQueueIterator.next();
                    }

                    tuple = qt.getTuple();
                }

                // A false send returns without counting any tuple of this batch.
                if (!send(tuple)) {
                    return;
                }
            }

            // curTuple is the number actually sent, which can be less than the planned batch when
            // the source ran dry.
            generationTuplesProcessed += curTuple;
            feedSimGenerationContext.setTuplesProcessed(feedSimGenerationContext.getTuplesProcessed() + curTuple);
            getSimulationTimer().incChildTuplesProcessed(curTuple);

            if (maxSingleTuplesReached) {
                feedSimRunner.sendNotification("Reached maximum tuples " + feedSimGenerationContext.getTuplesProcessed()
                        + " for Stream " + simStream.getName());
                stopTask(AbstractFeedSimRunner.FeedSimulationStatus.COMPLETED);
                return;
            }

            // A source that ended in ERROR is stopped as CANCELLED, so the run loop broadcasts the
            // stored exception. Otherwise the stream is stopped as COMPLETED. A looping stream
            // never gets here, because its queue keeps its tuples.
            if (feedSimGenerationContext.isDataSourceDrained() && dataSourceQueue.isEmpty()) {
                if (feedSimGenerationContext.getSimTaskState() == AbstractFeedSimRunner.FeedSimulationStatus.ERROR.getStatusCode()) {
                    stopTask(AbstractFeedSimRunner.FeedSimulationStatus.CANCELLED);
                } else {
                    feedSimRunner.sendNotification("Data source exhausted  " + feedSimGenerationContext.getTuplesProcessed()
                            + " for Stream " + simStream.getName());
                    stopTask(AbstractFeedSimRunner.FeedSimulationStatus.COMPLETED);
                }
                return;
            }

            // Unlimited rates have no pacing, so the method returns after every batch.
            if (tupleRate == Double.MAX_VALUE) {
                return; //we will keep sending in batches of 1k, check for state != running in the caller on every loop
            }

            // A rate of 1 or less already sent its single tuple for this generation. The whole
            // wait happens inside tupleRateIsLow, and the generation ends.
            if (tupleRateIsLow(tupleRate)) {
                return;
            }
            // Waits out the rest of the window, but never less than one tuple interval. For
            // example, rate 250 gives a minimum of 4 ms.
            long waitTimeMS = timestampWindowSizeMS - (System.currentTimeMillis() - lastTick);
            long minWaitMS = Math.round((1.0 / tupleRate) * 1000);
            if (waitTimeMS < minWaitMS) {
                waitTimeMS = minWaitMS;
            }
            // Milliseconds left in this generation's one-second cycle. It can be negative when the
            // cycles overran.
            long timeRemainingThisCycleMS = windowStart + 1000 - (System.nanoTime() / MILLISECOND_IN_NANOSECONDS);
            if (lastCycle) {
                // Last cycle for this generation: wait the remainder of the second before returning.
                if (timeRemainingThisCycleMS > 0) {
                    Util.sleep(timeRemainingThisCycleMS);
                }
                return;
            }
            // With no time left in the second, the next batch starts at once to catch up.
            if (waitTimeMS > 0 && timeRemainingThisCycleMS > 0 && lastCycle == false) {
                if (FAVOR_ACCURACY) {
                    double delayNS = waitTimeMS * MILLISECOND_IN_NANOSECONDS;
                    long startDelay = System.nanoTime();
                    while (!(System.nanoTime() - startDelay > delayNS)) {
                    }
                } else {
                    Util.sleep(waitTimeMS);
                }
            }
        }
    }

    private double calculateTupleRateWithSpeedUpFactor() {
        // Fast mode on the runner overrides the stream's rate. Otherwise the configured rate is
        // scaled by the speedup, for example 100 at speedup 2.5 gives 250.
        if (feedSimRunner.isRunAsFastAsPossible() || feedSimGenerationContext.getRateMethod() == DataRateMethod.AS_FAST_AS_POSSIBLE) {
            return Double.MAX_VALUE;
        } else {
            return feedSimGenerationContext.getTupleRate() * feedSimRunner.getSpeedupFactor();
        }
    }

    private boolean tupleRateIsLow(double tupleRate) {
        // Returns true after waiting for rates of 1 or less, which tells the caller to end the
        // generation.
        if (tupleRate > 1) {
            return false;
        }
        // A zero or negative rate pauses the stream, so the run loop stops sending until the
        // stream is resumed.
        if (tupleRate <= 0) {
            feedSimGenerationContext.setSimTaskState(AbstractFeedSimRunner.FeedSimulationStatus.PAUSED.getStatusCode());
        }
        // Below 0.5, the wait is 1 / rate seconds taken one second at a time, ending early when
        // the state leaves RUNNING. For example, 0.2 waits up to 5 seconds.
        if (tupleRate < 0.5) {
            int loop = (int) (1 / tupleRate);
            for (int i = 0; i < loop; i++) {
                Util.sleep(TimeUnit.SECONDS.toMillis(1));
                if (feedSimGenerationContext.getSimTaskState() != AbstractFeedSimRunner.FeedSimulationStatus.RUNNING.getStatusCode()) {
                    return true;
                }
            }
        } else {
            // Between 0.5 and 1, it sleeps in one step. For example, 0.8 sleeps 1250 ms.
            long slowWait = (long) (1000 / tupleRate);
            Util.sleep(slowWait);
        }
        return true;
    }

    private int calculateTupleNumberPerCycle(double tupleRate) {
        // Number of tuples that must be generated per cycle
        int tupleNumberPerCycle = (int) Math.round(tupleRate * timestampWindowSizeMS / 1000.0);
        // Rates too low to round to one tuple per window are raised to 1. For example, 3 per
        // second with a 100 ms window rounds 0.3 to 0, which becomes 1.
        if (tupleNumberPerCycle == 0) {
            tupleNumberPerCycle = 1;
        }
        return tupleNumberPerCycle;
    }

    /**
     * Without looping it consumes the queue head and turns an empty queue into a
     * StreamBaseException. With looping it returns any pending peek first.
     */
    private QueuedTuple getNextBufferTuple() throws StreamBaseException {
        if (dataSourceQueueIterator == null) {
            try {
                return dataSourceQueue.remove();
            } catch (NoSuchElementException e) {
                throw new StreamBaseException("Data Source Queue empty", e);
            }
        } else {
            if (peekTuple != null) {
                QueuedTuple ret = peekTuple;
                peekTuple = null;
                return ret;
            }

            // At the end of a looping buffer, the iterator restarts, the generation and window
            // offset reset to 0 so windows begin again at the origin, the first tuple is stashed,
            // and the exception tells the caller this round is over.
            if (!dataSourceQueueIterator.hasNext()) {
                dataSourceQueueIterator = dataSourceQueue.iterator();
                feedSimGenerationContext.setCurrentGeneration(0);
                feedSimGenerationContext.setWindowOffset(0.0);
                peekTuple = dataSourceQueueIterator.next();
                isLoopedWaiting = true;
                throw new StreamBaseException("Reached the end of the TupleBuffer");
            }
            return dataSourceQueueIterator.next();
        }
    }

    /**
     * Non-looping peeks return the queue head, or null when the queue is empty. Looping peeks take
     * the next tuple from the iterator and hold it in peekTuple until it is taken or removed.
     */
    private QueuedTuple peekBufferTuple() throws StreamBaseException {
        if (dataSourceQueueIterator == null) {
            return dataSourceQueue.peek();
        } else {
            if (peekTuple == null) {
                if (!dataSourceQueueIterator.hasNext()) {
                    dataSourceQueueIterator = dataSourceQueue.iterator();
                    feedSimGenerationContext.setCurrentGeneration(0);
                    feedSimGenerationContext.setWindowOffset(0.0);
                    peekTuple = dataSourceQueueIterator.next();
                    if (!isTimeSynced) {
                        // For a non-synced stream, the last sent timestamp is reset to the first
                        // replayed tuple, so the out-of-order check does not drop the new round.
                        // Synced streams get this reset from the group logic in peekNextTuple.
                        feedSimGenerationContext.setLastTimestampSent(peekTuple.getDeliveryTimeStamp());
                    }
                    isLoopedWaiting = true;
                    throw new StreamBaseException("Reached the end of the TupleBuffer");
                }
                peekTuple = dataSourceQueueIterator.next();
            }
            return peekTuple;
        }
    }

    /**
     * Drops the tuple the last peek returned. In looping mode a pending peek is only forgotten,
     * and the iterator's remove is used only when nothing is pending.
     */
    private void removeBufferTuple() {
        if (dataSourceQueueIterator == null) {
            dataSourceQueue.remove();
        } else {
            if (peekTuple != null) {
                peekTuple = null;
                return;
            }
            dataSourceQueueIterator.remove();
        }
    }

    abstract boolean send(Tuple tuple);

    /**
     * Only file and JDBC generation mark the context as fed from a data source. File mode prepares
     * the input and keeps the data source so that stopTask can close it. JDBC mode copies the
     * connection settings into the context. The buffer size is set for every method.
     */
    void initTask() {
        ProcessingOptions po = simStream.getProcessingOptions();
        if (po.getDataGenerationMethod().getValue() == DataRateGenerationMethod.DATA_FILE) {
            // CSV file data source
            FeedSimDataSourceManager.prepareDataSourceInputStream(simStream);
            feedSimDataSource = FeedSimDataSourceManager.getFeedSimDataSource(simStream);
            feedSimGenerationContext.setIsFromDataSource(true);
        } else if (po.getDataGenerationMethod().getValue() == DataRateGenerationMethod.JDBC) {
            // JDBC data source
            feedSimGenerationContext.setIsFromDataSource(true);
            feedSimGenerationContext.setJDBCURI(po.getJDBCDataSource().getURI());
            feedSimGenerationContext.setJDBCClassName(po.getJDBCDataSource().getDriverClassName());
            feedSimGenerationContext.setJDBCFetchSize(po.getJDBCDataSource().getFetchSize());
            feedSimGenerationContext.setJDBCUserName(po.getJDBCDataSource().getUserName());
            feedSimGenerationContext.setJDBCPassword(po.getJDBCDataSource().getPassword());
            feedSimGenerationContext.setJDBCsql(po.getJDBCDataSource().getSQL());
        }
        feedSimGenerationContext.setTupleBufferSize(feedSimRunner.getTupleBufferSize());
    }

    /**
     * File and JDBC methods start their reader thread here, from the constructor. Every method
     * then builds its sim schema and initialises it in the context.
     */
    void loadSimulationDataSource() {
        int dataGenMethod = simStream.getProcessingOptions().getDataGenerationMethod().getValue();
        if (dataGenMethod == DataRateGenerationMethod.DATA_FILE) {
            if (simStream.getProcessingOptions().isLoopOnTupleBuffer()) { //setup the iterator before the reader starts
                dataSourceQueueIterator = dataSourceQueue.iterator();
            }
            CSVReader reader = new CSVReader(this, dataSourceQueue); //we submit items to the buffer queue
            reader.start();
        } else if (dataGenMethod == DataRateGenerationMethod.JDBC) {
            if (simStream.getProcessingOptions().isLoopOnTupleBuffer()) { //setup the iterator before the reader starts
                dataSourceQueueIterator = dataSourceQueue.iterator();
            }
            JDBCReader reader = new JDBCReader(this, dataSourceQueue); //we submit items to the buffer queue
            reader.start();
        }

        // the default method builds the sim schema with default distributions from the stream's schema
        if (dataGenMethod == DataRateGenerationMethod.DEFAULT) {
            // The default method derives a sim schema with default distributions from the stream's
            // schema. Every other method uses the sim schema stored on the stream.
            simSchema = FeedSimUtil.createSimSchemaWithDefaultDistribution((Schema) simStream.getSBSchema());
        } else {
            simSchema = simStream.getSchema();
        }
        FeedSimUtil.initSimSchemaForTask(feedSimGenerationContext, simSchema, (Schema) simStream.getSBSchema(), simStream.getProcessingOptions());
    }

    private void setUpSimulationSpeed() {
        int rateMethod;
        // Fast mode always uses the as-fast-as-possible rate method, whatever the stream configures.
        if (feedSimRunner.isRunAsFastAsPossible()) {
            rateMethod = DataRateMethod.AS_FAST_AS_POSSIBLE;
        } else {
            rateMethod = simStream.getProcessingOptions().getDataGenRateMethod().getValue();
        }

        feedSimGenerationContext.setRateMethod(rateMethod);
        // Only exact and as-fast-as-possible rates set a tuple rate here. Timestamp-column and
        // average rates leave the context's rate as it was.
        switch (rateMethod) {
            case DataRateMethod.EXACT_RATE: // data rate per second
                feedSimGenerationContext.setTupleRate(simStream.getProcessingOptions().getDataRatePerSecond());
                break;

            case DataRateMethod.AS_FAST_AS_POSSIBLE: // fastest speed
                feedSimGenerationContext.setTupleRate(Double.MAX_VALUE);
                break;

            case DataRateMethod.TIMESTAMP_FROM_COLUMN:
            case DataRateMethod.AVERAGE_RATE:
                break;

            default:
                assert false : rateMethod;
        }
    }

    /**
     * Counts synced timestamp-column threads that still have queued tuples or a source not yet
     * drained.
     */
    private int getRunningTimeSyncedTasksCount() {
        int syncCount = 0;
        for (SimulationThread<? extends AbstractFeedSimRunner> task : simulationTimer.getSimulationThreads()) {
            if ((task.simStream.getProcessingOptions().getDataGenRateMethod().getValue() == DataRateMethod.TIMESTAMP_FROM_COLUMN)
                    && (!task.dataSourceQueue.isEmpty() || !task.feedSimGenerationContext.isDataSourceDrained()) && task.isTimeSynced) {
                ++syncCount;
            }
        }
        return syncCount;
    }

    FeedSimDataSource getFeedSimDataSource() {
        return feedSimDataSource;
    }

    public void setTimeSynced(boolean timeSynced) {
        isTimeSynced = timeSynced;
    }

    FeedSimGenerationContext getFeedSimGenerationContext() {
        return feedSimGenerationContext;
    }

    T getFeedSimRunner() {
        return feedSimRunner;
    }

    /**
     * Cleared by the group logic in peekNextTuple once every synced thread has wrapped.
     */
    public void setLoopedWaiting(boolean loopedWaiting) {
        isLoopedWaiting = loopedWaiting;
    }

    boolean isTimeSynced() {
        return isTimeSynced;
    }

    public SimulationTimer<? extends AbstractFeedSimRunner> getSimulationTimer() {
        return simulationTimer;
    }

    SimStream getSimStream() {
        return simStream;
    }

    public boolean isLoopedWaiting() {
        return isLoopedWaiting;
    }

    /**
     * Non-null means looping mode.
     */
    public Iterator<QueuedTuple> getDataSourceQueueIterator() {
        return dataSourceQueueIterator;
    }

    /**
     * Ends this stream with the error its data source reader met, once the tuples read before it are
     * sent (at once for a looping stream, whose queue never empties, or a stream that has stopped).
     */
    void endWithErrorOnceQueuedSent(Exception e) {
        feedSimGenerationContext.setLastException(e);
        feedSimGenerationContext.setLastErrorMessage(e.getMessage());
        // Waits in tenths of the default waiting time while a non-looping queue still holds tuples
        // and the stream is running or paused. ERROR is then set, and the rate loop turns it into
        // CANCELLED once the queue is empty.
        while (dataSourceQueueIterator == null && !dataSourceQueue.isEmpty()
                && (feedSimGenerationContext.getSimTaskState() == AbstractFeedSimRunner.FeedSimulationStatus.RUNNING.getStatusCode()
                || feedSimGenerationContext.getSimTaskState() == AbstractFeedSimRunner.FeedSimulationStatus.PAUSED.getStatusCode())) {
            Util.sleep(AbstractFeedSimRunner.DEFAULT_THREAD_WAITING_TIME_MS / 10);
        }
        feedSimGenerationContext.setSimTaskState(AbstractFeedSimRunner.FeedSimulationStatus.ERROR.getStatusCode());
    }

    private ConcurrentLinkedQueue<QueuedTuple> getDataSourceQueue() {
        return dataSourceQueue;
    }

    /**
     * Counts dropped or late tuples for one pass, grouping consecutive equal timestamps into runs
     * and keeping each closed run as a timestamp and count pair.
     */
    private static class LagStats {
        private double currTimeStamp;
        private long currLagCount = 0;
        private long totalLost = 0;
        private final List<Pair<Double, Long>> oldies = new ArrayList<Pair<Double, Long>>();

        LagStats(double timestamp) {
            this.currTimeStamp = timestamp;
        }

        /**
         * Every call adds to the total. A different timestamp closes the current run and starts a
         * new one with count 1. For example, 5, 5, 7 gives a total of 3 and one closed run of 5
         * with count 2.
         */
        void incrementLagCount(double timestamp) {
            ++totalLost;
            if (timestamp == currTimeStamp) {
                ++currLagCount;
            } else {
                oldies.add(new Pair<Double, Long>(currTimeStamp, currLagCount));
                currLagCount = 1;
                currTimeStamp = timestamp;
            }
        }

        /**
         * The range runs from the first closed run's timestamp, or the current one when none has
         * closed, to the current timestamp. The unique count is the number of closed runs, or 1
         * when none has closed.
         */
        public String getLagWarnings() {
            double first = currTimeStamp;
            int tsCount = 1;
            if (oldies.size() != 0) {
                tsCount = oldies.size();
                first = oldies.get(0).first.doubleValue();
            }
            return MessageFormat.format("{0} tuples in {1} unique time stamps from ts {2} to ts {3}",
                    totalLost, tsCount, first, currTimeStamp);
        }
    }
}
