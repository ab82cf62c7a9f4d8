/*
 * Reads a stream's rows from a database on its own daemon thread and queues them as tuples for the
 * sending SimulationThread. run opens the connection and statement from the generation context,
 * and readAll turns each row into a tuple of the stream's schema. keepReading throttles on the
 * tuple buffer size and stops once the simulation has ended. The queue and the lines-read counter
 * are shared with the sender, and the context is marked drained however reading ends.
 */
package com.melnodor.sb.feedsim.runner;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.feedsim.distributions.FeedSimGenerationContext;
import com.melnodor.sb.feedsim.model.FeedSim.DataRateMethod;
import com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions;
import com.melnodor.sb.util.Util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs a stream's JDBC query and queues its rows as tuples for the SimulationThread, keeping at
 * most the tuple buffer size queued. Result columns map to fields by position, or by name when the
 * stream's simulated schema maps columns by name. With timestamp pacing, the 1-based timestamp
 * column gives each tuple's delivery time in seconds.
 */
class JDBCReader extends Thread {
	private final SimulationThread<?> task;
	private final ConcurrentLinkedQueue<QueuedTuple> queue;

	JDBCReader(SimulationThread<?> task, ConcurrentLinkedQueue<QueuedTuple> queue) {
		super("FeedSim JDBC reader " + task.getSimStream().getName());
		setDaemon(true);
		this.task = task;
		this.queue = queue;
	}

	@Override
	public void run() {
		FeedSimGenerationContext ctx = task.getFeedSimGenerationContext();
		try {
			// The driver class is loaded only when a name is configured; otherwise DriverManager
			// must already know a driver for the URI.
			if (!Util.isEmpty(ctx.getJDBCClassName())) {
				Class.forName(ctx.getJDBCClassName());
			}
			try (Connection conn = DriverManager.getConnection(ctx.getJDBCURI(), ctx.getJDBCUserName(), ctx.getJDBCPassword());
					Statement st = conn.createStatement()) {
				if (ctx.getJDBCFetchSize() > 0) {
					st.setFetchSize(ctx.getJDBCFetchSize());
				}
				try (ResultSet rs = st.executeQuery(ctx.getJDBCsql())) {
					readAll(rs, ctx);
				}
			}
		} catch (ClassNotFoundException | SQLException | StreamBaseException | RuntimeException e) {
			// Any failure is passed to the task instead of escaping the thread, including an
			// ArithmeticException from the decimal narrowing in readAll.
			task.endWithErrorOnceQueuedSent(e);
		} finally {
			// This runs on success, on failure and on an early stop alike.
			ctx.setDataSourceDrained(true);
		}
	}

	private void readAll(ResultSet rs, FeedSimGenerationContext ctx) throws SQLException, StreamBaseException {
		ProcessingOptions po = task.getSimStream().getProcessingOptions();
		Schema schema = (Schema) task.getSimStream().getSBSchema();
		boolean looping = task.getDataSourceQueueIterator() != null;
		boolean timed = po.getDataGenRateMethod() == DataRateMethod.TIMESTAMP_FROM_COLUMN_LITERAL;
		ResultSetMetaData md = rs.getMetaData();
		List<String> header = new ArrayList<>();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			header.add(md.getColumnLabel(i));
		}
		// columns[i] is the 0-based result column for schema field i, chosen by
		// CSVReader.columnsOf from the column labels or by position.
		int[] columns = CSVReader.columnsOf(schema, task.getSimStream().getSchema(), header);
		int tsColumn = Math.max(1, po.getTimeStampColumn());
		Field[] fields = schema.getFields();
		while (keepReading(ctx, looping) && rs.next()) {
			Tuple t = schema.createTuple();
			for (int i = 0; i < fields.length; i++) {
				// Column numbers are 1-based here, and a field whose column is unmapped or past
				// the last one gets null.
				int c = columns[i] + 1;
				if (c < 1 || c > header.size()) {
					t.setNull(fields[i]);
					continue;
				}
				Object v = fields[i].getDataType() == DataType.TIMESTAMP ? rs.getTimestamp(c) : rs.getObject(c);
				// An integral decimal is narrowed for INT and LONG fields. For example, 42.00
				// strips to 42 with scale 0 and becomes 42L, while 4.5 keeps scale 1 and is stored
				// unchanged. A value outside the long range throws here.
				if (v instanceof BigDecimal && (fields[i].getDataType() == DataType.INT || fields[i].getDataType() == DataType.LONG)
						&& ((BigDecimal) v).stripTrailingZeros().scale() <= 0) {
					v = ((BigDecimal) v).longValueExact();
				}
				if (v == null) {
					t.setNull(fields[i]);
				} else if (v instanceof java.util.Date) {
					t.setField(fields[i], Timestamp.msecs(Timestamp.ABSOLUTE, ((java.util.Date) v).getTime()));
				} else {
					t.setField(fields[i], fields[i].getDataType() == DataType.STRING ? v.toString() : v);
				}
			}
			double when = 0;
			// A timestamp column of 0 or less reads column 1. When the column is past the last
			// one, or pacing is by rate, the delivery time stays 0.
			if (timed && tsColumn <= header.size()) {
				Object ts = rs.getObject(tsColumn);
				// A date of 1500 ms gives 1.5, a number is taken as seconds, null gives 0, and any
				// other value goes through CSVReader.toSeconds as text.
				when = ts instanceof java.util.Date ? ((java.util.Date) ts).getTime() / 1000.0
						: ts instanceof Number ? ((Number) ts).doubleValue() : ts == null ? 0 : CSVReader.toSeconds(ts.toString(), null);
			}
			queue.add(new QueuedTuple(t, when, task));
			ctx.getDataSourceLinesRead().incrementAndGet();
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
			// A buffer size of 0 or less never throttles. A stream that replays its queue reads at
			// most the buffer size rows in total instead of waiting for room.
			if (size <= 0) {
				return true;
			}
			if (looping) {
				return ctx.getDataSourceLinesRead().get() < size;
			}
			if (queue.size() < size) {
				return true;
			}
			Util.sleep(AbstractFeedSimRunner.DEFAULT_THREAD_WAITING_TIME_MS / 10);
		}
	}
}
