/*
 * Reads the security section of a server configuration once, in the constructor, into two final
 * values that callers then query; nothing is read again later, so a changed configuration needs a
 * new instance.
 */
package com.melnodor.sb.security;

import com.melnodor.sb.sbd.ConfFile;

/**
 * The settings of the security section of a server configuration:
 * &lt;security&gt;&lt;param name="authentication" value="true"/&gt;&lt;param name="secure-communication-profile"
 * value="..."/&gt;&lt;/security&gt;. With a security section, authentication is on unless the
 * authentication parameter says false.
 */
public class SecurityProperties implements AutoCloseable {
    private final boolean useAuthentication;
    private final String secureCommunicationProfileName;

    public SecurityProperties(ConfFile conf) {
        // A null configuration, or one without a security module, leaves authentication off and
        // the profile null.
        boolean present = conf != null && conf.hasModule("security");
        // The leading true is the value used when the parameter is absent, so a bare security
        // section turns authentication on.
        this.useAuthentication = present && conf.getBooleanParameterNoThrow(true, "security", "authentication");
        this.secureCommunicationProfileName = present
            ? conf.getParameterNoThrow(null, "security", "secure-communication-profile") : null;
    }

    /** Whether clients must authenticate through the node's security realms. */
    public boolean useAuthentication() {
        return useAuthentication;
    }

    /** The name of the TLS profile the server listens with, or null for plain connections. */
    public String getSecureCommunicationProfileName() {
        return secureCommunicationProfileName;
    }

    /** Nothing is held open once the settings are read; kept so callers can close it in finally. */
    @Override
    public void close() {
    }
}
