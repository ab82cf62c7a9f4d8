/*
 * Base for authentication realm configurations, holding the realm name and trusted host flag that
 * every realm type shares. The runtimeValidate methods only inspect a configuration version and
 * throw ConfigurationException to reject it: realm names must be unique, and a replacement must
 * keep the realm's class. The on methods keep the process-wide AuthenticationRealmRegistry in step
 * by adding, removing or swapping the entry stored under the realm name. Deactivation is refused
 * while the registry reports that something still references this realm by name.
 */
package com.tibco.ep.dtm.configuration.security;

import com.lanbeto.platform.switchconfig.Config;
import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.lanbeto.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferences;
import com.tibco.ep.security.realm.RealmConfig;

import java.text.MessageFormat;

public abstract class AuthenticationRealm extends Configuration implements RealmConfig
{
   /**
    * Key for the uniqueness checks and for the registry entry; no two realms in one version may
    * share it, nor may a new realm reuse a name that is already registered.
    */
   @Mandatory
   String name;
   boolean requireTrustedHostMembership = false;

   @Override
   public String getName()
   {
      return name;
   }

   @Override
   public boolean isRequireTrustedHostMembership()
   {
      return this.requireTrustedHostMembership;
   }
   
   /**
    * Rejects activation when another realm in the same version, or a realm registered by an
    * earlier activation, already uses this name.
    */
   void runtimeValidateActivate(Version activating) throws ConfigurationException
   {
      // validate that the name is unique
      for (Config config : activating.getConfigs())
      {
         // AuthenticationRealm subclasses take this branch; the else branch is reached only for
         // configs that are not AuthenticationRealm instances.
         if (config instanceof AuthenticationRealm)
         {
            // kind of assumes that super.equals() has an ok implementation !
            if (!config.equals(this) && name.equals(((AuthenticationRealm) config).name))
            {
               throw new ConfigurationException(
                     MessageFormat.format(SecurityMessageBundle.CONFIG_NOTIFIER_NON_UNIQUE_REALM_NAME,
                                          new Object[] {
                                          activating.groupId,
                                          activating.groupKindId,
                                          activating.versionId,
                                          this.name,
                                          SecurityMessageBundle.CONFIG_NOTIFIER_SAME_CONFIG_DESC
              }));
            }
         }
         else if (config instanceof LocalAdminAuthenticationRealm)
         {
            // LocalAdminAuthenticationRealm is checked as a separate type, so its name is read
            // through getName() and compared the same way.
            if (name.equals(((LocalAdminAuthenticationRealm) config).getName()))
            {
               throw new ConfigurationException(
                     MessageFormat.format(SecurityMessageBundle.CONFIG_NOTIFIER_NON_UNIQUE_REALM_NAME,
                                          new Object[] {
                                          activating.groupId,
                                          activating.groupKindId,
                                          activating.versionId,
                                          this.name,
                                          SecurityMessageBundle.CONFIG_NOTIFIER_SAME_CONFIG_DESC
              }));
            }
         }
      }

      // A non-null entry means an earlier activation registered a realm with this name; its owning
      // configuration description goes into the message.
      ConfigurationObjectReferences ref = AuthenticationRealmRegistry.getInstance().getReferenceable(this.name);
      if (ref != null)
      {
         throw new ConfigurationException(
               MessageFormat.format(SecurityMessageBundle.CONFIG_NOTIFIER_NON_UNIQUE_REALM_NAME,
                                    new Object[]{
                                    activating.groupId,
                                    activating.groupKindId,
                                    activating.versionId,
                                    this.name,
                                    ref.getOwningConfigDesc()
        }));
      }
   }

   /**
    * Refuses deactivation while getReferencesTo reports referrers, such as fallback-using realms
    * that recorded this name through addReferenceFrom; null means nothing refers to it.
    */
   void runtimeValidateDeactivate(Version deactivating) throws ConfigurationException
   {
      String refResult = AuthenticationRealmRegistry.getInstance().getReferencesTo(this.name, deactivating);
      if (refResult != null)
      {
         throw new ConfigurationException(MessageFormat.format(SecurityMessageBundle.AUTH_REALM_IS_REFERENCED,
                                                               new Object[] {
                                                               deactivating.groupId,
                                                               deactivating.groupKindId,
                                                               deactivating.versionId,
                                                               this.name,
                                                               refResult
           }));
      }
   }

