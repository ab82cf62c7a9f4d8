/*
 * Carries one feed simulation notification as an immutable, serializable value made of a status
 * code, a message and a cause, each fixed at construction.
 */
package com.melnodor.sb.feedsim.runner;

import java.io.Serializable;

/**
 * The source of every feed simulation notification: a status code (one of
 * AbstractFeedSimRunner.FeedSimulationStatus), a message, and for errors the cause.
 */
public class FeedSimStatus implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int code;
	private final String message;
	private final Throwable exception;

	public FeedSimStatus(int code, String message, Throwable exception) {
		this.code = code;
		this.message = message;
		this.exception = exception;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public Throwable getException() {
		return exception;
	}

	/**
	 * Only the message is returned, so the code and the cause never appear in the string form.
	 */
	@Override
	public String toString() {
		return message;
	}
}
