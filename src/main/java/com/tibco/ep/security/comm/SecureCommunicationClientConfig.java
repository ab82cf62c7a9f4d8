package com.tibco.ep.security.comm;

/**
 * The TLS settings of the client side of a connection.
 */
public interface SecureCommunicationClientConfig extends SecureCommunicationConfig
{
    /** @return true if the server's host name must match its certificate */
    boolean isRequireServerHostnameVerification();
}
