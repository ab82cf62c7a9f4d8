/*
 * Tests the low-latency table publisher of a web-service connection against a server run inside
 * the test. Each test opens a publisher on a two-field quotes table, publishes tuples built by
 * quote, and checks what the server recorded. The first test covers the published JSON, the
 * sequence number and the close request. The second covers how a server failure closes the
 * publisher, tells the listener and makes later publishes fail without reaching the server.
 */
package com.melnodor.liveview.client.internal.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.SimpleTable;
import com.melnodor.liveview.client.Table;
import com.melnodor.liveview.server.LiveViewServerStandIn;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class LowLatencyTablePublisherTest {
	private LiveViewServerStandIn server;
	private LiveViewWebServiceConnection connection;
	/**
	 * The schema has no name and two fields, sym as a string and price as a double. Every tuple
	 * that quote builds follows it.
	 */
	private final Schema schema = new Schema(null, new Schema.Field("sym", DataType.STRING), new Schema.Field("price", DataType.DOUBLE));
	private final Table table = new SimpleTable("Quotes", schema);

	/**
	 * Each test gets a new server and a connection to its URI, so the published and
	 * closed-publisher records start empty.
	 */
	@BeforeEach
	public void start() throws Exception {
		server = new LiveViewServerStandIn();
		connection = new LiveViewWebServiceConnection(server.getURI().toString());
	}

	@AfterEach
	public void stop() {
		// The connection is closed before the server it talks to.
		connection.close();
		server.close();
	}

	private Tuple quote(String sym, double price) throws Exception {
		Tuple t = schema.createTuple();
		t.setString("sym", sym);
		t.setDouble("price", price);
		return t;
	}

	@Test
	public void oneTupleIsSentAtOnceWithItsSequenceNumber() throws Exception {
		// The last argument is the error listener; here it is null, because this test expects no
		// failure.
		AbstractTablePublisher p = connection.openLowLatencyPublisher("pub1", table, PublisherVersion.V2, null);
		p.publish(quote("IBM", 12.5));

		assertEquals(1, server.getPublished().size());
		String json = server.getPublished().get(0);
		assertTrue(json.contains("IBM") && json.contains("12.5"), json);
		// The first publish carries publisher sequence number 1 and a CQSDelete flag of false, so
		// the message is an insert and not a delete.
		assertTrue(json.contains("\"PublisherSN\":1") && json.contains("\"CQSDelete\":false"), json);

		p.close();
		// Closing sends exactly one close for the path built from the table name and the publisher
		// name, and the connection then no longer lists the publisher.
		assertEquals(List.of("/tables/Quotes/publishers/pub1"), server.getClosedPublishers());
		assertFalse(connection.hasPublisher("pub1"));
	}

	@Test
	public void serverErrorClosesThePublisherAndTellsTheListener() throws Exception {
		List<LiveViewException> told = new ArrayList<>();
		// The listener stores every exception it is given, so the test can count how many times it
		// was called.
		AbstractTablePublisher p = connection.openLowLatencyPublisher("pub2", table, PublisherVersion.V2, (name, e) -> told.add(e));
		server.setFailureStatus(500);

		// A single failing publish throws PUBLISH_FAILED, tells the listener exactly once and
		// leaves the publisher closed.
		LiveViewException e = assertThrows(LiveViewException.class, () -> p.publish(quote("MSFT", 1)));
		assertEquals(LiveViewExceptionType.PUBLISH_FAILED, e.getType());
		assertEquals(1, told.size());
		assertTrue(p.isClosed());

		server.setFailureStatus(0);
		// Even once the failure status is cleared, the closed publisher refuses with
		// PUBLISHER_CLOSED. The empty record shows that neither publish reached the server's
		// published list.
		LiveViewException again = assertThrows(LiveViewException.class, () -> p.publish(quote("MSFT", 2)));
		assertEquals(LiveViewExceptionType.PUBLISHER_CLOSED, again.getType());
		assertTrue(server.getPublished().isEmpty());
	}
}
