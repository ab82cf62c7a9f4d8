/*
 * Holds the key store, trust store, cipher and protocol settings of a named secure communication
 * profile and exposes them through the SecureCommunicationConfig getters. The lifecycle methods
 * keep a singleton registry keyed by profile name. Activation validation rejects a name already
 * used in the same version or already registered, and deactivation validation rejects a profile
 * that others still reference. onActivate, onReplace and onDeactivate create, repoint or delete
 * the registry entry. Activation and replace validation both end in commonValidate, and a default
 * trust store is filled in only afterwards, on activate or replace.
 */
package com.tibco.ep.dtm.configuration.security;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.switchconfig.Config;
import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.lanbeto.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferences;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.comm.SecureCommunicationConfig;
import com.tibco.ep.security.crypto.MasterSecretManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;

/**
 * Base class for secure communication profiles such as
 *  SecureCommunicationClientProfile.
 */
public abstract class SecureCommunicationProfile extends Configuration implements SecureCommunicationConfig
{
    /**
     * Default for both keyStoreType and trustStoreType.
     */
    public static final String DEFAULT_STORE_TYPE = "jks";

    /**
     * Searches every Version object for an active one whose group kind is this package's name, and
     * returns the first profile in it with the given name. Returns null when none matches; the
     * registry is not consulted.
     */
    static SecureCommunicationProfile getInternal(String secureCommunicationProfileName)
    {
        for (Version version : ManagedObject.extent(Version.class))
        {
            if (version.groupKindId.equals(SecureCommunicationProfile.class.getPackage().getName())
                && version.state.equals(Version.State.Active))
            {
                for (Config config : version.getConfigs())
                {
                    if (config instanceof SecureCommunicationProfile &&
                        ((SecureCommunicationProfile)config).name.equals(secureCommunicationProfileName))
                    {
                        return (SecureCommunicationProfile)config;
                    }
                }
            }
        }

        return null;
    }

    @Mandatory
    public String name;
    public String keyStore;
    public String keyStorePassword;
    public String keyStoreType = DEFAULT_STORE_TYPE;
    public String keyPassword;
    public String trustStore;
    public String trustStorePassword;
    public String trustStoreType = DEFAULT_STORE_TYPE;

    /**
     * Besides being exposed through its getter, this makes activation fill in a default trust
     * store when none is set.
     */
    public boolean requireClientAuthentication = false;
    public String[] includedCipherSuites;
    public String[] excludedCipherSuitePatterns;

    public String[] includedProtocols;
    @Deprecated
    public String[] excludedProtocolPatterns;

    void runtimeValidateActivate(Version activating) throws ConfigurationException
    {
        // Compares against the other configs in the same version; the equals test skips this
        // object, so only a second profile with the same name fails.
        for (Config config : activating.getConfigs())
        {
            // trying to activate using a duplicate SecureCommunicationProfile name
            if (config instanceof SecureCommunicationProfile && !config.equals(this)
                && name.equals(((SecureCommunicationProfile) config).name))
            {
                throw new ConfigurationException(MessageFormat.format(
                    SecurityMessageBundle.CONFIG_NOTIFIER_NON_UNIQUE_PROFILE_NAME,
                    activating.groupId, activating.groupKindId, activating.versionId, name,
                    SecurityMessageBundle.CONFIG_NOTIFIER_SAME_CONFIG_DESC));
            }
        }

        // A name already in the registry belongs to a profile activated earlier, and the error
        // names the configuration that owns it.
        ConfigurationObjectReferences ref = SecureCommunicationProfileRegistry.getInstance().getReferenceable(name);
        if (ref != null)
        {
            throw new ConfigurationException(MessageFormat.format(
                SecurityMessageBundle.CONFIG_NOTIFIER_NON_UNIQUE_PROFILE_NAME,
                activating.groupId, activating.groupKindId, activating.versionId, name,
                ref.getOwningConfigDesc()));
        }

        commonValidate();
    }

    void runtimeValidateDeactivate(Version deactivating) throws ConfigurationException
    {
        // A non-null result describes what still references this profile by name, and deactivation
        // is refused while any reference remains.
        String refResult = SecureCommunicationProfileRegistry.getInstance().getReferencesTo(name, deactivating);
        if (refResult != null)
        {
            throw new ConfigurationException(MessageFormat.format(
                SecurityMessageBundle.SECURE_COMM_PROFILE_IS_REFERENCED,
                deactivating.groupId, deactivating.groupKindId, deactivating.versionId, name,
                refResult));
        }
    }

    void runtimeValidateReplace(Version deactivating, Version activating) throws ConfigurationException
    {
        // Replacing a profile with one of a different concrete class under the same name is
        // refused; only exact class equality passes.
        for (Config config : deactivating.getConfigs())
        {
            // changing the SecureCommunicationProfile type
            if (config instanceof SecureCommunicationProfile)
            {
                SecureCommunicationProfile deactivatingProfile = (SecureCommunicationProfile)config;
                if (name.equals(deactivatingProfile.name)
                    && !this.getClass().equals(deactivatingProfile.getClass()))
                {
                    throw new ConfigurationException(MessageFormat.format(
                        SecurityMessageBundle.CONFIG_NOTIFIER_PROFILE_TYPE_CHANGE,
                        deactivating.groupId, deactivating.groupKindId, activating.versionId, deactivating.versionId,
                        deactivatingProfile.name, deactivatingProfile.getClass().getSimpleName(),
                        this.getClass().getSimpleName()));
                }
            }
        }

        // Unlike activation, this makes no registry lookup.
        for (Config config : activating.getConfigs())
        {
            // trying to activate using a duplicate SecureCommunicationProfile name
            if (config instanceof SecureCommunicationProfile && !config.equals(this)
                && name.equals(((SecureCommunicationProfile) config).name))
            {
                throw new ConfigurationException(MessageFormat.format(
                    SecurityMessageBundle.CONFIG_NOTIFIER_NON_UNIQUE_PROFILE_NAME,
                    activating.groupId, activating.groupKindId, activating.versionId, name,
                    SecurityMessageBundle.CONFIG_NOTIFIER_SAME_CONFIG_DESC));
            }
        }

        commonValidate();
    }

