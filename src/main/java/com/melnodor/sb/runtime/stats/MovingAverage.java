/*
 * Keeps a running average in which each update moves the value one eighth of the way toward the
 * new measure. All access is synchronized, so threads may update and read concurrently.
 */
package com.melnodor.sb.runtime.stats;

/**
 * An exponentially weighted moving average of a series of measures (each new measure counts for
 * 1/8 of the average), for statistics such as queue latencies and batch sizes.
 */
public final class MovingAverage {
    private static final double WEIGHT = 1.0 / 8;

    private double average;
    private boolean started;

    /** @param initial the average before the first measure */
    public MovingAverage(long initial) {
        // Held only until the first update, which replaces it outright.
        this.average = initial;
    }

    /** Adds a measure. The first one becomes the average. */
    public synchronized void update(long value) {
        if (!started) {
            average = value;
            started = true;
        } else {
            // With average 100 and a measure of 180, the average moves by 80 / 8 and becomes 110.
            average += (value - average) * WEIGHT;
        }
    }

    public synchronized long get() {
        // Math.round rounds halves up, so 110.5 reads as 111.
        return Math.round(average);
    }

    @Override
    public synchronized String toString() {
        return Long.toString(Math.round(average));
    }
}
