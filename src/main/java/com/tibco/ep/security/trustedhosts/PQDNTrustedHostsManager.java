/*
 * Trusts hosts by domain suffix. Entries such as ".example.com" are stored lower-cased. To check
 * an address, the manager finds its host name by reverse lookup, through the shared name map, and
 * compares that name against each suffix in the order the suffixes were added. When an address
 * matches, it is recorded in the trusted cache together with the suffix that matched.
 */
package com.tibco.ep.security.trustedhosts;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Map;

/**
 * Trusted hosts given as partially qualified domain names: {@code .example.com} (or
 * {@code *.example.com}) trusts every host whose name (found by reverse lookup) ends with it.
 * Addresses found trusted are remembered in the trusted cache.
 */
class PQDNTrustedHostsManager extends TrustCachingSubManager
{
    /**
     * Shared address-to-name map passed to TrustedHostsManager.reverseLookup.
     */
    private final Map<InetAddress, String> reverseLookupCache;

    PQDNTrustedHostsManager(TrustedCache trustedCache, Map<InetAddress, String> reverseLookupCache)
    {
        super(trustedCache);
        this.reverseLookupCache = reverseLookupCache;
    }

    @Override
    boolean add(String trustedHost)
    {
        // A leading "*" is dropped, so "*.Example.COM" becomes ".Example.COM" and is then stored
        // as ".example.com".
        String s = trustedHost.startsWith("*") ? trustedHost.substring(1) : trustedHost;
        // An entry needs a leading dot and at least one character after it. A bare "*" or "." is
        // therefore refused.
        if (!s.startsWith(".") || s.length() < 2)
        {
            return false;
        }
        hosts.add(s.toLowerCase(Locale.ROOT));
        return true;
    }

    @Override
    boolean isTrusted(String ipAddress)
    {
        // With no suffixes configured, the check returns early and no reverse lookup is made.
        if (hosts.isEmpty())
        {
            return false;
        }
        String name;
        try
        {
            // getByName parses a literal address without a DNS query. The returned name is
            // lower-cased to match the stored suffixes.
            name = TrustedHostsManager.reverseLookup(InetAddress.getByName(ipAddress), reverseLookupCache)
                .toLowerCase(Locale.ROOT);
        }
        catch (UnknownHostException e)
        {
            return false;
        }
        // The leading dot keeps the match on a label boundary. "app.example.com" matches
        // ".example.com", but "badexample.com" and "example.com" itself do not.
        for (String suffix : hosts)
        {
            if (name.endsWith(suffix))
            {
                // The first suffix that matches, in insertion order, is recorded as the source of
                // trust for this address.
                trustedCache.put(ipAddress, suffix);
                return true;
            }
        }
        return false;
    }
}
