package com.melnodor.sb.runtime.plaf;

import com.melnodor.sb.runtime.ThreadStats;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * Wrapper for java.lang.management.ThreadMXBean
 * 
 * If threadCPUTime is not supported on the system then an
 * {@link UnsupportedOperationException} exception is thrown when constructing
 * this class. Check {@link ThreadMXBean#isThreadCpuTimeSupported()} before
 * constructing an object of this class.
 * 
 */
public class JavaThreadStats extends ThreadStats {
  private final ThreadMXBean mxbean;

  public JavaThreadStats() {
    super();
    mxbean = ManagementFactory.getThreadMXBean();
    // Construction fails fast when the JVM cannot measure per-thread CPU time, so later readings
    // need no support check.
    if (!mxbean.isThreadCpuTimeSupported())
      throw new UnsupportedOperationException(
          Msg.format("{0} does not support measuring of CPU Time",
              mxbean.getClass().getName()));
    // Enabling is JVM-wide; while it is disabled, ThreadMXBean reports -1 for thread times.
    if (!mxbean.isThreadCpuTimeEnabled())
      mxbean.setThreadCpuTimeEnabled(true);

  }

  private class JavaEntry extends ThreadStats.Entry {
    private long systemTimeNS;
    private long userTimeNS;

    /**
     * @param name
     *          The name to associate with this thread.
     */
    public JavaEntry(String name) {
      // The entry records the id of the thread that constructs it, so it should be created on the
      // thread it measures.
      super(name, JavaThreadStats.this.gettid());
    }

    @Override
    protected void close() {
      // do nothing
    }

    @Override
    public long getSystemTimeNS() {
      return systemTimeNS;
    }

    @Override
    public long getUserTimeNS() {
      return userTimeNS;
    }

    @Override
    protected boolean update() {
      long ut = mxbean.getThreadUserTime(gettid());
      // System time is derived as total CPU time minus user time; if both readings are -1, system
      // time comes out as 0.
      long st = mxbean.getThreadCpuTime(gettid()) - ut;
      userTimeNS = ut;
      systemTimeNS = st;
      // False when the thread's time is unavailable, for example after the thread has ended, since
      // ThreadMXBean then returns -1.
      return (userTimeNS != -1);
    }

  }

  @Override
  protected Entry createEntry(String name) {
    return new JavaEntry(name);
  }

  @Override
  protected long gettid() {
    return Thread.currentThread().getId();
  }

  @Override
  protected long getpid() {
    return Util.getpid();
  }

  @Override
  public int getThreadCount() {
    return mxbean.getThreadCount();
  }
}