   /**
    * Checks a replacement in two passes: a same-named realm must keep its type, and names in the
    * new version must be unique. The registry is not consulted here, and onReplace expects the
    * existing entry for this name to still be present.
    */
   void runtimeValidateReplace(Version deactivating, Version activating) throws ConfigurationException
   {
      // cannot replace a realm unless it is the same type. You cannot change the realm type without deleting the old one first.
      for (Config config : deactivating.getConfigs())
      {
         if (config instanceof AuthenticationRealm) // this must be the case, but let's be extra cautious.
         {
            AuthenticationRealm deactivatingRealmConfig = (AuthenticationRealm) config;

            // check only for realms with the same names as we definitely want to compare this to.
            if (name.equals(deactivatingRealmConfig.name))
            {
               // Compares exact runtime classes, so replacing a LocalAuthenticationRealm named r1
               // with an LDAPAuthenticationRealm named r1 fails; a subclass of the old class also
               // counts as a change.
               if (!getClass().equals(deactivatingRealmConfig.getClass()))
               {
                  throw new ConfigurationException(MessageFormat.format(SecurityMessageBundle.CONFIG_NOTIFIER_REALM_TYPE_CHANGE,
                                                                        new Object[] {
                                                                        deactivating.groupId,
                                                                        deactivating.groupKindId,
                                                                        deactivating.versionId,
                                                                        deactivatingRealmConfig.name,
                                                                        deactivatingRealmConfig.getClass().getSimpleName(),
                                                                        activating.versionId,
                                                                        this.getClass().getSimpleName()
                    }));
               }
            }
         }
      }

      // validate that the name is unique
      for (Config config : activating.getConfigs())
      {
         // Same in-version uniqueness check that runtimeValidateActivate performs.
         if (config instanceof AuthenticationRealm)
         {
            // kind of assumes that super.equals() has an ok implementation !
            if (!config.equals(this) && name.equals(((AuthenticationRealm) config).name))
            {
               throw new ConfigurationException(
                     MessageFormat.format(SecurityMessageBundle.CONFIG_NOTIFIER_NON_UNIQUE_REALM_NAME,
                                          new Object[] {
                                          activating.groupId,
                                          activating.groupKindId,
                                          activating.versionId,
                                          this.name,
                                          SecurityMessageBundle.CONFIG_NOTIFIER_SAME_CONFIG_DESC
              }));
            }
         }
         else if (config instanceof LocalAdminAuthenticationRealm)
         {
            if (this.name.equals(((LocalAdminAuthenticationRealm) config).getName()))
            {
               throw new ConfigurationException(
                     MessageFormat.format(SecurityMessageBundle.CONFIG_NOTIFIER_NON_UNIQUE_REALM_NAME,
                                          new Object[] {
                                          activating.groupId,
                                          activating.groupKindId,
                                          activating.versionId,
                                          this.name,
                                          SecurityMessageBundle.CONFIG_NOTIFIER_SAME_CONFIG_DESC
              }));
            }
         }
      }
   }

   /**
    * Registers this object under its name, so later activations see the name as taken and
    * fallback-using realms can find it.
    */
   void onActivate(Version activated)
   {
      AuthenticationRealmRegistry.getInstance().createReferenceable(this.name, this);
   }

   /**
    * Removes the entry for this name, so a later activation may reuse the name.
    */
   void onDeactivate(Version deactivated)
   {
      AuthenticationRealmRegistry.getInstance().deleteReferenceable(this.name);
   }

   void onReplace(AuthenticationRealm previousRealm, Version deactivated, Version activated)
   {
      // The entry must exist from the earlier activation; if it were missing, ref would be null
      // and the next line would throw NullPointerException.
      ConfigurationObjectReferences ref = AuthenticationRealmRegistry.getInstance().getReferenceable(this.name);
      // Only the contents are swapped, so the entry and any references recorded against the name
      // stay intact while lookups now reach the new object.
      ref.objectContents = this;
   }
}
