/*
 * Extends the realm base for realm types that name a fallback realm, which must be a local or LDAP
 * realm. Validation runs the base name checks first, then looks for the fallback in the version
 * being applied and, if it is not there, among realms already registered. On activation and
 * replacement the realm records in AuthenticationRealmRegistry that it refers to its fallback, so
 * the base deactivation check refuses to remove the fallback while that reference stands.
 */
package com.tibco.ep.dtm.configuration.security;

import com.lanbeto.platform.switchconfig.Config;
import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.lanbeto.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferences;
import com.tibco.ep.security.realm.FallbackUsingRealmConfig;
import com.tibco.ep.security.realm.ShiroRealmRegistry;

import java.text.MessageFormat;

import org.apache.shiro.realm.AuthorizingRealm;

public abstract class FallbackUsingAuthenticationRealm extends AuthenticationRealm implements FallbackUsingRealmConfig
{
   /**
    * Name of the fallback realm; validation resolves it against configuration, and
    * getFallbackAuthenticationRealm resolves it against the Shiro realm registry at each call.
    */
   @Mandatory
   String fallbackAuthenticationRealmName;
   
   @Override
   public AuthorizingRealm getFallbackAuthenticationRealm()
   {
      return ShiroRealmRegistry.getInstance().getRealm(this.fallbackAuthenticationRealmName);
   }

   @Override
   void runtimeValidateActivate(Version activating) throws ConfigurationException
   {
      super.runtimeValidateActivate(activating);

      commonValidate(activating);
   }

   @Override
   void runtimeValidateReplace(Version deactivating, Version activating) throws ConfigurationException
   {
      super.runtimeValidateReplace(deactivating, activating);

      commonValidate(activating);
   }

   /**
    * Example: realm web with fallback local1 passes if the version holds a
    * LocalAuthenticationRealm named local1, and fails with the invalid-type message if local1
    * there is another type; otherwise the registry decides, and with no local1 anywhere the check
    * fails as no such realm.
    */
   private void commonValidate(Version activating) throws ConfigurationException
   {
      // Set only for a valid same-named realm in the version, since an invalid one throws, so
      // false means no realm of that name is in the version.
      boolean found = false;

      for (Config config : activating.getConfigs())
      {
         if (config instanceof AuthenticationRealm)
         {
            if (((AuthenticationRealm) config).name.equals(this.fallbackAuthenticationRealmName))
            {
               if (config instanceof LocalAuthenticationRealm ||
                   config instanceof LDAPAuthenticationRealm)
               {
                  found = true;
               }
               else // only local and LDAP realms can be fallbacks
               {
                  throw new ConfigurationException(
                        MessageFormat.format(SecurityMessageBundle.FALLBACK_REALM_INVALID_TYPE,
                                             new Object[] {
                                             this.name,
                                             this.fallbackAuthenticationRealmName,
                                             config.getClass().getSimpleName()
                 }));
               }

               // Stops at the first realm carrying the fallback name; the base uniqueness check,
               // run earlier, already rejects a second one in the same version.
               break;
            }
         }
      }

      if (!found)
      {
         // The fallback is not in this version, so a fallback activated earlier is accepted, read
         // from its registry entry.
         ConfigurationObjectReferences ref =
               AuthenticationRealmRegistry.getInstance().getReferenceable(this.fallbackAuthenticationRealmName);
         if (ref != null)
         {
            AuthenticationRealm fallbackRealm = (AuthenticationRealm) ref.objectContents;
            if (fallbackRealm instanceof LocalAuthenticationRealm ||
                fallbackRealm instanceof LDAPAuthenticationRealm)
            {
               // we are good !
               return;
            }
            else // only local and LDAP realms can be fallbacks
            {
               throw new ConfigurationException(
                     MessageFormat.format(SecurityMessageBundle.FALLBACK_REALM_INVALID_TYPE,
                                          new Object[]{
                                          this.name,
                                          this.fallbackAuthenticationRealmName,
                                          fallbackRealm.getClass().getSimpleName()
              }));
            }
         }
         else
         {
            // the fallback realm is neither in this version nor already registered
            throw new ConfigurationException(
                  MessageFormat.format(SecurityMessageBundle.AUTH_REALM_REGISTRY_NO_SUCH_REALM,
                                       this.fallbackAuthenticationRealmName));
         }
      }
   }

   @Override
   void onActivate(Version activated)
   {
      super.onActivate(activated);

      // Key describing this realm and its configuration group, such as Authentication realm web in
      // configuration g1, k1.
      String refKey = makeReferencerKey(activated.groupId, activated.groupKindId, this.name);
      // Records that this realm refers to its fallback; runtimeValidateDeactivate on the fallback
      // then reports this reference.
      AuthenticationRealmRegistry.getInstance().addReferenceFrom(refKey,
                                                                 activated,
                                                                 this.fallbackAuthenticationRealmName);
   }

   @Override
   void onDeactivate(Version deactivated)
   {
      super.onDeactivate(deactivated);

      String refKey = makeReferencerKey(deactivated.groupId, deactivated.groupKindId, this.name);
      // Drops the reference that onActivate made under the same key, after which the fallback may
      // be deactivated.
      AuthenticationRealmRegistry.getInstance().removeReferenceFrom(refKey,
                                                                    this.fallbackAuthenticationRealmName);
   }

   @Override
   void onReplace(AuthenticationRealm previousRealm, Version deactivated, Version activated)
   {
      super.onReplace(previousRealm, deactivated, activated);

      String refKey = makeReferencerKey(deactivated.groupId, deactivated.groupKindId, this.name);
      // The cast relies on the base replacement check, which rejects a class change, so the
      // previous realm shares this class; the old reference is removed under its own fallback
      // name, which may differ from the new one.
      AuthenticationRealmRegistry.getInstance().removeReferenceFrom(refKey,
                                                                    ((FallbackUsingAuthenticationRealm) previousRealm).fallbackAuthenticationRealmName);

      refKey = makeReferencerKey(activated.groupId, activated.groupKindId, this.name);
      AuthenticationRealmRegistry.getInstance().addReferenceFrom(refKey,
                                                                 activated,
                                                                 this.fallbackAuthenticationRealmName);
   }

   /**
    * configName and configType receive the version's groupId and groupKindId.
    */
   private String makeReferencerKey(String configName, String configType, String owningRealmName)
   {
      return MessageFormat.format("Authentication realm {0} in configuration {1}, {2}", owningRealmName, configName, configType);
   }
}
