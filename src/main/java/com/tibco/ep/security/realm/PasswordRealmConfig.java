package com.tibco.ep.security.realm;

/**
 * The configuration of a realm that checks passwords.
 */
public interface PasswordRealmConfig extends RealmConfig
{
    /** @return true if a TLS client certificate may stand in for the password */
    boolean isAllowSecureCommunicationClientAuthentication();
    /** @return true if a password is required (false: trusted-host users may omit it) */
    boolean isRequirePassword();
}
