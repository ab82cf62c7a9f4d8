/*
 * Creates its own JAX-RS client for a server URL and roots the publish paths at that URL. close()
 * closes the client, after which targets built from it can no longer be used.
 */
package com.melnodor.liveview.client.internal.ws;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

/**
 * A connection to the LiveView server's web service at a URL, through a JAX-RS client of its own
 * that close() releases.
 */
public class LiveViewWebServiceConnection extends AbstractLiveViewWebServiceConnection implements AutoCloseable {
	private final Client client;

	public LiveViewWebServiceConnection(String url) {
		// The private constructor lets one new client be both targeted and stored, which a single
		// expression could not do.
		this(ClientBuilder.newClient(), url);
	}

	private LiveViewWebServiceConnection(Client client, String url) {
		super(client.target(url));
		this.client = client;
	}

	@Override
	public void close() {
		client.close();
	}
}
