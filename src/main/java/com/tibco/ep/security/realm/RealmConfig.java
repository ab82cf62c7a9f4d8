package com.tibco.ep.security.realm;

/**
 * The configuration of an authentication realm, as the realms read it.
 */
public interface RealmConfig
{
    /** @return the realm name, unique on the node */
    String getName();
    /** @return true if users must also connect from a trusted host */
    boolean isRequireTrustedHostMembership();
}
