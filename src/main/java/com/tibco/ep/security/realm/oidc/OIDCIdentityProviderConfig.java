/*
 * Describes one OpenID Connect provider: its discovery document, the client ID and secret used
 * with it, the ID token claim naming the user, and the claims to copy.
 */
package com.tibco.ep.security.realm.oidc;

/**
 * One OpenID Connect identity provider of a realm.
 */
public interface OIDCIdentityProviderConfig
{
    /** @return the URL of the provider discovery document */
    String getDocumentDiscoveryURL();
    String getClientID();
    /** @return the client secret (maybe enciphered) */
    String getClientSecret();
    /** @return the ID token claim that names the user */
    String getIdentityAttributeName();
    /** @return claims to copy, by provider claim name */
    java.util.Map<String, String> getSubjectProviderMappings();
}
