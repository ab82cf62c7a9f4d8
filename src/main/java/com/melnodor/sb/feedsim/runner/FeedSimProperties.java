/*
 * Default sizes the runners fall back to when the command line or simulation sets none; the
 * private constructor keeps the class from being instantiated.
 */
package com.melnodor.sb.feedsim.runner;

/**
 * Defaults of the feed simulator.
 */
public final class FeedSimProperties {
	/** Length of generated strings when a schema gives none. */
	public static final int DEFAULT_STRING_SIZE = 8;

	/** Tuples buffered per stream by the client before they are sent (-b). */
	public static final int DEFAULT_BUFFER_SIZE_PER_STREAM = 100;

	/** Tuples a data file or JDBC reader buffers ahead of sending (-B). */
	public static final int DEFAULT_TUPLE_BUFFER_SIZE = 40000;

	private FeedSimProperties() {
	}
}
