/*
 * Registers the LDAP realm type by pairing LDAPRealmConfig with LDAPRealm and supplying its
 * description, which is the same bundle constant as LDAPRealm.REALM_DESC.
 */
package com.tibco.ep.security.realm.ldap;

import com.tibco.ep.security.realm.ConfigManagedRealm;
import com.tibco.ep.security.realm.RealmConfig;
import com.tibco.ep.security.realm.RealmInfoProvider;

public final class LDAPRealmInfoProvider implements RealmInfoProvider {

    @Override
    public Class<? extends RealmConfig> getRealmConfigInterface() {
        return LDAPRealmConfig.class;
    }

    @Override
    public Class<? extends ConfigManagedRealm> getRealmImplClass() {
        return LDAPRealm.class;
    }

    @Override
    public String getRealmDescription() {
        return LDAPMessageBundle.LDAP_REALM_DESC;
    }
}
