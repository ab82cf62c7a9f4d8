/*
 * Switches the trusted-host cache of the realm registry's trusted hosts manager between a managed,
 * transaction-backed cache and none. Post-configuration initialize installs a fresh
 * ManagedTrustedCache; pre-configuration terminate clears the current cache and then sets an empty
 * Optional.
 */
package com.tibco.ep.security.dtm.trustedhosts;

import com.lanbeto.platform.component.ComponentException;
import com.lanbeto.platform.component.Notifier;
import com.tibco.ep.security.realm.ShiroRealmRegistry;
import com.tibco.ep.security.trustedhosts.TrustedHostsManager;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A DTM Component that will replace the in-memory trusted host cache with a
 * ManagedTrustedCache.
 *
 */
public class ComponentNotifier extends Notifier {

	private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(ComponentNotifier.class);

	/* (non-Javadoc)
	 * @see com.lanbeto.platform.component.Notifier#postConfigurationInitialize()
	 */
	@Override
	protected void postConfigurationInitialize() throws ComponentException {

		DEBUG_LOGGER.debug("replacing trusted cache with managed trusted cache");
		final TrustedHostsManager tm = ShiroRealmRegistry.getInstance().getTrustedHostsManager();

		// The new instance holds no state of its own, since entries live in managed Entry objects,
		// so entries already stored remain visible.
		tm.setTrustedCache(Optional.of(new ManagedTrustedCache()));
	}

	/* (non-Javadoc)
	 * @see com.lanbeto.platform.component.Notifier#preConfigurationTerminate()
	 */
	@Override
	protected void preConfigurationTerminate() {

		DEBUG_LOGGER.debug("replacing trusted cache with original trusted cache");
		final TrustedHostsManager tm = ShiroRealmRegistry.getInstance().getTrustedHostsManager();

		// Clear before replacing, while the managed cache is still current; reversing the order
		// would clear the replacement instead.
		tm.getCurrentTrustedCacheInstance().clear();
		tm.setTrustedCache(Optional.empty());
	}


}
