/*
 * Adds two password realm flags to AuthenticationRealm, returned unchanged by the
 * PasswordRealmConfig getters: secure communication client authentication defaults to off, and
 * requiring a password defaults to on.
 */
package com.tibco.ep.dtm.configuration.security;

import com.tibco.ep.security.realm.PasswordRealmConfig;

abstract class PasswordAuthenticationRealm
        extends
        AuthenticationRealm
        implements
        PasswordRealmConfig {
    boolean allowSecureCommunicationClientAuthentication = false;
    boolean requirePassword = true;

    @Override
    public boolean isAllowSecureCommunicationClientAuthentication() {
        return allowSecureCommunicationClientAuthentication;
    }

    @Override
    public boolean isRequirePassword() {
        return requirePassword;
    }

}
