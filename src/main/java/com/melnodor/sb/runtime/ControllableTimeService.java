/*
 * Provides a clock for the runtime that moves only when advanceBy or advanceTo is called, starting
 * either from the wall clock at construction or from a given positive millisecond value. Every
 * timestamp it hands out is derived from the single targetTimeMsec field. Modules that register
 * for acceleration notifications get a do-nothing task scheduled at the new target time each time
 * the clock is advanced.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ControllableTimeService implements TimeServiceInternal {
    /**
     * Task whose run does nothing; advanceBy schedules it on each registered module only to place
     * an event at the new target time.
     */
    public static class DoNothingModuleRunnable implements ModuleRunnable {
        @Override
        public void run() throws EvalException {}
    }

    private static final ModuleRunnable DO_NOTHING = new DoNothingModuleRunnable();

    /**
     * A HashSet, so registering the same module twice keeps one entry, and unregistering asserts
     * that the module was present.
     */
    private final Set<ParallelModule> modulesToNotify = new HashSet<>();
    private long targetTimeMsec;

    /**
     * Returns the target time in msecs  
     * @return the target time in milliseconds.
     */
    @Override
    public long getTargetTime() {
        return this.targetTimeMsec;
    }
    
    @Override
    public void registerAccelerationNotifications(ParallelModule module) {
        this.modulesToNotify.add(module);
    }
    
    @Override
    public void unregisterAccelerationNotifications(ParallelModule module) {
        boolean removed = this.modulesToNotify.remove(module);
        assert removed;
    }

    public ControllableTimeService() {
        this.targetTimeMsec = System.currentTimeMillis();
    }

    public ControllableTimeService(long initTargetTimeMsec) {
        assert(initTargetTimeMsec > 0L);
        this.targetTimeMsec = initTargetTimeMsec;
    }

    @Override
    public void advanceBy(long timeAdvance, TimeUnit timeUnit) throws StreamBaseException {
        assert(timeAdvance > 0L);
        // TimeUnit.convert truncates toward zero: advanceBy(2, SECONDS) adds 2000, but
        // advanceBy(500, MICROSECONDS) adds 0.
        this.targetTimeMsec += TimeUnit.MILLISECONDS.convert(timeAdvance, timeUnit);

        // Computed after the increment, so each module is scheduled at the new target time.
        Timestamp future = getFutureTimestamp(0L, TimeUnit.MILLISECONDS);
        for (ParallelModule module : this.modulesToNotify) {
            module.schedule(future, DO_NOTHING);
        }
    }

    @Override
    public void advanceTo(long targetTimeMsec) throws StreamBaseException {
        // Strictly greater, so advancing to the current time fails the assertion; from 1000 to
        // 1500 this calls advanceBy(500, MILLISECONDS).
        assert(targetTimeMsec > this.targetTimeMsec);
        advanceBy(targetTimeMsec - this.targetTimeMsec, TimeUnit.MILLISECONDS);
    }
    

    @Override
    public Timestamp getFutureTimestamp(long targetAdvance, TimeUnit timeUnit) {
        assert(targetAdvance >= 0);
        // With target 1000, getFutureTimestamp(3, SECONDS) yields 4000 msec; the clock itself does
        // not move.
        return Timestamp.msecs(0L, this.targetTimeMsec +
                TimeUnit.MILLISECONDS.convert(targetAdvance, timeUnit));
    }

    @Override
    public InternalTimer createTimer(String name) {
        return new LocalTimer(name, this);
    }
}
