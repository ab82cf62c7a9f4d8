/*
 * Holds the settings of a JWT-based authentication realm and hands them out unchanged through the
 * TroposRealmConfig getters, with field initializers supplying defaults.
 */
package com.tibco.ep.dtm.configuration.security;

import com.tibco.ep.security.realm.tropos.TroposRealmConfig;

public final class TroposAuthenticationRealm extends FallbackUsingAuthenticationRealm implements TroposRealmConfig {

    // Default attribute in the JWT token that holds the user identity
    public static final String DEFAULT_IDENTITY_ATTRIBUTE_NAME = "guid";
    public static final int DEFAULT_JWKS_CACHE_TIMEOUT_SECONDS = 3600;

    /**
     * Defaults to one hour (3600 seconds), and no range check is made here.
     */
    int jwtVerificationJWKSCacheTimeoutSeconds = DEFAULT_JWKS_CACHE_TIMEOUT_SECONDS;
    /**
     * Only the JWKS URL is marked mandatory, and jwtAudience below has no default, so it stays
     * null unless set.
     */
    @Mandatory
    String jwtVerificationJWKSURL;
    String identityAttributeName = DEFAULT_IDENTITY_ATTRIBUTE_NAME;
    String jwtAudience;

    @Override
    public String getJWTAudience() { return jwtAudience; }

    @Override
    public int getJWTVerificationJWKSCacheTimeoutSeconds() { return jwtVerificationJWKSCacheTimeoutSeconds; }

    @Override
    public String getJWTVerificationJWKSURL() { return jwtVerificationJWKSURL; }

    @Override
    public String getIdentityAttributeName() { return identityAttributeName; }
}
