/*
 * Generates an arithmetic sequence. initialize sets the start value. Each nextValue returns the
 * current value, records it on the distribution, and moves current by delta, handling the bounds.
 */
package com.melnodor.sb.feedsim.distributions;

import com.melnodor.sb.Tuple;

/**
 * Steps from the start value by delta each tuple. Past the maximum (or, for a negative delta, below
 * the minimum) a cycling distribution starts again from the other bound; otherwise it stays at the
 * bound.
 */
public class IncrementedDistribution extends Distribution {
	private double current;

	@Override
	protected void initialize() {
		current = distribution.getStartValue();
	}

	@Override
	protected Object nextValue(Tuple tuple, FeedSimGenerationContext ctx) {
		double value = current;
		double next = current + distribution.getDelta();
		double min = distribution.getMinValue();
		double max = distribution.getMaxValue();
		// The bound check applies to the next value, so the returned value can equal a bound. For
		// example, start 8, delta 1, min 0, max 10 with cycling gives 8, 9, 10, 0. A start value
		// outside the bounds is returned once before it is corrected.
		if (next > max) {
			next = distribution.isCycle() ? min : max;
		} else if (next < min) {
			next = distribution.isCycle() ? max : min;
		}
		current = next;
		distribution.setCurrentValue(value);
		return typedNumber(value);
	}
}
