/*
 * Process-wide singleton map from profile name to TLS profile, backed by a ConcurrentHashMap so
 * lookups and changes may come from several threads without locking. Add, update and remove each
 * act atomically on one name. The server and client lookups also check the profile's kind and
 * raise SecurityRuntimeException on a mismatch.
 */
package com.tibco.ep.security.comm;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;

import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The secure communication profiles active in this process, by name (kept in step with the
 * security configuration).
 */
public final class SecureCommunicationConfigRegistry
{
    /**
     * Built eagerly with the class, so getInstance never races on creation.
     */
    private static final SecureCommunicationConfigRegistry INSTANCE = new SecureCommunicationConfigRegistry();

    private final Map<String, SecureCommunicationConfig> configs = new ConcurrentHashMap<>();

    public static SecureCommunicationConfigRegistry getInstance()
    {
        return INSTANCE;
    }

    private SecureCommunicationConfigRegistry()
    {
    }

    /**
     * @param config a profile
     * @throws SecurityRuntimeException if a profile of that name is already registered
     */
    public void addConfig(SecureCommunicationConfig config)
    {
        // putIfAbsent checks and inserts in one step, so of two concurrent adds of one name
        // exactly one wins and the first profile stays registered.
        if (configs.putIfAbsent(config.getName(), config) != null)
        {
            throw new SecurityRuntimeException(MessageFormat.format(
                SecurityMessageBundle.SECURE_COMM_REGISTRY_DUPLICATE, config.getName()));
        }
    }

    /**
     * @param config a profile replacing the one of its name
     * @throws SecurityRuntimeException if no profile of that name is registered
     */
    public void updateConfig(SecureCommunicationConfig config)
    {
        // replace only writes when the name is already mapped; a null result means nothing was
        // there, and nothing is added.
        if (configs.replace(config.getName(), config) == null)
        {
            throw new SecurityRuntimeException(MessageFormat.format(
                SecurityMessageBundle.SECURE_COMM_REGISTRY_UNKNOWN, config.getName()));
        }
    }

    /** @param config the profile to drop (no-op if absent) */
    public void removeConfig(SecureCommunicationConfig config)
    {
        // The two-argument remove drops the entry only if it still maps to an equal profile, so
        // removing a profile already superseded by updateConfig leaves the newer one in place.
        configs.remove(config.getName(), config);
    }

    /** @return the profile of that name, or null */
    public SecureCommunicationConfig getConfig(String name)
    {
        return configs.get(name);
    }

    /**
     * @param name a profile name
     * @return the server profile of that name
     * @throws SecurityRuntimeException if there is none, or the profile is not a server profile
     */
    public SecureCommunicationServerConfig getServerConfig(String name)
    {
        SecureCommunicationConfig c = configs.get(name);
        // Unlike getClientConfig, a missing server profile is an error rather than null.
        if (c == null)
        {
            throw new SecurityRuntimeException(MessageFormat.format(SecurityMessageBundle.SECURE_COMM_REGISTRY_UNKNOWN, name));
        }
        if (c instanceof SecureCommunicationServerConfig)
        {
            return (SecureCommunicationServerConfig) c;
        }
        throw new SecurityRuntimeException(MessageFormat.format(SecurityMessageBundle.SECURE_COMM_SERVER_PROFILE_REQUIRED, name));
    }

    /**
     * @param name a profile name
     * @return the client profile of that name, or null if there is none
     * @throws SecurityRuntimeException if the profile is not a client profile
     */
    public SecureCommunicationClientConfig getClientConfig(String name)
    {
        SecureCommunicationConfig c = configs.get(name);
        // Casting null is allowed, so a missing name returns null; only a present profile of the
        // wrong kind throws.
        if (c == null || c instanceof SecureCommunicationClientConfig)
        {
            return (SecureCommunicationClientConfig) c;
        }
        throw new SecurityRuntimeException(MessageFormat.format(SecurityMessageBundle.SECURE_COMM_CLIENT_PROFILE_REQUIRED, name));
    }
}
