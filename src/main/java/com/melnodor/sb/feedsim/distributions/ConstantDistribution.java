/*
 * Returns the distribution's constant value converted to the field's type by typedText; a null
 * constant gives null.
 */
package com.melnodor.sb.feedsim.distributions;

import com.melnodor.sb.Tuple;

/** The same value, the distribution's constant value, for every tuple. */
public class ConstantDistribution extends Distribution {
	@Override
	protected Object nextValue(Tuple tuple, FeedSimGenerationContext ctx) {
		return typedText(distribution.getConstantValue());
	}
}
