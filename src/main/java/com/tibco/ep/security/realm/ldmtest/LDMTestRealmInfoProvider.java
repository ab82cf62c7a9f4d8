/*
 * Gives fixed answers that tie the LDM test realm together: LDMTestRealmConfig as its
 * configuration type, LDMTestRealm as its realm class, and a constant description. It keeps no
 * state, so every call returns the same values.
 */
package com.tibco.ep.security.realm.ldmtest;

import com.tibco.ep.security.realm.ConfigManagedRealm;
import com.tibco.ep.security.realm.RealmConfig;
import com.tibco.ep.security.realm.RealmInfoProvider;

/**
 * Maps the LDM test realm configuration to its realm: users and roles read from a properties resource.
 */
public final class LDMTestRealmInfoProvider implements RealmInfoProvider
{
    @Override
    public Class<? extends RealmConfig> getRealmConfigInterface()
    {
        return LDMTestRealmConfig.class;
    }

    @Override
    public Class<? extends ConfigManagedRealm> getRealmImplClass()
    {
        return LDMTestRealm.class;
    }

    @Override
    public String getRealmDescription()
    {
        return "LDM test realm";
    }
}
