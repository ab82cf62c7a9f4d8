package com.melnodor.sb.runtime;

/**
 * Something that reports statistics on request (e.g. pools and expression caches, listed by the
 * server's internal stats command).
 */
public interface StatsReporter {
    /** @return a one-line description of the current statistics */
    String getStatsDescription();
}
