/*
 * Producer thread for one stream's file-based data. It pulls either tuples or CSV lines from the
 * task's FeedSimDataSource, turns them into tuples of the server schema, and adds them with a
 * delivery time to the queue shared with its SimulationThread. keepReading throttles it: reading
 * stops on a final task state, a looping stream is capped at one buffer size of lines in total,
 * and otherwise it waits while the queue is full. The context's lines-read counter and drained
 * flag tell the consumer how much was read and that nothing more will come.
 */
package com.melnodor.sb.feedsim.runner;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.feedsim.distributions.FeedSimGenerationContext;
import com.melnodor.sb.feedsim.model.FeedSim.ColumnMappingMethod;
import com.melnodor.sb.feedsim.model.FeedSim.DataMapping;
import com.melnodor.sb.feedsim.model.FeedSim.DataRateMethod;
import com.melnodor.sb.feedsim.model.FeedSim.DataSource;
import com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchema;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchemaField;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;
import com.melnodor.sb.feedsim.model.FeedSim.util.FeedSimDataSource;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Reads a stream's data file into tuples and queues them for its SimulationThread, keeping at most
 * the tuple buffer size queued (a looping stream reads only that many). Columns map to fields by
 * position (a field's data mapping may name its 1-based column) or, with the Name mapping, by the
 * header names. With timestamp pacing, the 1-based timestamp column gives each tuple's delivery
 * time in seconds.
 */
class CSVReader extends Thread {
	private final SimulationThread<?> task;
	private final ConcurrentLinkedQueue<QueuedTuple> queue;

	CSVReader(SimulationThread<?> task, ConcurrentLinkedQueue<QueuedTuple> queue) {
		super("FeedSim CSV reader " + task.getSimStream().getName());
		// Daemon, so a reader waiting on a full queue never keeps the JVM alive.
		setDaemon(true);
		this.task = task;
		this.queue = queue;
	}

	@Override
	public void run() {
		FeedSimGenerationContext ctx = task.getFeedSimGenerationContext();
		FeedSimDataSource ds = task.getFeedSimDataSource();
		try {
			if (ds == null) {
				throw new StreamBaseException("Unable to open the data source of stream " + task.getSimStream().getName());
			}
			readAll(ds, ctx);
		} catch (IOException | StreamBaseException | RuntimeException e) {
			// Any failure, including a source that could not be opened, is handed to the task
			// instead of escaping the thread.
			task.endWithErrorOnceQueuedSent(e);
		} finally {
			// Set on every exit, normal or not, so the consumer does not wait for tuples that will
			// never come.
			ctx.setDataSourceDrained(true);
		}
	}

	private void readAll(FeedSimDataSource ds, FeedSimGenerationContext ctx) throws IOException, StreamBaseException {
		SimStream stream = task.getSimStream();
		ProcessingOptions po = stream.getProcessingOptions();
		DataSource dsModel = po.getDataSource();
		Schema schema = (Schema) stream.getSBSchema();
		// A stream with a queue iterator counts as looping; keepReading then stops after one
		// buffer's worth of lines.
		boolean looping = task.getDataSourceQueueIterator() != null;
		boolean timed = po.getDataGenRateMethod() == DataRateMethod.TIMESTAMP_FROM_COLUMN_LITERAL;
		// Column numbers are 1-based and values below 1 mean the first column: 3 gives index 2, 0
		// gives index 0.
		int tsColumn = Math.max(1, po.getTimeStampColumn()) - 1;
		// With no format set, timestamp text is later read with Timestamp.fromString.
		SimpleDateFormat tsFormat = dsModel == null || Util.isEmpty(dsModel.getTimestampFormat()) ? null
				: new SimpleDateFormat(dsModel.getTimestampFormat());

		if (ds.implementsGetSchemaAndReadTuple()) {
			Tuple in;
			while (keepReading(ctx, looping) && (in = ds.readTuple()) != null) {
				Tuple t = schema.createTuple();
				for (Field f : schema.getFields()) {
					// Fields are matched by name; a server field the plugin tuple lacks is left
					// unset.
					if (in.getSchema().hasField(f.getName())) {
						t.setField(f, in.getField(f.getName()));
					}
				}
				// The timestamp is taken by position from the plugin tuple, whether or not that
				// field was copied.
				Object ts = timed && tsColumn < in.getSchema().getFieldCount() ? in.getField(tsColumn) : null;
				enqueue(ctx, t, ts == null ? 0 : toSeconds(ts.toString(), tsFormat));
			}
			return;
		}

		List<String> header = null;
		// Skipped lines are consumed here; the first becomes the header for name mapping, and a
		// file shorter than the skip count yields no tuples.
		int skip = dsModel == null ? 0 : dsModel.getSkipLineCount();
		for (int i = 0; i < skip; i++) {
			String[] line = ds.readCSVLine();
			if (line == null) {
				return;
			}
			if (i == 0) {
				header = java.util.Arrays.asList(line);
			}
		}
		int[] columns = columnsOf(schema, stream.getSchema(), header);
		Field[] fields = schema.getFields();
		String nullString = po.getNullString();
		String[] line;
		while (keepReading(ctx, looping) && (line = ds.readCSVLine()) != null) {
			Tuple t = schema.createTuple();
			for (int i = 0; i < fields.length; i++) {
				int c = columns[i];
				// A line shorter than the mapping, or a field with no column (-1), gives null.
				String v = c >= 0 && c < line.length ? line[c] : null;
				// A null nullString matches nothing, so then only missing cells become null.
				if (v == null || v.equals(nullString)) {
					t.setNull(fields[i]);
				} else {
					setField(t, fields[i], v, tsFormat);
				}
			}
			// Untimed streams, and lines without the timestamp cell, get time 0.
			double when = timed && tsColumn < line.length && line[tsColumn] != null ? toSeconds(line[tsColumn], tsFormat) : 0;
			enqueue(ctx, t, when);
		}
	}

	/** The 0-based column of each schema field, -1 for a field no column feeds. */
	static int[] columnsOf(Schema schema, SimSchema simSchema, List<String> header) {
		Field[] fields = schema.getFields();
		int[] columns = new int[fields.length];
		ColumnMappingMethod method = simSchema == null ? ColumnMappingMethod.ORDINAL_LITERAL
				: FeedSimUtil.getSchemasColumnMappingMethod(simSchema, ColumnMappingMethod.ORDINAL_LITERAL);
		for (int i = 0; i < fields.length; i++) {
			// Default is position: field i reads column i.
			columns[i] = i;
			DataMapping mapping = null;
			if (simSchema != null) {
				for (SimSchemaField sf : simSchema.getFields()) {
					// No break, so if several simulated fields share the name, the last one's
					// mapping is used.
					if (sf.getName() != null && sf.getName().equals(fields[i].getName())) {
						mapping = sf.getDataSourceMapping();
					}
				}
			}
			// Name mapping needs a header; without one the positional rules below apply. A name
			// absent from the header gives -1.
			if (method == ColumnMappingMethod.NAME_LITERAL && header != null) {
				String name = mapping != null && !Util.isEmpty(mapping.getSourceFieldName()) ? mapping.getSourceFieldName() : fields[i].getName();
				columns[i] = header.indexOf(name);
			} else if (mapping != null && mapping.getDestFieldNum() > 0) {
				// destFieldNum is 1-based, so 3 maps to index 2; 0 or less keeps the position.
				columns[i] = mapping.getDestFieldNum() - 1;
			}
		}
		return columns;
	}

	private static void setField(Tuple t, Field f, String v, SimpleDateFormat tsFormat) throws StreamBaseException {
		try {
			// Strings keep their spaces; other types are trimmed before conversion.
			t.setField(f, f.getDataType() == DataType.STRING ? v : v.trim());
		} catch (StreamBaseException e) {
			// Only a timestamp field with a configured format gets a second try; otherwise the
			// original error stands.
			if (f.getDataType() != DataType.TIMESTAMP || tsFormat == null) {
				throw e;
			}
			try {
				t.setField(f, Timestamp.msecs(Timestamp.ABSOLUTE, tsFormat.parse(v.trim()).getTime()));
			} catch (ParseException pe) {
				// On a parse failure the original conversion error is rethrown, not the
				// ParseException.
				throw e;
			}
		}
	}

	/** A timestamp cell in seconds: a number as is, else a date in the data source's format. */
	static double toSeconds(String v, SimpleDateFormat tsFormat) throws StreamBaseException {
		try {
			// A plain number is taken as seconds: "12.5" gives 12.5.
			return Double.parseDouble(v.trim());
		} catch (NumberFormatException e) {
			try {
				if (tsFormat != null) {
					// A date becomes epoch milliseconds divided by 1000.
					return tsFormat.parse(v.trim()).getTime() / 1000.0;
				}
				return Timestamp.fromString(v.trim()).toMsecs() / 1000.0;
			} catch (ParseException | RuntimeException pe) {
				// Runtime failures of the parse are caught too, so any bad value surfaces as a
				// StreamBaseException.
				throw new StreamBaseException("Cannot read timestamp \"" + v + "\"", pe);
			}
		}
	}

	private boolean keepReading(FeedSimGenerationContext ctx, boolean looping) {
		int size = ctx.getTupleBufferSize();
		while (true) {
			int state = ctx.getSimTaskState();
			if (state == AbstractFeedSimRunner.FeedSimulationStatus.CANCELLED.getStatusCode()
					|| state == AbstractFeedSimRunner.FeedSimulationStatus.ERROR.getStatusCode()
					|| state == AbstractFeedSimRunner.FeedSimulationStatus.COMPLETED.getStatusCode()) {
				return false;
			}
			// A size of 0 or less means no limit.
			if (size <= 0) {
				return true;
			}
			if (looping) {
				// Counts lines read, not lines still queued, so a looping stream ends after
				// exactly size tuples, for example 40000.
				return ctx.getDataSourceLinesRead().get() < size;
			}
			if (queue.size() < size) {
				return true;
			}
			// Queue full: poll every 10 ms (100 / 10) until the consumer frees room or the task
			// ends.
			Util.sleep(AbstractFeedSimRunner.DEFAULT_THREAD_WAITING_TIME_MS / 10);
		}
	}

	private void enqueue(FeedSimGenerationContext ctx, Tuple t, double when) {
		queue.add(new QueuedTuple(t, when, task));
		// Counted after adding, so the counter never runs ahead of the queue.
		ctx.getDataSourceLinesRead().incrementAndGet();
	}
}
