package com.melnodor.sb.runtime.statsv3;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerNotStartedException;
import com.melnodor.sb.monitor.StatTuplev3;
import com.melnodor.sb.monitor.StatsUtil;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.Enqueuer;
import com.melnodor.sb.runtime.MainModule;
import com.melnodor.sb.runtime.MemoryStats;
import com.melnodor.sb.runtime.StatSnapshot;
import com.melnodor.sb.runtime.StatsThread;
import com.melnodor.sb.runtime.SystemApp;
import com.melnodor.sb.runtime.SystemModule;
import com.melnodor.sb.runtime.ThreadStats;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * v3 Implementation of stats thread, it calls createStatSnapshot for getting Container snapshots
 * 
 * 
 */
public class StatsThreadv3 extends StatsThread {
  private static final Logger _LOGGER = LoggerFactory.getLogger(StatsThreadv3.class);
 
  public StatsThreadv3(SystemModule systemModule) {
    super(systemModule);
  }

  /**
   * When running this thread will periodically collect statistics and enqueue
   * them onto the Engine's Stats output stream:
   * <p>
   * {@value com.melnodor.sb.runtime.SystemApp#STAT_STREAM}
   * <p>
   * for these three types of stats:
   * <ul>
   * <li>Engine Wide Stats - statistics related to a particular engine in a
   * cluster like memory statistics.
   * <li>Container Stats - essentially restatement of system catalog information
   * plus other stats like output rates.
   * <li>Operator Stats - statistics related to the details of a particular
   * operator.
   * </ul>
   * There will be exactly one engine tuple per statistics period, and zero-to-many
   * tuples of the other types.
   */
  @Override
  public synchronized void run() {
    // startTime anchors both the reported run time and the grid on which cycles are scheduled.
    long startTime = System.currentTimeMillis();
    try {
      final Enqueuer enqueuer = systemModule.getMetaData().getStream(
          systemModule.getPath().child(SystemApp.STAT_STREAM),
          CaptureTransformStrategy.FLATTEN).getEnqueuer();
      systemModule.getEnv().registerThread("Statistics manager");
      long nextRun = startTime;
      MemoryStats memStats = systemModule.getMemoryStats();

      _LOGGER.debug("Starting Stats Thread");
      while (true) {
        stm.nextCycle();
        long now = System.currentTimeMillis();
        int cycle = nextCycle();
        List<Tuple> tuples = new ArrayList<Tuple>();
        // A StreamBaseException abandons the rest of this cycle's collection; any other exception
        // reaches the outer handler and stops the thread.
        try {
          // tuple indicating the beginning of statistics of a cycle
          StatTuplev3 begin = StatsUtil.What.BEGIN.newStatTuple(cycle, now);
          tuples.add(begin.marshalTo(stm.get()));

          // tuple containing engine-wide data
          StatTuplev3 sysst;
          sysst = StatsUtil.What.SYSTEM.newStatTuple(cycle, now);
          sysst.put("tmru", (now - startTime) / 1000);
          sysst.put("mtkb", (memStats.getTotalMemory() / 1024));
          sysst.put("mfkb", (memStats.getFreeMemory() / 1024));
          sysst.put("mxkb", (memStats.getMaxMemory() / 1024));

          // network stats
          StatsThread.NetworkStatsProvider netStats = systemModule.getEnv()
              .getNetworkStatsProvider();
          // Both counts are reported as -1 when no network stats provider is available.
          int numDequeueClients = -1;
          int numClients = -1;
          if (netStats != null) {
            numDequeueClients = netStats.getNumDequeueClients();
            numClients = netStats.getNumClients();
          }
          sysst.put("nclt", numClients);
          sysst.put("ndeq", numDequeueClients);

          // thread stats for the Engine
          ThreadStats threadStats = systemModule.getEnv().getThreadStats();
          if (threadStats != null) {
            sysst.put("tott", threadStats.getThreadCount());
            for (ThreadStats.Entry entry : threadStats.getEntries()) {
              StatTuplev3 thst;
              thst = StatsUtil.What.THREAD.newStatTuple(cycle, now, stm.toId(entry.getName()));
              thst.put("tutm", entry.getUserTimeNS());
              // User time is always reported; system time only when StatSnapshot.sendZeroStats
              // accepts its value.
              if (StatSnapshot.sendZeroStats(entry.getSystemTimeNS())) {
                thst.put("tstm", entry.getSystemTimeNS());
              }
              tuples.add(thst.marshalTo(stm.get()));
            }
          }
          // The engine tuple is added after the thread tuples, so within a cycle the THREAD tuples
          // precede SYSTEM.
          tuples.add(sysst.marshalTo(stm.get()));

          if (CompilerProperties.getInstance().SYSTEM.ENABLE_GC_TIME_MONITORING) {
            // gc stats for this JVM are part of engine stats
            Collection<SystemModule.GCStats> gcList = memStats.getGCStats();
            for (SystemModule.GCStats gc : gcList) {
              StatTuplev3 gcst = StatsUtil.What.GC.newStatTuple(cycle, now, stm.toId(gc.name));
              gcst.put("gctm", gc.gcTimeMS);
              gcst.put("gcct", gc.gcCount);
              tuples.add(gcst.marshalTo(stm.get()));
            }
          }

          // tuple containing container-specific data
          Container container = systemModule.getContainer();
          if (container == null) { // engine with no container
            getStatsForContainer(systemModule, stm, cycle, now, tuples); 
          } else {  // Container: engine or peer
            // All containers are read inside one READ_COMMITTED_SNAPSHOT transaction.
            collectContainerStats(cycle, now, container.getContainerManager().containers(), tuples);
          }
          // tuple indicating the end of a cycle of statistics
          StatTuplev3 end = StatsUtil.What.END.newStatTuple(cycle, now);
          tuples.add(end.marshalTo(stm.get()));
        } catch (StreamBaseException e) {
          _LOGGER.error("Failed collecting stats: {}", ErrorFormatter.format(e));
        }
        systemModule.getIdentityManager().purgeRemoved();
        // Tuples collected so far are scheduled even after a failed collection, so a cycle may
        // arrive without its END tuple.
        systemModule.schedule(new StatTupleTask(systemModule, enqueuer, tuples));
        int snapshotInterval = systemModule.getEnv().getSnapshotInterval();
        nextRun += snapshotInterval;
        now = System.currentTimeMillis();
        // When collection overran the interval, jump to the next point on the startTime grid
        // instead of running cycles back to back. With startTime 0, an interval of 1000 and now at
        // 3500, nextRun becomes 4000.
        if (nextRun <= now) {
          _LOGGER.info("Skipped a statistics cycle");
          nextRun = startTime + (1 + (now - startTime) / snapshotInterval) * snapshotInterval;
        }
        // done is checked only after scheduling, so a stop request still lets the current cycle's
        // tuples go out.
        if (done) {
          break;
        }
        try {
          // nextRun is strictly after now here, so the wait is never 0, which would wait
          // indefinitely. Waiting releases this object's monitor, so a notify on it can end the
          // wait early.
          wait(nextRun - now);
        } catch (InterruptedException e) {
          _LOGGER.error(e.getMessage(), e);
          break;
        }
      }
    } catch (Exception e) {
      _LOGGER.error("StatsThread: Fatal error. Exiting: {}", Util.toString(e.getStackTrace()));
    } finally {
      systemModule.getEnv().unregisterThread();
      _LOGGER.debug("Stats thread done");
    }
  }

