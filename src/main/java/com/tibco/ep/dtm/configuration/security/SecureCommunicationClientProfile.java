/*
 * Adds the client-only hostname check to the shared secure communication profile, and looks up
 * active profiles by name, accepting only client profiles. get has three outcomes. A missing name
 * returns null, a client profile is returned cast, and a profile of any other class is a
 * ConfigurationException.
 */
package com.tibco.ep.dtm.configuration.security;

import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.tibco.ep.security.comm.SecureCommunicationClientConfig;

import java.text.MessageFormat;

/**
 * The TLS settings of a client connection (for example to an LDAP server): a trust store for the
 * server certificate and, when the server asks for one, a key store with the client certificate.
 */
public final class SecureCommunicationClientProfile extends SecureCommunicationProfile
    implements SecureCommunicationClientConfig
{
    /** Check that the server host name matches its certificate. */
    public boolean requireServerHostnameVerification = true;

    /**
     * @param secureCommunicationProfileName a profile name
     * @return the active client profile of that name, or null if there is no profile of that name
     * @throws ConfigurationException if the profile of that name is not a client profile
     */
    static SecureCommunicationClientProfile get(String secureCommunicationProfileName) throws ConfigurationException
    {
        final SecureCommunicationProfile profile = SecureCommunicationProfile.getInternal(secureCommunicationProfileName);
        if (profile == null)
        {
            return null;
        }
        else if (profile instanceof SecureCommunicationClientProfile)
        {
            return (SecureCommunicationClientProfile) profile;
        }
        // Reached only when the name exists but belongs to a profile of another class; the message
        // names it.
        throw new ConfigurationException(MessageFormat.format(
            SecurityMessageBundle.SECURE_COMM_CLIENT_PROFILE_REQUIRED, secureCommunicationProfileName));
    }

    @Override
    public boolean isRequireServerHostnameVerification()
    {
        // Defaults to true, so hostname verification stays on unless configuration turns it off.
        return requireServerHostnameVerification;
    }
}
