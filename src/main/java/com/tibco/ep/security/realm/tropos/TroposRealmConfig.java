/*
 * Describes how the realm checks a JWT: the expected audience, the JSON web key set and how long
 * its keys are cached, and the claim naming the user.
 */
package com.tibco.ep.security.realm.tropos;

import com.tibco.ep.security.realm.FallbackUsingRealmConfig;

/**
 * The configuration of a realm that accepts JWTs of a cloud identity service.
 */
public interface TroposRealmConfig extends FallbackUsingRealmConfig
{
    String getJWTAudience();
    int getJWTVerificationJWKSCacheTimeoutSeconds();
    /** @return the URL (or file URL) of the JSON web key set that signs the tokens */
    String getJWTVerificationJWKSURL();
    /** @return the claim that names the user */
    String getIdentityAttributeName();
}
