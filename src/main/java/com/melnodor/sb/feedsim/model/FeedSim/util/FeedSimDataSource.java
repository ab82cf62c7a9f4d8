/*
 * Gives the feed simulator one way to read a stream's data whatever its origin. wrap turns a
 * plugin into either a tuple source or a CSV source, and a subclass supplies only the underlying
 * input stream. CSV sources are read line by line through one lazily created UTF-8 reader that
 * readCSVLine, readHeaderNames and readColumnCount all share, so each of them consumes lines and
 * later calls continue after them. getFormat takes the delimiter, quote and null string from the
 * stream's data source model. close releases the reader, or the raw stream if no line was ever
 * read.
 */
package com.melnodor.sb.feedsim.model.FeedSim.util;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.feedsim.FeedSimCSVInputStream;
import com.melnodor.sb.feedsim.FeedSimTupleInputStream;
import com.melnodor.sb.feedsim.model.FeedSim.DataSource;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.SBBinaryInputStream;
import com.melnodor.sb.util.CSVParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * An open data source of a simulation stream: either CSV text (getCsvInputStream) or, for tuple
 * plugins, tuples with a schema. The CSV lines are parsed with the data source's delimiter and
 * quote character.
 */
public abstract class FeedSimDataSource implements AutoCloseable {
	/**
	 * Used to name the source in error messages and returned by getPath.
	 */
	private final String path;
	private final SimStream stream;
	/**
	 * Created by the first readCSVLine and shared by every later read; null until then, which
	 * close uses to decide what to close.
	 */
	private BufferedReader reader;

	protected FeedSimDataSource(String path, SimStream stream) {
		this.path = path;
		this.stream = stream;
	}

	/**
	 * Wraps a plugin object: a tuple plugin keeps its tuples, any other plugin is read as CSV.
	 */
	public static FeedSimDataSource wrap(Object plugin, SimStream stream) {
		// Any other plugin must be a FeedSimCSVInputStream; an object of another type fails the
		// cast below with a ClassCastException.
		if (plugin instanceof FeedSimTupleInputStream) {
			return new FeedSimTupleInputStreamPlugin((FeedSimTupleInputStream) plugin, stream);
		}
		FeedSimCSVInputStream csv = (FeedSimCSVInputStream) plugin;
		return new FeedSimInputStream(csv.getPath(), csv, stream);
	}

	public String getPath() {
		return path;
	}

	public SimStream getSimStream() {
		return stream;
	}

	/** The CSV text of the data. */
	public abstract InputStream getCsvInputStream();

	/** The schema of the tuples from readTuple; null for a CSV source. */
	public Schema getSchema() throws StreamBaseException {
		return null;
	}

	/** The next tuple of a tuple source; a CSV source has none. */
	public Tuple readTuple() throws StreamBaseException {
		throw new StreamBaseException("Data source " + path + " holds CSV text, not tuples");
	}

	/** True when getSchema and readTuple give the data (a tuple plugin). */
	public boolean implementsGetSchemaAndReadTuple() {
		return false;
	}

	/**
	 * The CSV format of this source: its delimiter and quote, and the null string "null"; a binary
	 * file's tuples come as text in the default format.
	 */
	public CSV.FormatInfo getFormat() {
		// A null stream, or processing options without a data source, falls back to the default
		// format; a binary input also always gets the default format.
		DataSource ds = stream == null ? null : stream.getProcessingOptions().getDataSource();
		if (ds == null || getCsvInputStream() instanceof SBBinaryInputStream) {
			return CSV.DEFAULT_FORMAT;
		}
		String nullString = stream.getProcessingOptions().getNullString();
		// An unset null string is replaced by the text null.
		return new CSV.FormatInfo(ds.getQuoteChar(), ds.getFieldDelimiter(), nullString == null ? "null" : nullString, null, true);
	}

	/** The next CSV line split into fields, or null at the end of the data. */
	public String[] readCSVLine() throws IOException {
		// Lazy, so a source used only for tuples or its schema never wraps its stream in a reader.
		if (reader == null) {
			reader = new BufferedReader(new InputStreamReader(getCsvInputStream(), StandardCharsets.UTF_8));
		}
		String line = reader.readLine();
		if (line == null) {
			return null;
		}
		try {
			// Each physical line is parsed on its own, so a quoted field spanning a line break is
			// not joined with the next line.
			return CSV.readCSVLine(line, getFormat());
		} catch (CSVParseException e) {
			// Parse errors become IOExceptions prefixed with the path, so callers handle one
			// exception type.
			throw new IOException(path + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The names in the header row: the first line when the data source skips at least one line,
	 * otherwise none.
	 */
	public ArrayList<String> readHeaderNames() {
		ArrayList<String> result = new ArrayList<>();
		DataSource ds = stream == null ? null : stream.getProcessingOptions().getDataSource();
		// With no skipped lines the first line is data, so it is not taken as a header.
		if (ds == null || ds.getSkipLineCount() < 1) {
			return result;
		}
		try {
			// This consumes the first line from the shared reader, so a later readCSVLine starts
			// at the second line.
			String[] header = readCSVLine();
			if (header != null) {
				result.addAll(Arrays.asList(header));
			}
		} catch (IOException e) {
			// no header to offer
		}
		// A failed read leaves the list empty instead of raising an error.
		return result;
	}

	/** The number of columns of the first line, or 0 for empty data. */
	public int readColumnCount() throws IOException {
		// Also consumes the line it counts.
		String[] first = readCSVLine();
		return first == null ? 0 : first.length;
	}

	@Override
	public void close() {
		try {
			// Closing the BufferedReader also closes the stream it wraps, so only one of the two
			// needs closing.
			if (reader != null) {
				reader.close();
			}
			else if (getCsvInputStream() != null) {
				getCsvInputStream().close();
			}
		} catch (IOException e) {
			// closing is best effort
		}
	}
}
