package com.tibco.ep.security.trustedhosts;

import java.util.Map;

/**
 * The IP addresses found trusted so far, each with the configured entry (source) that trusts it.
 * May be shared between processes of a node (see the managed implementation).
 */
public interface TrustedCache
{
    /** Records a trusted address and the entry that trusts it. */
    void put(String ipAddr, String source);

    /** Forgets every address. */
    void clear();

    /** @return a copy of the addresses and their sources */
    Map<String, String> toMap();

    /** @return true if the address was found trusted */
    boolean isTrusted(String ipAddr);

    /** @return the entry that trusts the address, or null */
    String getSource(String ipAddr);
}
