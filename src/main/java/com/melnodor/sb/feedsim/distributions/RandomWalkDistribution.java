/*
 * Returns the current value of a walk and then moves it by a random step, keeping it within the
 * bounds. Integral fields get the value rounded.
 */
package com.melnodor.sb.feedsim.distributions;

import com.melnodor.sb.Tuple;

/**
 * A random walk: begins at the start value and moves each tuple by a uniform step of at most delta
 * either way, kept between the minimum and the maximum.
 */
public class RandomWalkDistribution extends Distribution {
	private double current;

	@Override
	protected void initialize() {
		current = distribution.getStartValue();
	}

	@Override
	protected Object nextValue(Tuple tuple, FeedSimGenerationContext ctx) {
		double value = current;
		// The step is uniform in [-delta, delta); a negative delta only flips the sign.
		double step = (random.nextDouble() * 2 - 1) * distribution.getDelta();
		// Clamping applies to the next value, so a start outside the bounds is returned once. For
		// example, current 9.5, step 0.8 and max 10 give a next value of 10.
		current = Math.max(distribution.getMinValue(), Math.min(distribution.getMaxValue(), current + step));
		distribution.setCurrentValue(value);
		return typedNumber(isIntegral() ? Math.rint(value) : value);
	}
}
