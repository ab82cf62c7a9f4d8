/*
 * Read-only view of one configured administrator: name, stored password hash, expiry period in
 * days and roles.
 */
package com.tibco.ep.security.dtm.realm.local;

/**
 * An administrator of the node administration realm.
 */
public interface AdminPrincipalConfig
{
    String getUserName();
    /** @return the password hash (see CredentialHasher) */
    String getHashedPassword();
    int getPasswordExpirationPeriodDays();
    String[] getRoles();
}
