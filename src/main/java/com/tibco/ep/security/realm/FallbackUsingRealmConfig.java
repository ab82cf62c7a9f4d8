package com.tibco.ep.security.realm;

import org.apache.shiro.realm.AuthorizingRealm;

/**
 * The configuration of a realm that hands authentication it cannot do itself (e.g. user name and password) to another realm.
 */
public interface FallbackUsingRealmConfig extends RealmConfig
{
    /** @return the realm used for the other authentications, or null */
    AuthorizingRealm getFallbackAuthenticationRealm();
}
