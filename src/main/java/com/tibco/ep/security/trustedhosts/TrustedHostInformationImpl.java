/*
 * Holds one trusted address with its host name and source as an immutable value. Equality covers
 * all three fields, so the same address reached through two different sources gives two unequal
 * entries.
 */
package com.tibco.ep.security.trustedhosts;

import java.util.Objects;

/**
 * One trusted address, its host name and source.
 */
final class TrustedHostInformationImpl implements TrustedHostInformation
{
    private final String address;
    private final String hostName;
    private final String source;

    TrustedHostInformationImpl(String address, String hostName, String source)
    {
        this.address = address;
        this.hostName = hostName;
        this.source = source;
    }

    @Override
    public String getAddress()
    {
        return address;
    }

    @Override
    public String getHostName()
    {
        return hostName;
    }

    @Override
    public String getSource()
    {
        return source;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof TrustedHostInformationImpl))
        {
            return false;
        }
        TrustedHostInformationImpl t = (TrustedHostInformationImpl) o;
        // The address is compared directly and so must be non-null. The host name and source are
        // compared in a null-tolerant way.
        return address.equals(t.address) && Objects.equals(hostName, t.hostName) && Objects.equals(source, t.source);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same three fields that equals compares, so equal entries always produce equal
        // hashes.
        return Objects.hash(address, hostName, source);
    }

    @Override
    public String toString()
    {
        return address + " (" + hostName + ", " + source + ")";
    }
}
