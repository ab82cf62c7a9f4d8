/*
 * Gathers the statistics tuples of one cycle of one module tree into three lists. A snapshot is
 * made with createStatSnapshot and filled by the add methods, for example from
 * StreamTargetProvider.createStatSnapshot. Each add builds a tuple through the StatTupleManager
 * and stamps it with the snapshot's cycle and time, so every tuple in one snapshot shares them.
 * Readers get read-only views of the lists. The lists are plain ArrayLists with no locking, so
 * adds from several threads at once must be serialised by the caller.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The statistics of one container (module tree) taken at one time, as tuples of the statistics
 * stream: operator statistics, module statistics (threads, queues) and stream statistics.
 */
public final class StatSnapshot {
    private final String moduleName;
    private final long time;
    private final StatsThread.StatTupleManager stm;
    private final int cycle;
    /**
     * Each list keeps tuples in the order they were added.
     */
    private final List<Tuple> ops = new ArrayList<Tuple>();
    private final List<Tuple> moduleStats = new ArrayList<Tuple>();
    private final List<Tuple> streamStats = new ArrayList<Tuple>();

    private StatSnapshot(String moduleName, long time, StatsThread.StatTupleManager stm, int cycle) {
        this.moduleName = moduleName;
        this.time = time;
        this.stm = stm;
        this.cycle = cycle;
    }

    /**
     * @param moduleName the name of the (main) module the snapshot is of
     * @param time the time of the snapshot, in milliseconds since the epoch
     * @param stm makes the tuples
     * @param cycle the statistics cycle number
     */
    public static StatSnapshot createStatSnapshot(String moduleName, long time, StatsThread.StatTupleManager stm, int cycle) {
        return new StatSnapshot(moduleName, time, stm, cycle);
    }

    /** @return whether a statistic of this value is worth a tuple (zero values are left out) */
    public static boolean sendZeroStats(long value) {
        // Returns true only for nonzero values, whatever the name suggests: 0 gives false and -3
        // gives true. A caller that adds a statistic only when this is true therefore leaves zeros
        // out.
        return value != 0L;
    }

    public String getModuleName() {
        return moduleName;
    }

    public long getTime() {
        return time;
    }

    public int getCycle() {
        return cycle;
    }

    /** Adds a statistic of an operator: what is the measure's code, name the operator's path. */
    public void addOperatorStat(String what, String name, long value) throws TupleException {
        // This overload passes no port index to stm.get; the other one passes the index as a
        // separate argument.
        ops.add(stm.get(cycle, what, time, name, value));
    }

    /** Adds a statistic of a port (index) of an operator. */
    public void addOperatorStat(String what, String name, int index, long value) throws TupleException {
        ops.add(stm.get(cycle, what, time, name, index, value));
    }

    /** Adds a statistic of a module or one of its threads. */
    public void addModuleStat(String what, String name, long value) throws TupleException {
        moduleStats.add(stm.get(cycle, what, time, name, value));
    }

    /** Adds a statistic of a queue between parallel regions (kept with the module statistics). */
    public void addQueueStat(String what, String name, long value) throws TupleException {
        // Queue statistics go into the same list as module statistics, so moduleStats returns both
        // kinds mixed in the order they were added.
        moduleStats.add(stm.get(cycle, what, time, name, value));
    }

    /** Adds a statistic of a stream (name is the stream's hash). */
    public void addStreamStat(String what, String name, long value) throws TupleException {
        // The name here is the stream's hash, not its path, so readers must map it back
        // themselves.
        streamStats.add(stm.get(cycle, what, time, name, value));
    }

    public List<Tuple> ops() {
        // Collections.unmodifiableList gives a live view, so tuples added after this call still
        // show up in a list that was returned earlier.
        return Collections.unmodifiableList(ops);
    }

    public List<Tuple> moduleStats() {
        return Collections.unmodifiableList(moduleStats);
    }

    public List<Tuple> streamStats() {
        return Collections.unmodifiableList(streamStats);
    }
}
