/*
 * Holds trusted host blocks in CIDR notation and tests addresses against them. add parses a block
 * into its network as an unsigned number, its prefix length and its address length in bytes.
 * isTrusted converts the queried address the same way and compares only the leading prefix bits. A
 * match is put into the shared trusted cache under the block's text, and reset drops the blocks
 * along with the superclass state.
 */
package com.tibco.ep.security.trustedhosts;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * Trusted hosts given as CIDR blocks ({@code 10.1.0.0/16}, {@code fd00::/8}). Addresses found
 * inside a block are remembered in the trusted cache.
 */
class CIDRTrustedHostsManager extends TrustCachingSubManager
{
    /** Block text to [network, prefix length, address length] */
    private final Map<String, Object[]> blocks = new HashMap<>();

    CIDRTrustedHostsManager(TrustedCache trustedCache)
    {
        super(trustedCache);
    }

    @Override
    void reset()
    {
        super.reset();
        blocks.clear();
    }

    @Override
    boolean add(String trustedHost)
    {
        int slash = trustedHost.indexOf('/');
        if (slash < 0)
        {
            return false;
        }
        try
        {
            String addr = trustedHost.substring(0, slash);
            // Only literal-looking addresses pass, so getByName parses them instead of resolving a
            // host name.
            if (!addr.matches("[0-9.]+|[0-9a-fA-F:]+"))
            {
                return false;
            }
            byte[] network = InetAddress.getByName(addr).getAddress();
            int prefix = Integer.parseInt(trustedHost.substring(slash + 1));
            // The prefix runs from 0 to the address bit length: 0 to 32 for IPv4 and 0 to 128 for
            // IPv6.
            if (prefix < 0 || prefix > network.length * 8)
            {
                return false;
            }
            // The value layout is BigInteger network, Integer prefix and Integer byte length, and
            // the casts in isTrusted rely on it.
            blocks.put(trustedHost, new Object[] { new BigInteger(1, network), prefix, network.length });
            hosts.add(trustedHost);
            return true;
        }
        catch (UnknownHostException | NumberFormatException e)
        {
            return false;
        }
    }

    @Override
    boolean isTrusted(String ipAddress)
    {
        byte[] a;
        try
        {
            a = InetAddress.getByName(ipAddress).getAddress();
        }
        catch (UnknownHostException e)
        {
            return false;
        }
        BigInteger value = new BigInteger(1, a);
        for (Map.Entry<String, Object[]> ent : blocks.entrySet())
        {
            int length = (Integer) ent.getValue()[2];
            // IPv4 addresses are compared only with IPv4 blocks, and IPv6 only with IPv6.
            if (length != a.length)
            {
                continue;
            }
            int shift = length * 8 - (Integer) ent.getValue()[1];
            if (value.shiftRight(shift).equals(((BigInteger) ent.getValue()[0]).shiftRight(shift)))
            {
                trustedCache.put(ipAddress, ent.getKey());
                return true;
            }
        }
        return false;
    }
}
