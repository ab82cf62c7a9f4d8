package com.tibco.ep.security.realm.ldap;

import com.tibco.ep.security.realm.PasswordRealmConfig;

/**
 * The configuration of an LDAP realm.
 */
public interface LDAPRealmConfig extends PasswordRealmConfig
{
    /** @return the servers, tried in order */
    LDAPServerConfig[] getServers();
}
