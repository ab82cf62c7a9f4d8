/*
 * Decides trust for configured entries that resolve to fixed addresses: a literal IP address or a
 * host name. Each accepted entry is resolved once, when it is added, and every address it resolves
 * to is stored in textual form in the inherited host set. When an entry is a name rather than its
 * own address, the name is also recorded in the reverse-lookup map passed in. Later DNS changes
 * are not seen, because lookups happen only in add.
 */
package com.tibco.ep.security.trustedhosts;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

/**
 * Trusted hosts given as literal addresses or fully qualified host names (resolved once, to every
 * address of the name).
 */
class ConfiguredTrustedHostsManager extends TrustCachingSubManager
{
    /**
     * Map handed in by the caller. It receives an address-to-name pair for each address that a
     * named entry resolved to.
     */
    private final Map<InetAddress, String> reverseLookupCache;

    ConfiguredTrustedHostsManager(TrustedCache trustedCache, Map<InetAddress, String> reverseLookupCache)
    {
        super(trustedCache);
        this.reverseLookupCache = reverseLookupCache;
    }

    /** Takes an entry that resolves: an address or a host name (not a pattern or a block). */
    @Override
    boolean add(String trustedHost)
    {
        // Rejects entries of other kinds so that another sub-manager can take them: a "/" marks a
        // CIDR block, and a leading "." or a "*" marks a partial domain name.
        if (trustedHost.contains("/") || trustedHost.startsWith(".") || trustedHost.contains("*"))
        {
            return false;
        }
        try
        {
            // For a literal address this returns that address without a lookup. For a name it
            // returns every address the name resolves to.
            for (InetAddress a : InetAddress.getAllByName(trustedHost))
            {
                hosts.add(a.getHostAddress());
                if (!trustedHost.equals(a.getHostAddress()))
                {
                    reverseLookupCache.put(a, trustedHost);
                }
            }
            return true;
        }
        catch (UnknownHostException e)
        {
            // A name that does not resolve is not taken, so the caller sees the entry as belonging
            // to no kind here.
            return false;
        }
    }

    /**
     * This is an exact string match against the stored getHostAddress forms, so the caller must
     * pass the same textual form. No lookup is done and nothing is written to the trusted cache.
     */
    @Override
    boolean isTrusted(String ipAddress)
    {
        return hosts.contains(ipAddress);
    }
}
