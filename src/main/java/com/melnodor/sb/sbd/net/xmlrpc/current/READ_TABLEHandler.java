/*
 * Serves READ_TABLE requests by resolving a table inside a module and running a predicate query
 * over it within a transaction. The response holds the table's visible schema as XML, the number
 * of rows read, and the rows serialized in native byte order into one buffer encoded as Base64. A
 * ReadTableRowConsumer collects the rows and caps their number by throwing LimitExceededException.
 * drainTable catches that exception, so reaching the limit ends the query normally. The table
 * lookup and the query both run while the module's parallel root lock is held.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.CompiledTuple;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.operator.PreparedQuery;
import com.melnodor.sb.operator.RowConsumer;
import com.melnodor.sb.qt.runtime.PreparedQueryFactory;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Base64;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.nio.ByteOrder;
import java.util.concurrent.locks.Lock;

public class READ_TABLEHandler extends BaseXmlRpcHandler {
	private static class LimitExceededException extends StreamBaseException
	{
		private static final long serialVersionUID = -5706491353839391851L;

		LimitExceededException(String message) {
			super(message);
		}
	}

	/**
	 * Serializes each matching row into one output buffer and counts it; a negative maxCount means
	 * there is no limit.
	 */
	private static class ReadTableRowConsumer implements RowConsumer {
		private final int maxCount;
		private int count = 0;
		private ByteOrderedDataOutput output;

		ReadTableRowConsumer(int maxCount) {
			this.maxCount = maxCount;
			this.output = new ByteOrderedDataOutput(100000, ByteOrder.nativeOrder());
		}

		@Override
		public void consume(Tuple row) throws StreamBaseException {
			row.serialize(output);
			count++;

			// The check follows the write, so the row that reaches the limit is kept. With
			// maxCount 2, the second row is serialized, count becomes 2, and the exception then
			// stops the query.
			if (maxCount >= 0 && count >= maxCount)
				throw new LimitExceededException("limit exceeded");
		}


		int getCount() {
			return this.count;
		}

		String getEncodedTuples() {
			// Only the bytes written so far, up to the output position, are encoded, not the whole
			// backing buffer.
			return Base64.encodeBytes(output.getBuffer(), 0, output.getPosition());
		}
	}

	public READ_TABLEHandler(StreamBaseServer server) {
		super(server);
	}

	@Override
	public XmlRpcCommands getMethod() {
		return XmlRpcCommands.READ_TABLE;
	}

	@Override
	public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId, XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
		expectParameters(request, 3, 4);

		Path fullPath = parseContainer(path, (String)request.getParameter(0));

		// A path with no components produces an error response with code -1 instead of a thrown
		// exception.
		if (fullPath.getNumComponents() < 1)
			return new XmlRpcManager.XmlRpcResponseImpl(-1, new StreamBaseException("Missing table path"));

		String tableName = fullPath.getLastComponent();
    Path modulePath = fullPath.getAllButLastComponent();
    com.melnodor.sb.runtime.Module mod;
    // A bare table name with no module part is looked up in the module at path "default".
    if(modulePath.getNumComponents() < 1)
      mod = server.getNode().getContainerManager().getModule(new Path("default"));
    else
      mod = server.getNode().getContainerManager().getModule(modulePath);

		CaptureTransformStrategy cts;
		if (request.getParameterCount() == 4) {
			cts = Util.extractEnum(CaptureTransformStrategy.class, 
					(String)request.getParameter(3));
		} else {
			cts = CaptureTransformStrategy.FLATTEN;
		}

		// Parameter 1 is the row limit passed to the consumer, and parameter 2 is the filter
		// predicate, which may be null or empty.
		int maxCount = (Integer)request.getParameter(1);
		String predicate = (String)request.getParameter(2);
		ReadTableRowConsumer consumer = new ReadTableRowConsumer(maxCount);
		RuntimeTable table = drainTable(mod, tableName, cts, maxCount, predicate, consumer);

		// With maxCount 0, the response still carries the schema, a count of 0, and the encoding
		// of an empty buffer.
		String schema = Xml.serialize(table.getVisibleSchema().as_xml());
		return new XmlRpcManager.XmlRpcResponseImpl(new Object[] {
				schema,
				consumer.getCount(),
				consumer.getEncodedTuples(),
		});
	}

	/**
	 * Runs the given predicate against the named table of the module and passes the
	 * matching rows to the consumer.
	 *
	 * @param maxCount 0 means don't read any rows.
	 * @return the table that was queried.
	 */
	private static RuntimeTable drainTable(com.melnodor.sb.runtime.Module mod, String tableName,
                                         CaptureTransformStrategy cts, int maxCount,
                                         String predicate, RowConsumer consumer) throws StreamBaseException
  {
		// A null or empty predicate becomes "true", which matches every row.
		if (predicate == null || predicate.isEmpty())
			predicate = "true";

		final Lock lock = mod.getParallelRoot().getLock();

		// Hold the parallel root's lock while looking up and querying the table.
		lock.lock();
		try {
			RuntimeTable table = mod.getTable(tableName, cts);

			if (table == null)
				throw new StreamBaseException(Msg.format("No such table {0}", Util.quote(tableName)));

			final PreparedQueryFactory pqf = new PreparedQueryFactory(table);

			// The predicate is prepared even when maxCount is 0, so an invalid predicate is still
			// reported without any rows being read.
			final PreparedQuery pq = pqf.prepare(predicate, SchemaUtil.EMPTY_SCHEMA, QueryTypecheckInfo.QueryScope.CLUSTER_WIDE);
			if (maxCount != 0) {
				// The query runs in its own transaction, named after the table path and using the
				// module's transaction isolation level.
				new AbstractTransaction("readTable_handler " + table.getPath(), mod.getTransactionIsolationLevel()) {
          @Override
					public void executeTaskImpl() throws StreamBaseException {
						CompiledTuple t = pq.createArgumentTuple();
						try {
							// Reaching the limit throws out of execute; catching it here lets the
							// transaction task finish normally with the rows already collected.
							pq.execute(t, consumer);
						} catch (LimitExceededException e) {}
					}
				}.executeTask();
			}

			return table;
		} finally {
			lock.unlock();
		}
	}
}
