/*
 * Read-only view of one configured local-realm user: name, password, expiry period, initial lock
 * state and roles.
 */
package com.tibco.ep.security.dtm.realm.local;

/**
 * A user of the local realm as configured.
 */
public interface PrincipalConfig
{
    String getUserName();
    /** @return the password (maybe enciphered) */
    String getPassword();
    /** @return days a password stays valid, 0 for ever */
    int getPasswordExpirationPeriodDays();
    boolean isLocked();
    String[] getRoles();
}
