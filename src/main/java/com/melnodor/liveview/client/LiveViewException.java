/*
 * A checked exception that carries its failure kind, so callers can branch on getType() instead of
 * parsing the message. It is usually built by LiveViewExceptionType.error.
 */
package com.melnodor.liveview.client;

/**
 * A failure of the LiveView client, of one of the LiveViewExceptionType kinds.
 */
public class LiveViewException extends Exception {
	private static final long serialVersionUID = 1L;

	private final LiveViewExceptionType type;

	public LiveViewException(LiveViewExceptionType type, String message, Throwable cause) {
		super(message, cause);
		this.type = type;
	}

	public LiveViewExceptionType getType() {
		return type;
	}
}
