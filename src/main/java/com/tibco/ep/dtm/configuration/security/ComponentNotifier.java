package com.tibco.ep.dtm.configuration.security;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.component.Notifier;
import com.tibco.ep.security.realm.ShiroRealmRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component notifier for the security configuration.
 */
public class ComponentNotifier extends Notifier
{
   private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(ComponentNotifier.class);

   /**
    * Instance of the security configuration notifier.
    */
   private ConfigurationNotifier configurationNotifier;

   /**
    * Sets up the permission mapper and creates the configuration notifier.
    */
   @Override
   protected void preConfigurationInitialize()
   {
      // Initialize relevant shiro security aspects before the configuration notifier is created
      DEBUG_LOGGER.debug("creating security configuration notifier");
      ShiroRealmRegistry.getInstance().getRoleManager().setPermissionMapper(new ConfigPermissionMapper());
      // Created only after the mapper is set. It is kept in a field so postConfigurationTerminate
      // can delete it.
      this.configurationNotifier = new ConfigurationNotifier();
   }

   /**
    * Deletes the configuration notifier.
    */
   @Override
   protected void postConfigurationTerminate()
   {
      // Delete the configuration notifier
      DEBUG_LOGGER.debug("deleting security configuration notifier");
      // Managed objects need explicit deletion. This assumes preConfigurationInitialize ran and
      // set the field.
      ManagedObject.delete(this.configurationNotifier);
   }
}
