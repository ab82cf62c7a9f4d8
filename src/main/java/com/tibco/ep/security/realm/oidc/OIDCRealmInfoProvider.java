/*
 * Describes the OIDC realm by pairing the OIDCRealmConfig configuration interface with the
 * OIDCRealm implementation class and supplying the realm's description text from
 * OIDCMessageBundle.
 */
package com.tibco.ep.security.realm.oidc;

import com.tibco.ep.security.realm.ConfigManagedRealm;
import com.tibco.ep.security.realm.RealmConfig;
import com.tibco.ep.security.realm.RealmInfoProvider;

public final class OIDCRealmInfoProvider implements RealmInfoProvider{

    @Override
    public Class<? extends RealmConfig> getRealmConfigInterface() {
        return OIDCRealmConfig.class;
    }

    @Override
    public Class<? extends ConfigManagedRealm> getRealmImplClass() {
        return OIDCRealm.class;
    }

    @Override
    public String getRealmDescription() {
        return OIDCMessageBundle.OIDC_REALM_DESC;
    }

}
