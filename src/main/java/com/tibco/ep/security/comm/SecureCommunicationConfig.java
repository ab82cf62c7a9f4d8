/*
 * Read-only view of one TLS profile, which the context code turns into key managers, trust
 * managers and the protocol and cipher suite lists given to every socket and engine.
 */
package com.tibco.ep.security.comm;

/**
 * The TLS settings of a secure communication profile: key store (own certificate), trust store
 * (certificates trusted), and the protocols and cipher suites allowed. Passwords may be
 * enciphered with the node's master secret.
 */
public interface SecureCommunicationConfig
{
    /** @return the profile name */
    String getName();

    /**
     * Path of the trust store; null leaves trust decisions to the JVM's default trust managers.
     */
    String getTrustStore();

    String getTrustStorePassword();

    String getTrustStoreType();

    /**
     * Path of the key store; null means no own certificate is offered.
     */
    String getKeyStore();

    String getKeyStorePassword();

    String getKeyStoreType();

    /** @return the password of the key entry, null for the key store password */
    String getKeyPassword();

    /**
     * Read only on the server side: true makes a client certificate required, while false still
     * makes the server ask for one.
     */
    boolean isRequireClientAuthentication();

    /** @return the cipher suites to use, null for the JVM's default ones */
    String[] getIncludedCipherSuites();

    /** @return regular expressions of cipher suites not to use, may be null */
    String[] getExcludedCipherSuitePatterns();

    /** @return the protocols to use (e.g. TLSv1.3), null for the JVM's default ones */
    String[] getIncludedProtocols();

    /** @return regular expressions of protocols not to use, may be null */
    @Deprecated
    String[] getExcludedProtocolPatterns();
}
