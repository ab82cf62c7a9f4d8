/*
 * Abstract reader plugin that supplies tuples directly; it keeps the path handling of
 * FeedSimCSVInputStream and adds getSchema and readTuple for subclasses to fill in.
 */
package com.melnodor.sb.feedsim;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

/**
 * A reader plugin that hands over tuples instead of CSV text: the simulator asks it for its schema
 * and then reads tuples until readTuple returns null.
 */
public abstract class FeedSimTupleInputStream extends FeedSimCSVInputStream {

	public FeedSimTupleInputStream(String path) {
		super(path);
	}

	/** The schema of the tuples readTuple returns. */
	public abstract Schema getSchema() throws StreamBaseException;

	/** The next tuple, or null at the end of the data. */
	public abstract Tuple readTuple() throws StreamBaseException;
}
