/*
 * Configures an OIDC realm from a named map of identity providers, a pending-authentication
 * timeout and an optional default redirect URL. On activation or replacement, the superclass
 * checks run first. Each provider then validates itself, and every failure is tagged with its map
 * key and gathered into one exception. getIdentityProviders exposes the same providers as a
 * standard map typed to the config interface.
 */
package com.tibco.ep.dtm.configuration.security;

import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.lanbeto.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.security.realm.oidc.OIDCIdentityProviderConfig;
import com.tibco.ep.security.realm.oidc.OIDCRealmConfig;

import java.util.LinkedHashMap;

final class OIDCAuthenticationRealm extends FallbackUsingAuthenticationRealm implements OIDCRealmConfig
{
    @Configuration.Mandatory
    Map<OIDCIdentityProvider> identityProviders;
    /**
     * 300 seconds, that is 5 minutes, unless configured.
     */
    int pendingAuthenticationTimeoutSeconds = 5*60;
    String defaultRedirectURL = null;

    @Override
    void runtimeValidateActivate(Version activating) throws ConfigurationException
    {
        super.runtimeValidateActivate(activating);
        commonValidate();
    }

    @Override
    void runtimeValidateReplace( Version deactivating, Version activating) throws ConfigurationException
    {
        super.runtimeValidateReplace(deactivating, activating);
        commonValidate();
    }

    private void commonValidate() throws ConfigurationException
    {
        StringBuilder errorBuffer = new StringBuilder();
        // Each value is cast to OIDCIdentityProvider, so any other value type makes a
        // ClassCastException escape validation.
        for (java.util.Map.Entry<String, Object> entry : identityProviders.entrySet()) {
            try {
                ((OIDCIdentityProvider)entry.getValue()).validate();
            } catch (ConfigurationException e) {
                errorBuffer.append(entry.getKey());
                errorBuffer.append(": [");
                errorBuffer.append(e.getMessage());
                errorBuffer.append("], ");
            }
        }
        if (errorBuffer.length() >0) {
            // Cuts the final ", " so that failing providers a and b give "a: [m1], b: [m2]".
            errorBuffer.setLength(errorBuffer.length()-2);
            throw new ConfigurationException(errorBuffer.toString());
        }
    }

    @Override
    public java.util.Map<String, OIDCIdentityProviderConfig> getIdentityProviders()
    {
        // A new LinkedHashMap is built on each call and keeps the order in which the source
        // entries are iterated. Putting into or removing from it leaves the realm's own map
        // unchanged.
        java.util.Map<String, OIDCIdentityProviderConfig> identityProvidersTranslated =
            new LinkedHashMap<>();
        identityProviders.entrySet().forEach( entry -> identityProvidersTranslated.put(entry.getKey(),
                                                                                       (OIDCIdentityProviderConfig)entry.getValue()));
        return identityProvidersTranslated;
    }

    @Override
    public int getPendingAuthenticationTimeoutSeconds()
    {
        return pendingAuthenticationTimeoutSeconds;
    }

    @Override
    public String getDefaultRedirectURL()
    {
        return defaultRedirectURL;
    }
}
