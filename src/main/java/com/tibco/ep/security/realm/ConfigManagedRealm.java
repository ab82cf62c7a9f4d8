package com.tibco.ep.security.realm;

import com.tibco.ep.security.comm.SecureCommunicationServerConfig;
import com.tibco.ep.security.trustedhosts.TrustedHostsManager;

import org.apache.shiro.realm.Realm;
import org.apache.shiro.web.filter.authc.AuthenticationFilter;

/**
 * A Shiro realm built and kept up to date from the security configuration (see
 * {@link ShiroRealmRegistry}).
 */
public interface ConfigManagedRealm extends Realm
{
    /**
     * Sets the realm up from its configuration.
     *
     * @param realmConfig         the configuration (of the realm's configuration interface)
     * @param trustedHostsManager the trusted hosts of the node
     * @param roleManager         the role to privilege mappings of the node
     */
    void init(RealmConfig realmConfig, TrustedHostsManager trustedHostsManager, RoleManager roleManager);

    /** Applies a new version of the configuration. */
    void update(RealmConfig realmConfig);

    /** Releases what the realm holds; it is no longer used. */
    void deinit(RealmConfig realmConfig);

    /**
     * @param secureCommunicationConfig the TLS profile of the web server, may be null
     * @return the servlet filter that authenticates web requests against this realm
     */
    AuthenticationFilter getFilter(SecureCommunicationServerConfig secureCommunicationConfig);
}
