/*
 * Reports the config interface, realm class and description that belong to the Tropos realm, each
 * as a fixed constant.
 */
package com.tibco.ep.security.realm.tropos;

import com.tibco.ep.security.realm.ConfigManagedRealm;
import com.tibco.ep.security.realm.RealmConfig;
import com.tibco.ep.security.realm.RealmInfoProvider;

/**
 * Information provider for the Tropos realm.
 */
public final class TroposRealmInfoProvider implements RealmInfoProvider
{
    /*
     * (non-Javadoc)
     *
     * @see com.tibco.ep.security.realm.RealmInfoProvider#getRealmConfigInterface()
     */
    @Override
    public Class<? extends RealmConfig> getRealmConfigInterface()
    {
        // TroposRealm.init asserts that its config is this type.
        return TroposRealmConfig.class;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.tibco.ep.security.realm.RealmInfoProvider#getRealmImplClass()
     */
    @Override
    public Class<? extends ConfigManagedRealm> getRealmImplClass()
    {
        // The realm class built for this config type.
        return TroposRealm.class;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.tibco.ep.security.realm.RealmInfoProvider#getRealmDescription()
     */
    @Override
    public String getRealmDescription()
    {
        // The same text as TroposRealm.REALM_DESC.
        return TroposMessageBundle.TROPOS_REALM_DESC;
    }

}
