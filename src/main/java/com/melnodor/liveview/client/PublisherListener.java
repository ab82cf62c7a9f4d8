/*
 * Callback through which a publisher reports a failure, given the publisher's name and the
 * exception.
 */
package com.melnodor.liveview.client;

/**
 * Told when a table publisher fails; the publisher is closed by then.
 */
public interface PublisherListener {
	void error(String publisherName, LiveViewException e);
}
