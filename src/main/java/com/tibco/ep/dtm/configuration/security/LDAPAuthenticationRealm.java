/*
 * Configures an LDAP realm as an array of LDAPServer entries and takes each entry through the
 * realm lifecycle. Validation runs the superclass checks, then each server's system-password and
 * secure-communication profile checks in array order. The first server that fails ends validation.
 * Activation, deactivation and replacement pass each server its array position, and that position
 * becomes part of the key under which the server's profile reference is registered.
 */
package com.tibco.ep.dtm.configuration.security;

import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.lanbeto.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.security.realm.ldap.LDAPRealmConfig;
import com.tibco.ep.security.realm.ldap.LDAPServerConfig;

/**
 * LDAP authentication realm.<br>
 * Users are authenticated with the user principal (i.e. username) and password credentials against the configured LDAP servers.
 */
public final class LDAPAuthenticationRealm extends PasswordAuthenticationRealm implements LDAPRealmConfig
{
    @Configuration.Mandatory
    LDAPServer[] servers;

    @Override
    public LDAPServerConfig[] getServers()
    {
        return servers;
    }

    @Override
    void runtimeValidateActivate(Version activating) throws ConfigurationException
    {
        super.runtimeValidateActivate(activating);
        for (LDAPServer server : servers) {
            server.runtimeValidateActivateOrReplace(activating);
        }
    }

    @Override
    void runtimeValidateReplace(Version deactivating, Version activating) throws ConfigurationException
    {
        super.runtimeValidateReplace(deactivating, activating);
        for (LDAPServer server : servers) {
            server.runtimeValidateActivateOrReplace(activating);
        }
    }

    @Override
    void onActivate(Version activated)
    {
        super.onActivate(activated);
        int i = 0;
        for (LDAPServer server : servers) {
            // The index is the server's position in the array. Deactivation must use the same
            // position for the key to match the one registered here.
            server.onActivate(activated, i++);
        }
    }

    @Override
    void onDeactivate(Version deactivated)
    {
        super.onDeactivate(deactivated);
        int i = 0;
        for (LDAPServer server : servers) {
            server.onDeactivate(deactivated, i++);
        }
    }

    @Override
    void onReplace(AuthenticationRealm previousRealm, Version deactivated, Version activated)
    {
        super.onReplace(previousRealm, deactivated, activated);

        // We need to decrement the usage of the previous realm's
        // server entries and then increment the usage for those
        // in the new realm.

        int i = 0;
        // The previous realm must also be an LDAPAuthenticationRealm, or the cast throws
        // ClassCastException. The old references are removed under the deactivated version's keys
        // before the new ones are added under the activated version's keys.
        for (LDAPServer server : ((LDAPAuthenticationRealm)previousRealm).servers) {
            server.onDeactivate(deactivated, i++);
        }

        i = 0;
        for (LDAPServer server : servers) {
            server.onActivate(activated, i++);
        }
    }
}