  /**
   * Adds stats for every started container in containers to tuples.
   */
  private void collectContainerStats(final int statsCycle, final long snapshotTimestamp, final Collection<Container> containers,
      final List<Tuple> tuples) throws StreamBaseException {
    new AbstractTransaction("collectContainerStats",
        TransactionIsolationLevel.READ_COMMITTED_SNAPSHOT) {
      @Override
      public void executeTaskImpl() throws StreamBaseException {
          for (Container container : containers) {
            try {
              MainModule m = container.getModule();
              getStatsForContainer(m, stm, statsCycle, snapshotTimestamp, tuples);
            } catch (ContainerNotStartedException e) {
              // containers that have not started are skipped
            }
          }
      }
    }.executeTask();
  }

  @Override
  protected void getStatsForContainer(MainModule m, StatTupleManager stm, int cycle, long now, List<Tuple> tuples) throws TupleException {
      // Each container contributes its CONTAINER tuple first, then the operator, module and stream
      // tuples from a single snapshot taken at now.
      StatTuplev3 st = StatsUtil.What.CONTAINER.newStatTuple(cycle, now, stm.toId(m.getName()));
      tuples.add(st.marshalTo(stm.get()));
      
      StatSnapshot snapshot = m.createStatSnapshot(now, stm, cycle);
            
      tuples.addAll(snapshot.ops());
      tuples.addAll(snapshot.moduleStats());
      tuples.addAll(snapshot.streamStats());
  }
}
