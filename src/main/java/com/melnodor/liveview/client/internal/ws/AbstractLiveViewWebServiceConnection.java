/*
 * Builds publish resources under one root web target and keeps open publishers by name in a
 * concurrent map. openLowLatencyPublisher creates a publisher on the resource for its table and
 * name and records it. closePublisher removes the publisher and sends a DELETE to its resource.
 * Opening a second publisher under the same name replaces the first in the map.
 */
package com.melnodor.liveview.client.internal.ws;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.PublisherListener;
import com.melnodor.liveview.client.Table;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

/**
 * A connection to a LiveView server's web service. Publishers post to
 * {root}/tables/{table}/publishers/{publisher}; closing a publisher deletes that resource.
 */
public abstract class AbstractLiveViewWebServiceConnection {
	private final WebTarget root;
	private final Map<String, AbstractTablePublisher> publishers = new ConcurrentHashMap<>();

	protected AbstractLiveViewWebServiceConnection(WebTarget root) {
		this.root = root;
	}

	protected WebTarget publishResourceOf(Table table, String publisher) {
		// For table "Orders" and publisher "p1" the path is root/tables/Orders/publishers/p1.
		return root.path("tables").path(table.getName()).path("publishers").path(publisher);
	}

	/** A publisher that sends each tuple as soon as it is published. */
	public AbstractTablePublisher openLowLatencyPublisher(String publisher, Table table, PublisherVersion version,
			PublisherListener listener) {
		AbstractTablePublisher p = new LowLatencyTablePublisher(publishResourceOf(table, publisher), version, publisher, table, this, listener);
		publishers.put(publisher, p);
		return p;
	}

	public boolean hasPublisher(String publisher) {
		return publishers.containsKey(publisher);
	}

	/** Forgets the publisher and tells the server it is gone. */
	public void closePublisher(AbstractTablePublisher p) throws LiveViewException {
		// The two-argument remove drops the entry only if it still maps to this publisher. Closing
		// an older publisher therefore does not forget the one that replaced it.
		publishers.remove(p.getPublisherName(), p);
		Response response;
		try {
			response = p.publishResource.request().delete();
		} catch (ProcessingException e) {
			throw LiveViewExceptionType.CONNECTION_FAILED.error(e);
		}
		// Closing the response releases its connection.
		response.close();
	}
}
