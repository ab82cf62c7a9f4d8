/*
 * Chooses the element count of a generated list as a non-negative Integer, using the same size
 * rule as the random string distribution.
 */
package com.melnodor.sb.feedsim.distributions;

import com.melnodor.sb.Tuple;

/**
 * The number of elements of a generated list (an Integer): the blob size, or with random size on, a
 * size from the blob minimum size to the blob size.
 */
public class ListSizeDistribution extends Distribution {
	@Override
	protected Object nextValue(Tuple tuple, FeedSimGenerationContext ctx) {
		int size = Math.max(0, distribution.getBlobSize());
		if (distribution.isUseRandomSize()) {
			// min is clamped to [0, size] so the nextInt bound stays at least 1. For example, blob
			// size 5 and min size 2 give a size from 2 to 5 inclusive, and a min size above 5
			// fixes the size at 5.
			int min = Math.max(0, Math.min(distribution.getBlobMinSize(), size));
			size = min + random.nextInt(size - min + 1);
		}
		return Integer.valueOf(size);
	}

	/** A list's size is never null, whatever the null probability. */
	@Override
	public Object generateFieldValue(Tuple tuple, FeedSimGenerationContext ctx) {
		return nextValue(tuple, ctx);
	}
}
