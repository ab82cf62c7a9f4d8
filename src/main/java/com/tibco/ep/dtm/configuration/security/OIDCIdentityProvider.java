/*
 * Holds the settings of one OIDC identity provider (discovery document URL, client ID, client
 * secret, identity attribute name and optional subject-to-provider mappings) and returns them
 * through the OIDCIdentityProviderConfig getters. validate checks just one thing: that the master
 * secret manager can decrypt the client secret. A failure is reported as a ConfigurationException.
 * equals and hashCode cover all five fields, and getSubjectProviderMappings turns the parsed
 * mapping into a plain java.util.Map of strings.
 */
package com.tibco.ep.dtm.configuration.security;

import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.MasterSecretManager;
import com.tibco.ep.security.realm.oidc.OIDCIdentityProviderConfig;

import java.util.LinkedHashMap;
import java.util.Objects;

final class OIDCIdentityProvider
        extends
        Configuration
        implements
        OIDCIdentityProviderConfig {
    @Mandatory
    String documentDiscoveryURL;
    @Mandatory
    String clientID;
    @Mandatory
    String clientSecret;
    @Mandatory
    String identityAttributeName;
    /**
     * Null stands for no mappings, in which case getSubjectProviderMappings returns an empty map.
     */
    Map<String> subjectProviderMappings = null;

    void validate()
            throws ConfigurationException {
        // Each error is appended with a trailing ", " separator, which is cut off before the
        // exception is thrown.
        StringBuilder errorBuffer = new StringBuilder();

        // Verify that the client secret can be decoded if it is specified encoded.
        try {
            // The decrypted value is discarded, because the call is made only to see whether
            // decryption throws.
            MasterSecretManager.getInstance().decryptIfNeeded(clientSecret);
        } catch (SecurityRuntimeException e) {
            errorBuffer.append(SecurityMessageBundle.OIDC_IDENTITY_PROVIDER_BAD_CLIENT_SECRET);
            errorBuffer.append(", ");
        }

        // Check for errors.
        if (errorBuffer.length() > 0) {
            // Removes the final ", " so the message ends with the last error text.
            errorBuffer.setLength(errorBuffer.length() - 2);
            throw new ConfigurationException(errorBuffer.toString());
        }
    }

    @Override
    public String toString() {
        return String
                .format("OIDC Identity Provider: documentDiscoveryUrl: %s; clientId: %s; clientSecret: %s; identityAttributeName: %s, subjectProviderMappings: %s",
                        documentDiscoveryURL,
                        clientID,
                        clientSecret,
                        identityAttributeName,
                        subjectProviderMappings);
    }

    @Override
    public boolean equals(
            Object other) {
        // The four mandatory strings on this object are dereferenced directly, so they must be set
        // before equals is called. The mappings go through Objects.equals, so two null mappings
        // count as equal.
        if (other instanceof OIDCIdentityProvider) {
            OIDCIdentityProvider info = (OIDCIdentityProvider) other;
            return documentDiscoveryURL.equals(info.documentDiscoveryURL) &&
                    clientID.equals(info.clientID) &&
                    clientSecret.equals(info.clientSecret) &&
                    identityAttributeName.equals(info.identityAttributeName) &&
                    Objects.equals(subjectProviderMappings, info.subjectProviderMappings);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Each field is folded in as 31 * result + hash, and a null field adds 0. With every field
        // null the result is 17 * 31^5 = 486695567.
        int result = 17;
        result = 31 * result + (documentDiscoveryURL == null ? 0 : documentDiscoveryURL.hashCode());
        result = 31 * result + (clientID == null ? 0 : clientID.hashCode());
        result = 31 * result + (clientSecret == null ? 0 : clientSecret.hashCode());
        result = 31 * result + (identityAttributeName == null ? 0 : identityAttributeName.hashCode());
        result = 31 * result + (subjectProviderMappings == null ? 0 : subjectProviderMappings.hashCode());
        return result;
    }

    @Override
    public String getDocumentDiscoveryURL() {
        return documentDiscoveryURL;
    }

    @Override
    public String getClientID() {
        return clientID;
    }

    @Override
    public String getClientSecret() {
        return clientSecret;
    }

    @Override
    public String getIdentityAttributeName() {
        return identityAttributeName;
    }

    @Override
    public java.util.Map<String, String> getSubjectProviderMappings() {
        // A new map is built on each call, so changing the returned map leaves the field
        // untouched, and entries keep the iteration order of the parsed map.
        java.util.Map<String, String> subjectProviderMappingsTranslated = new LinkedHashMap<>();
        if (subjectProviderMappings != null) {
            for (java.util.Map.Entry<String, Object> entry : subjectProviderMappings.entrySet()) {
                // Each value is cast to String, so a non-string value in the parsed mapping throws
                // ClassCastException here.
                subjectProviderMappingsTranslated.put(entry.getKey(), (String) entry.getValue());
            }
        }
        return subjectProviderMappingsTranslated;
    }
}
