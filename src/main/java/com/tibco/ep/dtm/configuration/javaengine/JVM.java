/*
 * Holds the JVM tuning of a Java engine, with each default set on its field. The dispatch and
 * timer fields are engine tunables, while the scheduling and shutdown fields belong to the KDS
 * file. hasOnlyDefaultKDSRelatedSettings tells whether those KDS fields still hold their defaults.
 */
package com.tibco.ep.dtm.configuration.javaengine;

/**
 * JVM tuning of a Java engine: the dispatch thread pool and timer service (applied as engine
 * tunables) and the process scheduling and shutdown settings (written to the engine's KDS file).
 */
public class JVM
{
    /** Process scheduling policies. */
    public enum SchedulerPolicy
    {
        SCHED_OTHER, SCHED_FIFO, SCHED_RR
    }

    /** Default of {@link #shutdownTimerSeconds}. */
    static final long DEFAULT_SHUTDOWN_TIMER_SECONDS = 60;

    /** Smallest number of dispatch threads. */
    long minimumDispatchThreads = 10;

    /** Largest number of dispatch threads. */
    long maximumDispatchThreads = 2000;

    /** Resolution of the timer service. */
    long timerResolutionMilliseconds = 1000;

    /** Number of timer service threads. */
    long timerParallelism = 1;

    /** Scheduling policy of the engine process, null for the system default. */
    SchedulerPolicy schedulerPolicy;

    /** Scheduling priority of the engine process (0: the system default). */
    long schedulerPriority = 0;

    /** Time the engine is given to shut down before it is killed. */
    long shutdownTimerSeconds = DEFAULT_SHUTDOWN_TIMER_SECONDS;

    /** @return true if the settings that go to the KDS file all have their default values */
    boolean hasOnlyDefaultKDSRelatedSettings()
    {
        // Checks only the three KDS fields; for example, schedulerPriority 5 or
        // shutdownTimerSeconds 30 makes it false whatever the dispatch and timer values are.
        return schedulerPolicy == null && schedulerPriority == 0
            && shutdownTimerSeconds == DEFAULT_SHUTDOWN_TIMER_SECONDS;
    }
}
