/*
 * Describes one LDAP server for a realm: its address and optional TLS settings, and the system DN
 * and password bound for searches. It also gives the algorithm that checks a user's password, and
 * the roots and filters that find user and role entries. The filters are patterns whose
 * placeholders take the user name and, for roles, the user DN.
 */
package com.tibco.ep.security.realm.ldap;

import com.tibco.ep.security.comm.SecureCommunicationClientConfig;

/**
 * One LDAP server of an LDAP realm: where it is, how the realm binds to it, how users are found
 * and checked, and how their roles are found.
 */
public interface LDAPServerConfig
{
    /** How a user's password is checked. */
    enum PrincipalAuthenticationAlgorithm
    {
        /** Bind to the server as the user. */
        BIND,
        /** Read the user's password attribute and compare it here. */
        LOCAL_PASSWORD_COMPARE,
        /** Ask the server to compare the password attribute. */
        REMOTE_PASSWORD_COMPARE
    }

    String getHost();

    int getPortNumber();

    /** @return the TLS settings (ldaps), or null for plain LDAP */
    SecureCommunicationClientConfig getSecureCommunicationConfig();

    /** @return the DN the realm binds as for searches */
    String getSystemPrincipal();

    /** @return its password (maybe enciphered) */
    String getSystemPassword();

    /**
     * Decides whether getPrincipalPasswordAttribute is used. BIND needs no password attribute,
     * while the two compare algorithms do.
     */
    PrincipalAuthenticationAlgorithm getPrincipalAuthenticationAlgorithm();

    /** @return the attribute holding the user password (for the compare algorithms) */
    String getPrincipalPasswordAttribute();

    String[] getPrincipalSearchRoots();

    /** @return the filter finding a user, {0} is the user name */
    String getPrincipalSearchFilter();

    String[] getRoleSearchRoots();

    /** @return the filter finding a user's roles, {0} is the user DN, {1} the user name */
    String getRoleSearchFilter();

    /** @return the attribute of a role entry that names the role */
    String getRoleNameAttribute();
}
