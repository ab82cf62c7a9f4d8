/*
 * Lists two time-service kinds: wall clock and controllable. Each kind can give a time-service
 * instance, and WALLCLOCK always gives the shared wall-clock service.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.runtime.ControllableTimeService;
import com.melnodor.sb.runtime.TimeServiceInternal;
import com.melnodor.sb.runtime.WallClockTimeService;

/**
 * The kinds of time service an engine can run under (the StreamBase engine configuration's
 * time-service type): the wall clock, or a controllable clock that an administrator moves
 * forward (FAST_FORWARD_TIME).
 */
public enum TimeServiceType {
    WALLCLOCK,
    CONTROLLABLE;

    /**
     * @return a time service of this type; a generated module sets it when it starts
     */
    public TimeServiceInternal getTimeService() {
        // A new controllable service is created on every call, while WALLCLOCK returns one shared
        // instance.
        return this == CONTROLLABLE ? new ControllableTimeService() : getDefaultTimeService();
    }

    /**
     * @return a time service of this type; a controllable one starts at targetTime (msecs), or now when it is null
     */
    public TimeServiceInternal getTimeService(Long targetTime) {
        if (this != CONTROLLABLE) {
            // targetTime is ignored for WALLCLOCK.
            return getDefaultTimeService();
        }
        // For CONTROLLABLE, a null targetTime uses the no-argument constructor.
        return targetTime == null ? new ControllableTimeService() : new ControllableTimeService(targetTime);
    }

    /**
     * @return the time service used where no container sets one: the wall clock
     */
    public static TimeServiceInternal getDefaultTimeService() {
        return WallClockTimeService.SERVICE;
    }
}
