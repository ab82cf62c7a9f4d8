package com.tibco.ep.dtm.configuration.security;

import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.lanbeto.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferences;
import com.tibco.ep.security.dtm.realm.local.AdminPrincipalConfig;
import com.tibco.ep.security.dtm.realm.local.AdminRealmConfig;

import java.text.MessageFormat;

/**
 * Local administration authentication realm.<br>
 * The name of the realm is <b>node-administration-realm</b>.
 */
@Deprecated
final class LocalAdminAuthenticationRealm extends Configuration implements AdminRealmConfig
{
    /**
     * Defaults to an empty array, so an unconfigured realm returns no principals rather than null.
     */
    AdministratorPrincipal[] principals=new AdministratorPrincipal[0];

    @Override
    public String getName()
    {
        // The name is fixed, so every instance shares it and only one can be registered at a time.
        return "node-administration-realm";
    }

    @Override
    public boolean isRequireTrustedHostMembership()
    {
        return false;
    }

    @Override
    public AdminPrincipalConfig[] getPrincipals()
    {
        return principals;
    }

    /** Validates that the realm name is unique. */
    void runtimeValidateActivate(Version activating) throws ConfigurationException
    {
        // Any realm already registered under this name blocks activation, whatever its type.
        ConfigurationObjectReferences ref = AuthenticationRealmRegistry.getInstance().getReferenceable(getName());
        if (ref != null) {
            throw new ConfigurationException(MessageFormat.format(SecurityMessageBundle.CONFIG_NOTIFIER_NON_UNIQUE_REALM_NAME, activating.groupId, activating.groupKindId, activating.versionId, getName(),
                                                                  ref.getOwningConfigDesc()));
        }
    }

    /** Before deactivation we check that the realm isn't referenced by another realm */
    void runtimeValidateDeactivate(Version deactivating) throws ConfigurationException
    {
        // A null result means nothing refers to this realm and deactivation may proceed.
        String refResult = AuthenticationRealmRegistry.getInstance().getReferencesTo(getName(), deactivating);

        if (refResult != null) {
            throw new ConfigurationException(MessageFormat.format(SecurityMessageBundle.AUTH_REALM_IS_REFERENCED,
                                                                  deactivating.groupId,
                                                                  deactivating.groupKindId,
                                                                  deactivating.versionId,
                                                                  getName(),
                                                                  refResult));
        }
    }

    /**
     * No checks are needed: the name cannot change, so the registry entry stays valid across a
     * replace.
     */
    void runtimeValidateReplace(Version deactivating, Version activating) throws ConfigurationException
    {

    }

    /** Called on activation we register this realm so that other realms can refer to it */
    void onActivate(Version activated)
    {
        AuthenticationRealmRegistry.getInstance().createReferenceable(getName(), this);
    }

    /** Called on deactivation we unregister this realm */
    void onDeactivate(Version deactivated)
    {
        AuthenticationRealmRegistry.getInstance().deleteReferenceable(getName());
    }

    /** Called when we replace we update the configuration object */
    void onReplace(LocalAdminAuthenticationRealm previousRealm, Version deactivated, Version activated)
    {
        // Replace the previous configuration with the new one
        ConfigurationObjectReferences ref = AuthenticationRealmRegistry.getInstance().getReferenceable(getName());
        // The registry entry is updated in place, so existing references to this realm stay
        // intact. It relies on the previous realm having registered under the same fixed name.
        ref.objectContents = this;
    }
}
