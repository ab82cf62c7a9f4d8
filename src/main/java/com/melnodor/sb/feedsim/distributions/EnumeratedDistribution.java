/*
 * Produces field values from a list of text values that initialize builds once and nextValue draws
 * from. initialize copies each DistributionEnum value with its weight clamped at zero. When that
 * list is empty and a count of random values is set, it fills the list with that many made-up
 * values of weight one. It then turns the weights into running sums. nextValue picks an index by
 * cycling, by a weighted draw against the running sums, or uniformly, and converts the chosen text
 * with typedText.
 */
package com.melnodor.sb.feedsim.distributions;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.feedsim.model.FeedSim.DistributionEnum;
import com.melnodor.sb.feedsim.model.FeedSim.EnumerationMethod;
import com.melnodor.sb.feedsim.model.FeedSim.SimDataTypeName;

import java.util.ArrayList;
import java.util.List;

/**
 * Values picked from the distribution's enumerated list: all equally likely, by weight, or in turn
 * (cycling). With an empty list and a number of random enum values set, that many values are made
 * up first: random numbers between min and max, or random strings for string fields.
 */
public class EnumeratedDistribution extends Distribution {
	/**
	 * Candidate values as text; the value at index i has running weight cumulative[i].
	 */
	private final List<String> values = new ArrayList<>();
	/**
	 * Running sums of the weights, e.g. weights 1, 3, 0 give 1, 4, 4; the last entry is the total
	 * weight.
	 */
	private double[] cumulative;
	private int next;

	@Override
	protected void initialize() {
		// Cleared so a repeated initialize rebuilds the list instead of appending to it; next is
		// reset at the end for the same reason.
		values.clear();
		List<Double> weights = new ArrayList<>();
		for (DistributionEnum de : distribution.getEnumeratedDist()) {
			values.add(de.getValue());
			// Negative weights count as zero, so the running sums never decrease.
			weights.add(Math.max(0, de.getWeight()));
		}
		if (values.isEmpty() && distribution.getNumRandomEnumValues() > 0) {
			boolean text = getDataTypeName() == SimDataTypeName.STRING_LITERAL || getDataTypeName() == SimDataTypeName.BLOB_LITERAL;
			// The helper shares this distribution's settings and random source, so made-up strings
			// follow the blob size settings and the same seeded sequence.
			RandomByteDistribution strings = new RandomByteDistribution();
			strings.distribution = distribution;
			strings.random = random;
			for (int i = 0; i < distribution.getNumRandomEnumValues(); i++) {
				if (text) {
					values.add((String) strings.nextValue(null, context));
				} else {
					// Uniform in [min, max); for integral fields it is rounded to the nearest
					// whole number, e.g. 2.6 becomes 3.
					double v = distribution.getMinValue() + random.nextDouble() * (distribution.getMaxValue() - distribution.getMinValue());
					values.add(isIntegral() ? String.valueOf((long) Math.rint(v)) : String.valueOf(v));
				}
				weights.add(1.0);
			}
		}
		cumulative = new double[weights.size()];
		double sum = 0;
		for (int i = 0; i < cumulative.length; i++) {
			sum += weights.get(i);
			cumulative[i] = sum;
		}
		next = 0;
	}

	@Override
	protected Object nextValue(Tuple tuple, FeedSimGenerationContext ctx) {
		if (values.isEmpty()) {
			return null;
		}
		int index;
		EnumerationMethod method = distribution.getEnumeratedDistMethod();
		if (method == EnumerationMethod.SEQUENTIAL_VALUES_LITERAL) {
			index = next;
			// Wraps to 0 after the last value, so three values give indexes 0, 1, 2, 0, and so on.
			next = (next + 1) % values.size();
		} else if (method == EnumerationMethod.RANDOM_VALUES_WEIGHTED_LITERAL && cumulative[cumulative.length - 1] > 0) {
			// The weighted draw runs only when the total weight is positive; otherwise it falls
			// through to the uniform pick. r lies in [0, total) and the loop stops at the first
			// running sum above r, e.g. sums 1, 4, 4 and r = 2.5 give index 1. A zero-weight entry
			// repeats the previous sum, so it is never chosen.
			double r = random.nextDouble() * cumulative[cumulative.length - 1];
			index = 0;
			while (index < cumulative.length - 1 && r >= cumulative[index]) {
				index++;
			}
		} else {
			// Reached for equal weights, for weighted with total weight zero, and for any method
			// not matched above.
			index = random.nextInt(values.size());
		}
		return typedText(values.get(index));
	}
}
