package com.tibco.ep.security.comm;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Implementation of the SSLContext for secure communication.
 */
public final class SecureCommunicationContext
	extends SSLContext
{
	private final SecureCommunicationContextSPI contextSPI;

	/**
	 * Constructs the SecureCommunicationContext with the specified SecureCommunicationContextSPI.
	 *
	 * @param contextSPI SPI layer of the SecureCommunicationContext
	 */
	SecureCommunicationContext(SecureCommunicationContextSPI contextSPI) {
		super(contextSPI, contextSPI.getProvider(), contextSPI.getProtocol());
		// The SPI is kept as well as passed to the superclass so that getSocketFactory can reach
		// its method taking an endpoint identification algorithm. The standard SSLContext API
		// offers no such method.
		this.contextSPI = contextSPI;
	}

	/**
	 * Returns an SSLSocketFactory that can be used to communicate with a secured TCP connection.
	 *
	 * @param endpointIdentificationAlgorithm an {@link javax.net.ssl.SSLParameters} endpoint identification algorithm.
	 * @return an SSLSocketFactory that can be used to communicate with a secured TCP connection.
	 * @throws IllegalStateException if the SSL context was not successfully configured.
	 */
	SSLSocketFactory getSocketFactory(String endpointIdentificationAlgorithm) throws IllegalStateException {
		return contextSPI.engineGetSocketFactory(endpointIdentificationAlgorithm);
	}
}
