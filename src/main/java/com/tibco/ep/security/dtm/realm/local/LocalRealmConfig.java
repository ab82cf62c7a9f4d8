package com.tibco.ep.security.dtm.realm.local;

import com.tibco.ep.security.realm.PasswordRealmConfig;

/**
 * The configuration of the node's local user realm.
 */
public interface LocalRealmConfig extends PasswordRealmConfig
{
    /** @return the users created when the realm is first activated */
    PrincipalConfig[] getInitialPrincipals();
    /** @return failed logins before a user is locked out, 0 for never */
    int getFailedLoginLockoutThreshold();
    /** @return how long a lockout lasts, 0 for until unlocked */
    int getFailedLoginLockoutDurationMinutes();
}
