/*
 * Provides a time service that follows the system wall clock: the target time is the current time
 * in milliseconds, and asking to advance time raises a StreamBaseException. Future timestamps add
 * the requested advance to the current time. Acceleration notifications are ignored, and each
 * timer created is an unpartitioned DtmTimer.
 */
package com.melnodor.sb.runtime.dtm;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.runtime.InternalTimer;
import com.melnodor.sb.runtime.Messages;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.runtime.TimeServiceInternal;

import java.util.concurrent.TimeUnit;

public class DtmTimeService implements TimeServiceInternal {

    @Override
    public long getTargetTime() {
        return System.currentTimeMillis();
    }

    @Override
    public void advanceBy(long timeAdvance, TimeUnit timeUnit) throws StreamBaseException {
        throw new StreamBaseException(Messages.getString("methodcall.notapplicable"));
    }

    @Override
    public void advanceTo(long targetTimeMsec) throws StreamBaseException {
        throw new StreamBaseException(Messages.getString("methodcall.notapplicable"));
    }

    @Override
    public Timestamp getFutureTimestamp(long targetAdvance, TimeUnit timeUnit) {
        // The advance is first converted to milliseconds, which truncates: 2 seconds adds 2000 ms,
        // while 1500 microseconds adds only 1 ms.
        return Timestamp.msecs(0L,getTargetTime() + TimeUnit.MILLISECONDS.convert(targetAdvance, timeUnit));
    }

    @Override
    public void registerAccelerationNotifications(ParallelModule module) {
    }

    @Override
    public void unregisterAccelerationNotifications(ParallelModule module) {
    }

    @Override
    public InternalTimer createTimer(String name) {
        return new DtmTimer(name, "__none_");
    }
}
