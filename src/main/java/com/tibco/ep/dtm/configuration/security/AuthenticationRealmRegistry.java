/*
 * Supplies one process-wide ConfigurationObjectReferenceRegistry for AuthenticationRealm objects,
 * in which realms are registered by name and references between realms are tracked.
 */
package com.tibco.ep.dtm.configuration.security;

import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferenceRegistry;

/**
 * The registry for realm objects in the different configuration instances.
 *
 */
public final class AuthenticationRealmRegistry extends ConfigurationObjectReferenceRegistry
{
   private static final AuthenticationRealmRegistry INSTANCE = new AuthenticationRealmRegistry();

   public static AuthenticationRealmRegistry getInstance()
   {
      return INSTANCE;
   }

   /**
    * Private, so the INSTANCE created at class initialization is the only registry.
    */
   private AuthenticationRealmRegistry()
   {
      super(AuthenticationRealm.class);
   }

   /**
    * Passes the realm-specific missing-realm message, with the name as its argument, to the base
    * check.
    */
   public void checkIsReferenceable(String referencedObjectName) throws ConfigurationException
   {
      checkIsReferenceable(referencedObjectName, SecurityMessageBundle.AUTH_REALM_REGISTRY_NO_SUCH_REALM,
                                                 referencedObjectName);
   }

}
