/*
 * Registers the local realm used for DTM administration with the realm framework. It pairs the
 * AdminRealmConfig interface with the LocalRealm implementation and returns the same description
 * string as LocalRealmInfoProvider.
 */
package com.tibco.ep.security.dtm.realm.local;

import com.tibco.ep.security.dtm.DTMMessageBundle;
import com.tibco.ep.security.realm.ConfigManagedRealm;
import com.tibco.ep.security.realm.RealmConfig;
import com.tibco.ep.security.realm.RealmInfoProvider;

/**
 * Identifier for the DTM administration local authentication and authorization "realm".
 * 
 */
public final class LocalAdminRealmInfoProvider implements RealmInfoProvider {
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public Class<? extends RealmConfig> getRealmConfigInterface() {
		// Only this config interface differs from LocalRealmInfoProvider.
		return AdminRealmConfig.class;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public Class<? extends ConfigManagedRealm> getRealmImplClass() {
		return LocalRealm.class;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public String getRealmDescription() {
		return DTMMessageBundle.LOCAL_REALM_DESC;
	}
}
