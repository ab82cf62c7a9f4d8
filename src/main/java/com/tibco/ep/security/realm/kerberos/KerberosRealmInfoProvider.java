/*
 * Tells the realm framework to use KerberosRealmConfig for configuration, KerberosRealm as the
 * implementation, and KerberosRealm.REALM_DESC as the description.
 */
package com.tibco.ep.security.realm.kerberos;

import com.tibco.ep.security.realm.ConfigManagedRealm;
import com.tibco.ep.security.realm.RealmConfig;
import com.tibco.ep.security.realm.RealmInfoProvider;

/**
 * Info provider for the Kerberos realm.
 */
public final class KerberosRealmInfoProvider implements RealmInfoProvider {

	@Override
	public Class<? extends RealmConfig> getRealmConfigInterface() {
		return KerberosRealmConfig.class;
	}


	@Override
	public Class<? extends ConfigManagedRealm> getRealmImplClass() {
		return KerberosRealm.class;
	}


	@Override
	public String getRealmDescription() {
		return KerberosRealm.REALM_DESC;
	}
}
