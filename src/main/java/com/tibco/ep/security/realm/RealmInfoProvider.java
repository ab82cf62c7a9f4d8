package com.tibco.ep.security.realm;

/**
 * Names a kind of realm: its configuration interface, the realm class built for configurations
 * of that interface, and a description. Found through {@link java.util.ServiceLoader}.
 */
public interface RealmInfoProvider
{
    /** @return the configuration interface of the realm kind */
    Class<? extends RealmConfig> getRealmConfigInterface();

    /** @return the realm class (with a public no-argument constructor) */
    Class<? extends ConfigManagedRealm> getRealmImplClass();

    /** @return a short description of the realm kind */
    String getRealmDescription();
}
