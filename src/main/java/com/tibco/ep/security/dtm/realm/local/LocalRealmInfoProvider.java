/*
 * Registers the general DTM local realm with the realm framework. It pairs the LocalRealmConfig
 * interface with the LocalRealm implementation.
 */
package com.tibco.ep.security.dtm.realm.local;

import com.tibco.ep.security.dtm.DTMMessageBundle;
import com.tibco.ep.security.realm.ConfigManagedRealm;
import com.tibco.ep.security.realm.RealmConfig;
import com.tibco.ep.security.realm.RealmInfoProvider;

/**
 * Information provider for the DTM local authentication and authorization realm.
 * 
 */
public final class LocalRealmInfoProvider implements RealmInfoProvider {
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public Class<? extends RealmConfig> getRealmConfigInterface() {
		// The admin provider returns AdminRealmConfig here; the realm class and description are
		// the same in both.
		return LocalRealmConfig.class;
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
