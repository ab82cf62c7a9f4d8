package com.tibco.ep.security.trustedhosts;

/**
 * One trusted address, for display: the address, its host name and what trusts it.
 */
public interface TrustedHostInformation
{
    /** @return the IP address */
    String getAddress();

    /** @return the host name, "" if unknown */
    String getHostName();

    /** @return the configured entry (or "default") that trusts the address */
    String getSource();
}