    /**
     * Collects every problem before failing, so a single exception reports all of them. Store
     * paths are only checked for existence, and each password is checked only by whether
     * MasterSecretManager can decrypt it if needed; the decrypted value is discarded.
     */
    private void commonValidate() throws ConfigurationException
    {
        StringBuilder errorBuffer = new StringBuilder();

        if (keyStore != null && !Files.exists(Paths.get(keyStore)))
        {
            errorBuffer.append(
                MessageFormat.format(SecurityMessageBundle.SECURE_COMM_INVALID_KEY_STORE, keyStore));

            errorBuffer.append(", ");
        }

        if (trustStore != null && !Files.exists(Paths.get(trustStore)))
        {
            errorBuffer.append(MessageFormat.format(
                SecurityMessageBundle.SECURE_COMM_INVALID_TRUST_STORE, trustStore));

            errorBuffer.append(", ");
        }

        if (keyPassword != null)
        {
            try
            {
                MasterSecretManager.getInstance().decryptIfNeeded(keyPassword);
            }
            catch (SecurityRuntimeException e)
            {
                errorBuffer.append(SecurityMessageBundle.SECURE_COMM_BAD_KEY_PASSWORD);
                errorBuffer.append(", ");
            }
        }

        if (keyStorePassword != null)
        {
            try
            {
                MasterSecretManager.getInstance().decryptIfNeeded(keyStorePassword);
            }
            catch (SecurityRuntimeException e)
            {
                errorBuffer.append(SecurityMessageBundle.SECURE_COMM_BAD_KEY_STORE_PASSWORD);
                errorBuffer.append(", ");
            }
        }

        if (trustStorePassword != null)
        {
            try
            {
                MasterSecretManager.getInstance().decryptIfNeeded(trustStorePassword);
            }
            catch (SecurityRuntimeException e)
            {
                errorBuffer.append(SecurityMessageBundle.SECURE_COMM_BAD_TRUST_STORE_PASSWORD);
                errorBuffer.append(", ");
            }
        }

        if (errorBuffer.length() > 0)
        {
            // Each message is followed by a two-character separator, so cutting two characters
            // removes the trailing one. Example: a missing key store and a bad trust store
            // password give the two messages joined by one comma and space.
            errorBuffer.setLength(errorBuffer.length() - 2); // must trim last ,
            throw new ConfigurationException(errorBuffer.toString());
        }
    }

    void onActivate(Version activating)
    {
        // Registers this object under its name; the trust store default is set only after
        // commonValidate has run, so the default path is never checked for existence.
        SecureCommunicationProfileRegistry.getInstance().createReferenceable(name, this);
        setDefaultTrustStoreIfNeeded();
    }

    void onDeactivate(Version deactivating)
    {
        SecureCommunicationProfileRegistry.getInstance().deleteReferenceable(name);
    }

    void onReplace(SecureCommunicationProfile previousProfile, Version deactivating, Version activating)
    {
        ConfigurationObjectReferences ref = SecureCommunicationProfileRegistry.getInstance().getReferenceable(name);
        // Repoints the entry that already exists under this name to the new object instead of
        // re-creating it, and expects that entry to be present from the earlier activation under
        // the same name.
        ref.objectContents = this;

        setDefaultTrustStoreIfNeeded();
    }

    private void setDefaultTrustStoreIfNeeded()
    {
        // Applies to client profiles and to profiles requiring client authentication when no trust
        // store is set. The fallback is lib/security/cacerts under the running JRE's java.home;
        // for example, java.home /opt/jre gives /opt/jre/lib/security/cacerts.
        if ((this instanceof SecureCommunicationClientProfile
            || requireClientAuthentication) && trustStore == null)
        {
            trustStore = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts")
                .toString();
        }
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getTrustStore()
    {
        return trustStore;
    }

    @Override
    public String getTrustStorePassword()
    {
        return trustStorePassword;
    }

    @Override
    public String getTrustStoreType()
    {
        return trustStoreType;
    }

    @Override
    public String getKeyStore()
    {
        return keyStore;
    }

    @Override
    public String getKeyStorePassword()
    {
        return keyStorePassword;
    }

    @Override
    public String getKeyStoreType()
    {
        return keyStoreType;
    }

    @Override
    public String getKeyPassword()
    {
        return keyPassword;
    }

    @Override
    public boolean isRequireClientAuthentication()
    {
        return requireClientAuthentication;
    }

    /**
     * Arrays are returned as stored, so callers see this profile's own arrays and can change them.
     */
    @Override
    public String[] getIncludedCipherSuites()
    {
        return includedCipherSuites;
    }

    @Override
    public String[] getExcludedCipherSuitePatterns()
    {
        return excludedCipherSuitePatterns;
    }

    @Override
    public String[] getIncludedProtocols()
    {
        return includedProtocols;
    }

    @Override
    @Deprecated
    public String[] getExcludedProtocolPatterns()
    {
        return excludedProtocolPatterns;
    }
}
