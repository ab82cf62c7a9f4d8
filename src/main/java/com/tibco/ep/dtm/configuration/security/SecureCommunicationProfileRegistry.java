/*
 * Provides one process-wide registry, created eagerly at class load, that holds references to
 * activated secure communication profiles by name. The profiles create, repoint and delete their
 * own entries as they activate, replace and deactivate.
 */
package com.tibco.ep.dtm.configuration.security;

import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferenceRegistry;

/**
 * Registry to hold references to instances of <code>SecureCommunicationProfile</code>s
 * that have been activated.
 */
public final class SecureCommunicationProfileRegistry extends ConfigurationObjectReferenceRegistry
{
    private static final SecureCommunicationProfileRegistry INSTANCE = new SecureCommunicationProfileRegistry();

    public static SecureCommunicationProfileRegistry getInstance()
    {
        return INSTANCE;
    }

    private SecureCommunicationProfileRegistry()
    {
        super(SecureCommunicationProfile.class);
    }

    public void checkIsReferenceable(String referencedObjectName)
            throws ConfigurationException
    {
        // Delegates to the inherited check with this registry's no-such-profile message, passing
        // the name as the message argument.
        checkIsReferenceable(referencedObjectName,
                SecurityMessageBundle.SECURE_COMM_PROFILE_REGISTRY_NO_SUCH_PROFILE, referencedObjectName);
    }
}
