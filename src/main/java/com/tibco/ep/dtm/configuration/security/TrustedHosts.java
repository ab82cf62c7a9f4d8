package com.tibco.ep.dtm.configuration.security;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

/**
 * The hosts whose users are trusted without a password (host names, addresses or CIDR blocks).
 */
public final class TrustedHosts extends Configuration
{
    /** The trusted hosts. */
    @Mandatory
    public String[] hosts;
}
