package com.tibco.ep.dtm.configuration.security;

import com.lanbeto.platform.switchconfig.Config;
import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.lanbeto.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.comm.SecureCommunicationClientConfig;
import com.tibco.ep.security.crypto.MasterSecretManager;
import com.tibco.ep.security.realm.ldap.LDAPServerConfig;

import java.text.MessageFormat;

/***
 * LDAP server configuration.
 */
final class LDAPServer extends Configuration implements LDAPServerConfig
{
    /** The LDAP server host name or IP address, default localhost. */
    String host="localhost";
    /** The LDAP port, default 389. */
    int portNumber=389;
    /** The profile name for secure communication, default none. */
    String secureCommunicationProfileName;
    /** The system principal. */
    @Mandatory
    String systemPrincipal;
    /** The system password. */
    @Mandatory
    String systemPassword;

    /**
     * Converted to LDAPServerConfig's enum by name in getPrincipalAuthenticationAlgorithm, so
     * constant names must match there or valueOf throws IllegalArgumentException.
     */
    enum PrincipalAuthenticationAlgorithm
    {
        /** Use a bind operation.*/
        BIND,
        /**
         * Use compare and verify! Requires read access to
         * user passwords.
         */
        LOCAL_PASSWORD_COMPARE,
        /**
         * Compare against an encrypted password.
         */
        REMOTE_PASSWORD_COMPARE
    }

    /** The algorithm to use for principal authentication. */
    PrincipalAuthenticationAlgorithm principalAuthenticationAlgorithm=PrincipalAuthenticationAlgorithm.BIND;

    /** The attribute name in the principal's entry that contains the password hash.
     * Needed if performing password compare.  For LDAP (AD uses other attributes
     * such as 'unicodePwd').
     */
    String principalPasswordAttribute="userPassword";

    /** A list of distinguished names to search for principals. Required. */
    @Mandatory
    String[] principalSearchRoots;

    /** A filter for searching for principals. */
    String principalSearchFilter="CN={0}";

    /** A list of distinguished names to search for roles. Optional. */
    String[] roleSearchRoots;

    /** A filter for searching for roles. Optional. */
    String roleSearchFilter="roleOccupant={1}";

    /** An attribute name on roles to translate to role names.*/
    String roleNameAttribute="CN";

    /** The LDAP server host name or IP address. */
    @Override
    public String getHost()
    {
        return host;
    }

    /** The LDAP server host port. */
    @Override
    public int getPortNumber()
    {
        return portNumber;
    }

    /** The configuration for secure communication to the LDAP server. */
    @Override
    public SecureCommunicationClientConfig getSecureCommunicationConfig()
    {
        // The profile is looked up on every call, not cached. The checked lookup failure is
        // rethrown unchecked because this interface method declares no checked exception.
        try {
        return secureCommunicationProfileName == null ?
                                                      null :
                                                      SecureCommunicationClientProfile.get(secureCommunicationProfileName);
        } catch (ConfigurationException e) {
            throw new InternalErrorException(e.getMessage(), e);
        }
    }

    @Override
    public String getSystemPrincipal()
    {
        return systemPrincipal;
    }

    @Override
    public String getSystemPassword()
    {
        return systemPassword;
    }

    /** A string used to indicate the algorithm used to authenticate principals.
     */
    @Override
    public LDAPServerConfig.PrincipalAuthenticationAlgorithm getPrincipalAuthenticationAlgorithm()
    {
        return LDAPServerConfig.PrincipalAuthenticationAlgorithm.valueOf(this.principalAuthenticationAlgorithm.toString());
    }

    /** The attribute that is used to locate a password.  Needed only for password compare. */
    @Override
    public String getPrincipalPasswordAttribute()
    {
        return principalPasswordAttribute;
    }

    /** The list of distinguished names to search for principals. */
    @Override
    public String[] getPrincipalSearchRoots()
    {
        return principalSearchRoots;
    }

    /** The search filter used to find a principal. */
    @Override
    public String getPrincipalSearchFilter()
    {
        return principalSearchFilter;
    }

    /** The list of distinguished names to search for roles. */
    @Override
    public String[] getRoleSearchRoots()
    {
        return roleSearchRoots;
    }

    /** The search filter used to find roles. */
    @Override
    public String getRoleSearchFilter()
    {
        return roleSearchFilter;
    }

    /** The attribute to use to produce a role name. */
    @Override
    public String getRoleNameAttribute()
    {
        return roleNameAttribute;
    }

    // CONFIG RULES

    void runtimeValidateActivateOrReplace(Version activating) throws ConfigurationException
    {
        // The password, if present, must be decryptable
        if (systemPassword != null) {
            try {
                // The decrypted value is discarded; this only proves the stored password can be
                // decrypted now, at validation, rather than failing later at login.
                MasterSecretManager.getInstance().decryptIfNeeded(systemPassword);
            } catch( SecurityRuntimeException e) {
                throw new ConfigurationException(SecurityMessageBundle.LDAP_REALM_BAD_SYSTEM_PASSWORD, e);
            }
        }
        // The first profile with this name in the activating version decides. A non-client profile
        // of that name is an error, not a reason to look in the public image.
        if (secureCommunicationProfileName != null) {
            boolean found=false;

            // if the profile is in the public image but not in the version then no problem
            for (Config config : activating.getConfigs()) {
                if ( (config instanceof SecureCommunicationProfile) &&
                    ((SecureCommunicationProfile)config).name.equals(secureCommunicationProfileName)) {
                    // The activating version must have the client profile
                    if (config instanceof SecureCommunicationClientProfile) {
                        found=true;
                        break;
                    } else {
                        throw new ConfigurationException(MessageFormat.format(SecurityMessageBundle.SECURE_COMM_CLIENT_PROFILE_REQUIRED,secureCommunicationProfileName));
                    }
                }
            }

            // Not in the version, so the profile must already be referenceable in the registry and
            // resolve as a client profile. Either call throws ConfigurationException otherwise.
            if (!found) {
                // if the profile isn't in the version then it needs to be in the public image
                SecureCommunicationProfileRegistry.getInstance().checkIsReferenceable(secureCommunicationProfileName);
                SecureCommunicationClientProfile.get(secureCommunicationProfileName);
            }
        }
    }

    /**
     * When the parent realm activates this object we need to increment the
     * referenceable for the secure comms profile that we belong to.
     */
    void onActivate(Version activated, int index)
    {
        // onDeactivate uses the same key, so each add is matched by exactly one remove.
        if (secureCommunicationProfileName!=null) {
            SecureCommunicationProfileRegistry.getInstance().addReferenceFrom(makeReferencerKey(activated.groupId,activated.groupKindId,index),activated,secureCommunicationProfileName);
        }
    }

    /**
     * When the parent realm deactivates this object we need to decrement the
     * referenceable for the secure comms profile that we belong to.
     */
    void onDeactivate(Version deactivated, int index)
    {
        if (secureCommunicationProfileName!=null) {
            SecureCommunicationProfileRegistry.getInstance().removeReferenceFrom(makeReferencerKey(deactivated.groupId,deactivated.groupKindId,index),secureCommunicationProfileName);
        }
    }

    /**
     * The parameters receive a group id and kind id. Index 0, group "g", kind "k" gives "LDAP
     * server 0, g, k". MessageFormat groups digits by locale, so index 1000 gives "1,000".
     */
    private String makeReferencerKey(String configName, String configType, int index)
    {
        return MessageFormat.format("LDAP server {0}, {1}, {2}",
                                    index,
                                    configName,
                                    configType);
    }

}
