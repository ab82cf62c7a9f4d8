/*
 * Selects the publish format. V1 posts the table's fields alone, while V2 also sends the sequence
 * number and delete flag. getNumber gives 1 or 2.
 */
package com.melnodor.liveview.client.internal.ws;

/**
 * The publish protocol version: V1 sends the table's fields only; V2 adds to each tuple the
 * publisher's sequence number and a delete flag.
 */
public enum PublisherVersion {
	V1(1), V2(2);

	private final int number;

	PublisherVersion(int number) {
		this.number = number;
	}

	public int getNumber() {
		return number;
	}
}
