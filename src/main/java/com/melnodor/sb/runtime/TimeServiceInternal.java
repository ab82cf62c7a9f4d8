/*
 * Extends the public time service with what the runtime needs: region registration so clock
 * advances reach their schedulers, and timers driven by the same clock.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.TimeService;

/**
 * The server side of a {@link TimeService}: parallel regions register to be woken when the clock
 * is moved, and timers are made that follow the clock.
 */
public interface TimeServiceInternal extends TimeService {
    /** The module's scheduler is poked whenever the clock is advanced, so timed tasks run. */
    void registerAccelerationNotifications(ParallelModule module);

    /**
     * Undoes registerAccelerationNotifications for the region.
     */
    void unregisterAccelerationNotifications(ParallelModule module);

    /** @return a timer whose tasks fire by this service's clock */
    InternalTimer createTimer(String name);
}
