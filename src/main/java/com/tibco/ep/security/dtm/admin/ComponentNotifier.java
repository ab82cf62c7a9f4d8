package com.tibco.ep.security.dtm.admin;

import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.component.Notifier;
import com.tibco.ep.security.dtm.token.KeyManager;

/**
 * Component notifier used to set up and tear down the token key manager and the DTM admin
 * authenticator
 *
 */
public class ComponentNotifier
 extends Notifier
{
    private static final String ENGINE_NAME = System.getProperty("com.lanbeto.platform.engine.name");

    /**
	 * Called before the configuration is initialized
 	 */
	@Override protected void preConfigurationInitialize()
	{
		// The token key manager exists only on the administration engine. Other engines only make
		// sure the authenticator exists, in postConfigurationInitialize.
		if ( "System::administration".equals(ENGINE_NAME)) {
			KeyManager.getKeyManager(LockMode.WRITELOCK).initiate();
		}
	}

	/**
	 * Called after the configuration is initialized
 	 */
	@Override public void postConfigurationInitialize()
	{
        // make sure the singleton authenticator exists
        DTMAdminAuthenticator.getOrCreate();
	}

    /**
     * Called after the configuration is terminated
     */
    @Override
    public void postConfigurationTerminate() {
        if ("System::administration".equals(ENGINE_NAME)) {
            // Once disabled, the authenticator accepts every login and every command.
            DTMAdminAuthenticator.getOrCreate().disable();
            KeyManager.getKeyManager(LockMode.WRITELOCK).cleanup();

            // The key manager object is deleted only after cleanup has run on it.
            ManagedObject.delete(KeyManager.getKeyManager(LockMode.NOLOCK));
        }
    }

}
