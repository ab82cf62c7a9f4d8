/*
 * Builds TLS contexts and client socket factories from profiles by wrapping a
 * SecureCommunicationContextSPI in a SecureCommunicationContext. Each call makes a new context and
 * so reloads the profile's stores.
 */
package com.tibco.ep.security.comm;

import javax.net.ssl.SSLContext;

/**
 * Makes TLS contexts from secure communication profiles.
 */
public final class SecureCommunicationContextFactory
{
    private SecureCommunicationContextFactory()
    {
    }

    /**
     * @param config a server profile
     * @return a context for the server side (asks for client certificates as the profile says)
     * @throws com.tibco.ep.security.SecurityRuntimeException if a store cannot be read
     */
    public static SSLContext createSSLContext(SecureCommunicationServerConfig config)
    {
        // The overload is chosen by the argument's static type: a server profile makes the SPI act
        // as the server side.
        return new SecureCommunicationContext(new SecureCommunicationContextSPI(config, true));
    }

    /**
     * @param config a client profile
     * @return a context for the client side
     * @throws com.tibco.ep.security.SecurityRuntimeException if a store cannot be read
     */
    public static SSLContext createSSLContext(SecureCommunicationClientConfig config)
    {
        // Client side: engines start in client mode and nothing asks the peer for a certificate.
        return new SecureCommunicationContext(new SecureCommunicationContextSPI(config, false));
    }

    /**
     * @param config                          a client profile
     * @param endpointIdentificationAlgorithm "HTTPS", "LDAPS", ...: used only when the profile
     *                                        requires host name verification
     * @return a socket factory for connections to servers
     */
    static javax.net.ssl.SSLSocketFactory createSocketFactory(SecureCommunicationClientConfig config,
                                                             String endpointIdentificationAlgorithm)
    {
        SecureCommunicationContext context = new SecureCommunicationContext(new SecureCommunicationContextSPI(config, false));
        // Passing null when the profile does not require host name verification turns the check
        // off, whatever algorithm the caller asked for.
        return context.getSocketFactory(config.isRequireServerHostnameVerification() ? endpointIdentificationAlgorithm : null);
    }
}
