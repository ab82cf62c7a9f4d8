/*
 * Adapts a FeedSimTupleInputStream plugin to the FeedSimDataSource API by forwarding schema
 * lookup, tuple reads, raw stream access and close to the wrapped reader. Header names and the
 * column count both come from the plugin's schema, not from parsing data. A failed getSchema gives
 * an empty name list or an IOException for the count, and a null schema gives no names or zero
 * columns.
 */
package com.melnodor.sb.feedsim.model.FeedSim.util;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.feedsim.FeedSimTupleInputStream;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedSimTupleInputStreamPlugin extends FeedSimDataSource {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(FeedSimTupleInputStreamPlugin.class);

	private final FeedSimTupleInputStream fCustomFileReader;

	/**
	 * Passes the reader's own path to the superclass, so the wrapper and the reader report the
	 * same file.
	 */
	FeedSimTupleInputStreamPlugin(FeedSimTupleInputStream tupleInputStream, SimStream stream) {
		super(tupleInputStream.getPath(), stream);
		fCustomFileReader = tupleInputStream;
	}
	
	FeedSimTupleInputStream getTupleInputStream() {
		return fCustomFileReader;
	}

	/**
	 * The raw stream is the tuple reader itself, not a separate stream.
	 */
	@Override
	public InputStream getCsvInputStream() {
		return getTupleInputStream();
	}

	@Override
	public Schema getSchema() throws StreamBaseException {
		return getTupleInputStream().getSchema();
	}

	@Override
	public Tuple readTuple() throws StreamBaseException {
		return getTupleInputStream().readTuple();
	}

	/**
	 * Always true, since getSchema and readTuple both forward to the plugin.
	 */
	@Override
	public boolean implementsGetSchemaAndReadTuple() {
		return true;
	}

	/**
	 * Returns the field names of the plugin's schema, used to populate the
	 * field names for the data mapping.
	 */
	@Override
	public ArrayList<String> readHeaderNames() {
		ArrayList<String> result = new ArrayList<>();
		Schema schema;
		try {
			schema = getSchema();
		} catch (StreamBaseException e) {
			// The failure is logged with the plugin's class name and the empty list is returned.
			LOGGER.warn("Exception thrown by FeedSim plugin's \"{}.getSchema\" method", fCustomFileReader.getClass().getName());
			return result;
		}
		if (schema != null) {
			Arrays.stream(schema.getFieldNames()).forEach(f -> result.add(f));
		}
		return result;
	}

	@Override
	public int readColumnCount() throws IOException {
		Schema schema;
		try {
			schema = getSchema();
		} catch (StreamBaseException e) {
			String msg = MessageFormat.format("Exception thrown by FeedSim plugin's \"{0}.getSchema\" method", fCustomFileReader.getClass().getName());
			// Unlike readHeaderNames, a schema failure here is rethrown as an IOException that
			// keeps the cause.
			throw new IOException(msg, e);
		}

		if (schema == null) {
			return 0;
		}
		return schema.getFieldCount();
	}

	@Override
	public void close() {
		// An IOException from the plugin's close is discarded, so this close never throws one.
		try {
			getTupleInputStream().close();
		} catch (IOException e) {
			// squelch
		}
	}	
	
}
