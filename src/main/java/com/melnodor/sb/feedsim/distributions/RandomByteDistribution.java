/*
 * Builds random text of letters and digits one character at a time from the shared random source.
 * EnumeratedDistribution also uses it to make up string values.
 */
package com.melnodor.sb.feedsim.distributions;

import com.melnodor.sb.Tuple;

/**
 * Random strings and blobs of letters and digits. The length is the blob size, or with random size
 * on, a length from the blob minimum size to the blob size.
 */
public class RandomByteDistribution extends Distribution {
	/**
	 * Each character of this alphabet is drawn with equal chance.
	 */
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	@Override
	protected Object nextValue(Tuple tuple, FeedSimGenerationContext ctx) {
		int size = Math.max(0, distribution.getBlobSize());
		if (distribution.isUseRandomSize()) {
			// Clamping keeps size - min + 1 at least 1, which nextInt requires. A negative blob
			// size gives an empty string.
			int min = Math.max(0, Math.min(distribution.getBlobMinSize(), size));
			size = min + random.nextInt(size - min + 1);
		}
		StringBuilder sb = new StringBuilder(size);
		for (int i = 0; i < size; i++) {
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return typedText(sb.toString());
	}
}
