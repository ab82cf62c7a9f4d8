package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;

import java.util.concurrent.TimeUnit;

/**
 * A special version of the TimeService interface's instance, which does not
 * support clock methods (like advancing the clock), and uses the System's wall clock for
 * determining the time.
 */
public class WallClockTimeService implements TimeServiceInternal {
    /**
     * The singleton instance of the WallClockTimeService.
     */
    public static final TimeServiceInternal SERVICE = new WallClockTimeService();

    /**
     * Prevent construction of instances.
     */
    private WallClockTimeService() {
    }

    @Override
    public long getTargetTime() {
        // Follows the system clock, so nothing here controls or accelerates it.
        return System.currentTimeMillis();
    }

    @Override
    public void advanceBy(long timeAdvance, TimeUnit timeUnit) throws StreamBaseException {
        // The wall clock cannot be moved, so both advance methods always throw.
        throw new StreamBaseException(Messages.getString("methodcall.notapplicable")); //$NON-NLS-1$
    }

    @Override
    public void advanceTo(long targetTimeMsec) throws StreamBaseException {
        throw new StreamBaseException(Messages.getString("methodcall.notapplicable")); //$NON-NLS-1$
    }

    /**
     * Represent an instance in time some amount ahead of the current Target Time.
     * For example, {@code getTargetTime() + targetAdvance} represented in milliseconds
     * and truncated as necessary.
     * @param targetAdvance is the amount to advance the target time by.
     * @param timeUnit is the unit of time to use for targetAdvance.
     * @return a {@link Timestamp} in milliseconds, at an offset of
     *  {@code targetAdvance} from the current getTargetTime() value.
     */
    @Override
    public Timestamp getFutureTimestamp(long targetAdvance, TimeUnit timeUnit) {
        assert targetAdvance >= 0;
        // The conversion truncates. For example, 1500 microseconds adds 1 ms.
        return Timestamp.msecs(0, getTargetTime() + TimeUnit.MILLISECONDS.convert(targetAdvance, timeUnit));
    }

    @Override
    public void registerAccelerationNotifications(ParallelModule module) {
    }

    @Override
    public void unregisterAccelerationNotifications(ParallelModule module) {
    }

    @Override
    public InternalTimer createTimer(String name) {
        return new LocalTimer(name, this);
    }
}
