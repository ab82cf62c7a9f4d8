/*
 * Converts tuples to the publish schema and posts them as newline-separated JSON, one POST per
 * flush, to the publisher's resource. publish and delete take numbers from one shared counter and
 * pass each, with a delete flag, to the subclass's pubHelper. pubHelper decides when to send;
 * subclasses post through flush(List) and release both sides in completeClose. close() flushes,
 * marks the publisher closed and completes the close even when the flush fails. Failures are
 * thrown, and subclasses may also pass them to the listener through informTheListener.
 */
package com.melnodor.liveview.client.internal.ws;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.PublisherListener;
import com.melnodor.liveview.client.Table;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Publishes tuples to one LiveView table through the server's publish resource. Each tuple is
 * sent in the publish schema (V2 adds PublisherSN and CQSDelete to the table's fields) as one JSON
 * object per line. Subclasses decide when tuples are sent (pubHelper) and how closing ends
 * (completeClose).
 */
public abstract class AbstractTablePublisher {
	public static final String SEQUENCE_FIELD = "PublisherSN";
	public static final String DELETE_FIELD = "CQSDelete";

	/**
	 * Once true, close() returns at once. It is protected so subclasses can test it.
	 */
	protected final AtomicBoolean closed = new AtomicBoolean(false);
	protected final String publisher;
	protected final AbstractLiveViewWebServiceConnection connection;
	protected final WebTarget publishResource;
	protected final PublisherVersion publisherVersion;
	protected final Table table;
	protected final int bufferSize;
	private final PublisherListener listener;
	/**
	 * Numbers start at 1 because incrementAndGet runs before each send. Publishes and deletes
	 * share one sequence, so publish, delete, publish gives 1, 2, 3.
	 */
	private final AtomicLong sequence = new AtomicLong();
	private final Schema publishSchema;

	protected AbstractTablePublisher(WebTarget publishResource, PublisherVersion publisherVersion, String publisher, Table table,
			int bufferSize, AbstractLiveViewWebServiceConnection connection, PublisherListener listener) {
		this.publishResource = publishResource;
		this.publisherVersion = publisherVersion;
		this.publisher = publisher;
		this.table = table;
		this.bufferSize = bufferSize;
		this.connection = connection;
		this.listener = listener;
		this.publishSchema = publishSchemaOf(table.getSchema(), publisherVersion);
	}

	private static Schema publishSchemaOf(Schema tableSchema, PublisherVersion version) {
		// V1 posts rows in the table's own schema, with no sequence or delete field.
		if (version == PublisherVersion.V1) {
			return tableSchema;
		}
		List<Schema.Field> fields = new ArrayList<>();
		for (Schema.Field f : tableSchema.getFields()) {
			// Each field is rebuilt from its name and complete type, so the table's columns keep
			// their order.
			fields.add(new Schema.Field(f.getName(), f.getCompleteDataType()));
		}
		// The two fields go after the table's own, so a table (a, b) is published as (a, b,
		// PublisherSN, CQSDelete).
		fields.add(new Schema.Field(SEQUENCE_FIELD, DataType.LONG));
		fields.add(new Schema.Field(DELETE_FIELD, DataType.BOOL));
		return new Schema(null, fields);
	}

	public String getPublisherName() {
		return publisher;
	}

	public Table getTable() {
		return table;
	}

	public boolean isClosed() {
		return closed.get();
	}

	/** Publishes (inserts or updates) a row. */
	public void publish(Tuple tuple) throws LiveViewException {
		pubHelper(sequence.incrementAndGet(), Boolean.FALSE, tuple);
	}

	/** Deletes the row with this tuple's key. */
	public void delete(Tuple tuple) throws LiveViewException {
		pubHelper(sequence.incrementAndGet(), Boolean.TRUE, tuple);
	}

	/** Sends what is buffered. */
	public abstract void flush() throws LiveViewException;

	/** Sends what is buffered and closes the publisher on both sides; later calls do nothing. */
	public void close() throws LiveViewException {
		// A second close returns here without flushing or contacting the server.
		if (closed.get()) {
			return;
		}
		try {
			flush();
		} finally {
			closed.set(true);
			// Inside finally, so a failed flush still marks the publisher closed and ends it on
			// both sides. The flush's exception then propagates, unless completeClose throws and
			// replaces it.
			completeClose(true, true);
		}
	}

	protected abstract void pubHelper(Long sequenceNumber, Boolean CQSDelete, Tuple tuple) throws LiveViewException;

	/**
	 * @param closeClient release the client side
	 * @param closeServer tell the server the publisher is gone
	 */
	protected abstract void completeClose(boolean closeClient, boolean closeServer) throws LiveViewException;

	/** The tuple in the publish schema: its fields by name, then (V2) the sequence number and delete flag. */
	protected Tuple createPublishTuple(Long sequenceNumber, Boolean CQSDelete, Tuple tuple) throws TupleException {
		Tuple out = publishSchema.createTuple();
		for (Schema.Field f : table.getSchema().getFields()) {
			// Table fields the input lacks stay unset in the output. Fields the input has beyond
			// the table's are dropped.
			if (tuple.getSchema().hasField(f.getName())) {
				// A null is carried over with setNull rather than copied as a value.
				if (tuple.isNull(f.getName())) {
					out.setNull(f.getName());
				} else {
					out.setField(f.getName(), tuple.getField(f.getName()));
				}
			}
		}
		// Only V2 has these fields. For V1 the sequence number and delete flag are not sent.
		if (publisherVersion != PublisherVersion.V1) {
			out.setLong(SEQUENCE_FIELD, sequenceNumber);
			out.setBoolean(DELETE_FIELD, CQSDelete);
		}
		return out;
	}

	/** Sends the tuples in one request; a refused or failed request is a LiveViewException. */
	protected void flush(List<Tuple> tuples) throws LiveViewException {
		// An empty list sends no request.
		if (tuples.isEmpty()) {
			return;
		}
		StringBuilder body = new StringBuilder();
		for (Tuple t : tuples) {
			// One JSON object per line, so three tuples make a three-line body.
			body.append(TupleJSONUtil.toJSONMapString(t)).append('\n');
		}
		Response response;
		try {
			// Every post names the publisher in the X-Publisher header.
			response = publishResource.request().header("X-Publisher", publisher)
					.post(Entity.entity(body.toString(), MediaType.APPLICATION_JSON_TYPE));
		} catch (ProcessingException e) {
			// A transport failure before any response becomes CONNECTION_FAILED.
			throw LiveViewExceptionType.CONNECTION_FAILED.error(e);
		}
		try {
			// Any status outside 2xx, for example 409, becomes PUBLISH_FAILED with "409 Conflict"
			// appended. The response is closed either way.
			if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
				throw LiveViewExceptionType.PUBLISH_FAILED.error(response.getStatus() + " " + response.getStatusInfo().getReasonPhrase());
			}
		} finally {
			response.close();
		}
	}

	protected void informTheListener(LiveViewException e) {
		// With a null listener this does nothing.
		if (listener != null) {
			listener.error(publisher, e);
		}
	}
}
