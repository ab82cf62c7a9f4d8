package com.tibco.ep.security.trustedhosts;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One kind of trusted-host entry (the defaults, literal hosts, CIDR blocks, partial domain names):
 * accepts the configured entries of its kind and says whether an address is trusted by them.
 */
abstract class TrustCachingSubManager
{
    protected TrustedCache trustedCache;
    protected final Set<String> hosts = new LinkedHashSet<>();

    TrustCachingSubManager(TrustedCache trustedCache)
    {
        this.trustedCache = trustedCache;
    }

    /** Drops the configured entries. */
    void reset()
    {
        hosts.clear();
    }

    /**
     * @param trustedHost a configured entry
     * @return true if the entry is of this kind (and was taken)
     */
    abstract boolean add(String trustedHost);

    /**
     * @param ipAddress an IP address
     * @return true if one of the entries trusts it
     */
    abstract boolean isTrusted(String ipAddress);

    /** @return the entries (addresses, blocks or names) */
    Set<String> getHosts()
    {
        return Collections.unmodifiableSet(hosts);
    }
}
