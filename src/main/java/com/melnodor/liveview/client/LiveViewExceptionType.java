/*
 * Lists the client failure kinds, each with a fixed message. error() builds the matching
 * exception, optionally with a detail or a cause appended after ": ".
 */
package com.melnodor.liveview.client;

/**
 * The kinds of LiveView client failure, each with its message; error() makes the exception.
 */
public enum LiveViewExceptionType {
	PUBLISHER_CLOSED("The publisher is closed"),
	PUBLISH_FAILED("Publishing to the LiveView server failed"),
	CONNECTION_FAILED("Unable to reach the LiveView server");

	private final String message;

	LiveViewExceptionType(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public LiveViewException error() {
		return new LiveViewException(this, message, null);
	}

	public LiveViewException error(String detail) {
		return new LiveViewException(this, message + ": " + detail, null);
	}

	public LiveViewException error(Throwable cause) {
		// Appends the cause's message after ": " and keeps the cause for its stack trace.
		return new LiveViewException(this, message + ": " + cause.getMessage(), cause);
	}
}
