/*
 * Simplest CSV data source: it hands back the input stream it was built with and does not open or
 * unpack it; FeedSimDataSource does all reading and closing.
 */
package com.melnodor.sb.feedsim.model.FeedSim.util;

import com.melnodor.sb.feedsim.model.FeedSim.SimStream;

import java.io.InputStream;

/**
 * A data source read as CSV text from an already opened (and, for .zip/.gz/.bz2/.bin, unpacked)
 * input stream.
 */
public class FeedSimInputStream extends FeedSimDataSource {
	private final InputStream in;

	public FeedSimInputStream(String path, InputStream in, SimStream stream) {
		super(path, stream);
		this.in = in;
	}

	@Override
	public InputStream getCsvInputStream() {
		return in;
	}
}
