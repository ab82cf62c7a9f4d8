/*
 * Holds a local realm's administrator account settings as a parsed Configuration object and serves
 * the user name, hashed password, roles and expiration period through AdminPrincipalConfig;
 * expiration defaults to 0 and both boolean flags default to false.
 */
package com.tibco.ep.dtm.configuration.security;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.security.dtm.realm.local.AdminPrincipalConfig;

/**
 * Administrator principal settings for a local realm.
 *
 * @deprecated
 */
@Deprecated
final class AdministratorPrincipal extends Configuration implements AdminPrincipalConfig
{
   @Mandatory
   String userName;
   @Mandatory
   String hashedPassword;
   long passwordExpirationPeriodDays = 0;
   @Mandatory
   String[] roles;
   boolean passwordAlwaysRequired = false;
   boolean trustedHostAccessOnly = false;

   @Override
   public String getUserName()
   {
      return this.userName;
   }

   @Override
   public String getHashedPassword()
   {
      return this.hashedPassword;
   }

   @Override
   public int getPasswordExpirationPeriodDays()
   {
      // Narrows the stored long to the int the interface returns; in-range values such as 90 pass
      // through unchanged.
      return (int)this.passwordExpirationPeriodDays;
   }

   @Override
   public String[] getRoles()
   {
      return this.roles;
   }
}
