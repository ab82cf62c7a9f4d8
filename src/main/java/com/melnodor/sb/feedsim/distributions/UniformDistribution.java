/*
 * Draws each value independently from the minimum and maximum, with no state between calls.
 */
package com.melnodor.sb.feedsim.distributions;

import com.melnodor.sb.Tuple;

/**
 * Values uniformly drawn between the minimum and the maximum; int and long fields take every whole
 * number from min to max with equal chance.
 */
public class UniformDistribution extends Distribution {
	@Override
	protected Object nextValue(Tuple tuple, FeedSimGenerationContext ctx) {
		double min = distribution.getMinValue();
		double max = distribution.getMaxValue();
		if (isIntegral()) {
			double lo = Math.ceil(min);
			double hi = Math.floor(max);
			// Takes whole numbers from ceil(min) to floor(max). For example, min 1.2 and max 4.0
			// give 2, 3 or 4, each with chance 1/3. If no whole number lies in the range,
			// ceil(min) is returned.
			return typedNumber(hi < lo ? lo : lo + Math.floor(random.nextDouble() * (hi - lo + 1)));
		}
		// Non-integral fields get a value in [min, max).
		return typedNumber(min + random.nextDouble() * (max - min));
	}
}
