package com.tibco.ep.security.realm.oidc;

import com.tibco.ep.security.realm.FallbackUsingRealmConfig;

/**
 * The configuration of an OpenID Connect realm.
 */
public interface OIDCRealmConfig extends FallbackUsingRealmConfig
{
    /** @return the identity providers by name */
    java.util.Map<String, OIDCIdentityProviderConfig> getIdentityProviders();
    /** @return how long a started sign-in may take */
    int getPendingAuthenticationTimeoutSeconds();
    /** @return where to send the browser after sign-in when the request named no page */
    String getDefaultRedirectURL();
}
