/*
 * Trusts the local machine: the loopback addresses and every address of every network interface,
 * gathered when the manager is built and again on each reset. Configured entries add nothing here,
 * because add only recognises "localhost". Lookups compare address strings after any IPv6 scope
 * suffix has been removed, so scoped and unscoped forms of a local address match each other.
 */
package com.tibco.ep.security.trustedhosts;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The hosts always trusted: this machine (its loopback and interface addresses).
 */
class DefaultTrustedHostsManager extends TrustCachingSubManager
{
    DefaultTrustedHostsManager(TrustedCache trustedCache)
    {
        super(trustedCache);
        // The defaults must be present before the first isTrusted call, so they are filled in at
        // construction.
        reset();
    }

    @Override
    void reset()
    {
        // Clears the set first, so a reset rebuilds the local addresses from the current
        // interfaces instead of piling them up.
        super.reset();
        // The loopback address and the two literal loopback forms are added before enumeration, so
        // they stay trusted even if enumeration fails below.
        hosts.add(InetAddress.getLoopbackAddress().getHostAddress());
        hosts.add("127.0.0.1");
        hosts.add("0:0:0:0:0:0:0:1");
        try
        {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                for (InetAddress a : Collections.list(ni.getInetAddresses()))
                {
                    String s = a.getHostAddress();
                    // An IPv6 address can carry a scope suffix, for example "fe80::1%eth0". Only
                    // the part before "%" is stored, here "fe80::1".
                    int scope = s.indexOf('%');
                    hosts.add(scope < 0 ? s : s.substring(0, scope));
                }
            }
        }
        catch (SocketException | NullPointerException e)
        {
            // loopback only
        }
    }

    /** Takes "localhost" (the defaults are always there). */
    @Override
    boolean add(String trustedHost)
    {
        // The local addresses are always present, so "localhost" is taken without being stored.
        // Case is ignored.
        return TrustedHostsManager.LOCALHOST.equalsIgnoreCase(trustedHost);
    }

    @Override
    boolean isTrusted(String ipAddress)
    {
        String s = ipAddress;
        // Strips the scope suffix exactly as reset does, so "fe80::1%2" matches the stored
        // "fe80::1".
        int scope = s.indexOf('%');
        return hosts.contains(scope < 0 ? s : s.substring(0, scope));
    }
}
