/*
 * Callback a runner can hold to be told of each tuple sent and its stream.
 */
package com.melnodor.sb.feedsim.model.FeedSim.util;

import com.melnodor.sb.Tuple;

/**
 * Told of each tuple a feed simulation sends, with the name of the stream it went to.
 */
public interface FeedSimInputListener {
	void sentTuple(String streamName, Tuple tuple);
}
