/*
 * Authenticates and authorizes Shiro subjects against an ordered list of LDAP servers, each
 * wrapped in an LDAPServerState built from the LDAPRealmConfig given to init. Authentication and
 * authorization walk the servers in configured order and return the first non-null answer;
 * authentication rethrows the last server's AuthenticationException only when no server answers.
 * Each multi-item permission or role check fetches AuthorizationInfo once and reuses it for every
 * item, and permission matching is handed reflectively to the superclass's private isPermitted.
 * The flags, managers and server list are guarded by the realm's own monitor, so init, update,
 * deinit and queries exclude one another.
 */
package com.tibco.ep.security.realm.ldap;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.comm.SecureCommunicationServerConfig;
import com.tibco.ep.security.realm.AuditHelpers;
import com.tibco.ep.security.realm.BasicAndClientAuthenticationFilter;
import com.tibco.ep.security.realm.ConfigManagedRealm;
import com.tibco.ep.security.realm.RealmConfig;
import com.tibco.ep.security.realm.RoleManager;
import com.tibco.ep.security.trustedhosts.TrustedHostsManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.credential.AllowAllCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.web.filter.authc.AuthenticationFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A realm that performs authentication and authorization checks against a back-end LDAP store of users and roles.
 */
public class LDAPRealm extends AuthorizingRealm implements ConfigManagedRealm {

    /**
     * Same bundle constant that LDAPRealmInfoProvider returns as the realm description.
     */
    public static final String REALM_DESC =
        LDAPMessageBundle.LDAP_REALM_DESC;

    private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(LDAPRealm.class);

    /**
     * Filled in configured order by init and emptied by deinit; the order decides which server
     * answers first, and getServers hands out this live list rather than a copy.
     */
    private final List<LDAPServerState> servers = new ArrayList<LDAPServerState>();
    /**
     * Both managers stay null until init runs; update passes the stored ones back into init when
     * reloading configuration.
     */
    private RoleManager roleManager;
    private TrustedHostsManager trustedHostsManager;

    // other params
    private boolean allowSecureCommunicationClientAuthentication;
    /**
     * These flags are copied from LDAPRealmConfig on every init and read through synchronized
     * accessors, so a reader on another thread never sees a value halfway through an update.
     */
    private boolean requireTrustedHostMembership;
    private boolean requirePassword;

    /**
     * Construct a new unconfigured realm
     */
    public LDAPRealm() {
        // With an allow-all matcher Shiro accepts any non-null AuthenticationInfo as-is, so
        // whether a login succeeds is decided entirely by the server queries in
        // doGetAuthenticationInfo.
        setCredentialsMatcher(new AllowAllCredentialsMatcher());
    }

    /**
     * Every accessor locks the same monitor as init, update, deinit and the queries, so it blocks
     * while any of those is running.
     */
    boolean isAllowSecureCommunicationClientAuthentication() {
        synchronized (this) {
            return allowSecureCommunicationClientAuthentication;
        }
    }

    void setAllowSecureCommunicationClientAuthentication(boolean allowSecureCommunicationClientAuthentication) {
        synchronized (this) {
            this.allowSecureCommunicationClientAuthentication = allowSecureCommunicationClientAuthentication;
        }
    }

    boolean isRequireTrustedHostMembership() {
        synchronized (this) {
            return requireTrustedHostMembership;
        }
    }

    void setRequireTrustedHostMembership(boolean requireTrustedHostMembership) {
        synchronized (this) {
            this.requireTrustedHostMembership = requireTrustedHostMembership;
        }
    }

    boolean isRequirePassword() {
        synchronized (this) {
            return requirePassword;
        }
    }

    void setRequirePassword(boolean requirePassword) {
        synchronized (this) {
            this.requirePassword = requirePassword;
        }
    }

    /**
     * @return trustedHostManager the current trusted host manager; may be null
     */
    TrustedHostsManager getTrustedHostsManager() {
        synchronized (this) {
            return this.trustedHostsManager;
        }
    }

    /**
     * @return roleManager the current role manager; may be null
     */
    RoleManager getRoleManager() {
        synchronized (this) {
            return this.roleManager;
        }
    }

    /**
     * @return servers the current (not a copy) ordered list of initialized servers for use by queries; never null
     */
    public List<LDAPServerState> getServers() {
        // Only reading the reference is locked; a caller iterating the returned list afterwards is
        // not protected from init or deinit changing it.
        synchronized (this) {
            return servers;
        }
    }

    /**
     * Initialize the realm based on the specified configuration, trusted host manager, and role manager
     *
     * @param realmConfig the configuration to initialize from; null not permitted
     * @param trustedHostsManager the trusted host manager; must not be null
     * @param roleManager the role manager; must not be null
     */
    @Override
    public void init(RealmConfig realmConfig, TrustedHostsManager trustedHostsManager, RoleManager roleManager) {
        // These asserts run only with assertions enabled; without them a null config fails at the
        // getName call below, and a config of the wrong type fails at the cast with
        // ClassCastException.
        assert realmConfig != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmConfig");
        assert realmConfig instanceof LDAPRealmConfig : MessageFormat.format(
            SecurityMessageBundle.REALM_WRONG_CONFIG_TYPE, LDAPRealmConfig.class.getName(),
            realmConfig.getClass().getName());
        assert trustedHostsManager != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE,
            "trustedHostsManager"); //$NON-NLS-1$
        assert roleManager != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "roleManager"); //$NON-NLS-1$
        DEBUG_LOGGER.debug("initializing LDAP realm {}", realmConfig.getName()); //$NON-NLS-1$

        synchronized (this) {
            // Shiro's realm initialization can derive its authorization cache name from the realm
            // name, which is why the name has to be set first.
            setName(realmConfig.getName());
            this.roleManager = roleManager;
            this.trustedHostsManager = trustedHostsManager;
            // be sure to set the name before calling super.init()
            super.init();

            LDAPRealmConfig ldapRealmConfig = (LDAPRealmConfig) realmConfig;
            // init appends without clearing, so it expects the list to be empty; update gets that
            // by calling deinit first, and calling init twice would query each server twice.
            for (LDAPServerConfig serverConfig : ldapRealmConfig.getServers()) {
                LDAPServerState server = new LDAPServerState(this);
                server.init(serverConfig);
                servers.add(server);
            }
            // The flags are set inside the same locked block as the servers, so queries see the
            // new servers and the new flags together.
            this.requirePassword = ldapRealmConfig.isRequirePassword();
            this.requireTrustedHostMembership = ldapRealmConfig.isRequireTrustedHostMembership();
            this.allowSecureCommunicationClientAuthentication = ldapRealmConfig
                .isAllowSecureCommunicationClientAuthentication();
        }
        DEBUG_LOGGER.debug("initialized LDAP realm {}", getName()); //$NON-NLS-1$
    }

    /**
     * Re-initialize the realm based on the specified configuration
     * @param realmConfig the new configuration; must not be null
     */
    @Override
    public void update(RealmConfig realmConfig) {
        assert realmConfig != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmConfig");

        DEBUG_LOGGER.debug("updating LDAP realm {} with new configuration", getName()); //$NON-NLS-1$

        // Holding the lock across both calls means queries on other threads wait for the whole
        // reload and never see the empty list that exists between deinit and init. The lock is
        // reentrant, so the synchronized blocks inside deinit and init re-enter it.
        synchronized (this) {
            deinit(realmConfig);
            init(realmConfig, this.trustedHostsManager, this.roleManager);
        }

        DEBUG_LOGGER.debug("updated LDAP realm {} with new configuration", getName()); //$NON-NLS-1$
    }

    /**
     * De-initialize the realm, freeing any resources and working to stop any ongoing operations
     */
    @Override
    public void deinit(RealmConfig realmConfig) {
        assert realmConfig != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmConfig");
        DEBUG_LOGGER.debug("deinitializing LDAP realm {}", getName());

        synchronized (this) {
            // Each server is deinitialized before the list is cleared; until init refills the
            // list, authentication returns null and authorization finds nothing.
            for (LDAPServerState server : servers) {
                server.deinit();
            }
            servers.clear();
        }
        DEBUG_LOGGER.debug("deinitialized LDAP realm {}", getName()); //$NON-NLS-1$
    }

    @Override
    public AuthenticationFilter getFilter(SecureCommunicationServerConfig secureCommunicationConfig) {
        DEBUG_LOGGER.debug("creating authentication filter for LDAP realm {}", getName()); //$NON-NLS-1$
        BasicAndClientAuthenticationFilter filter = null;
        synchronized (this) {
            // A new filter is built on each call, taking the client-authentication flag as it is
            // at that moment; later flag changes do not affect filters already returned.
            filter = new BasicAndClientAuthenticationFilter(secureCommunicationConfig,
                allowSecureCommunicationClientAuthentication);
            filter.setName(getName());
        }
        return filter;
    }

    /**
     * Copy authorization check from AuthorizingRealm/AuthorizingAuthenticator modified to allow hasRole and
     * isPermitted (if caching is in use) to properly cache the result of the authorizationInfo for the principals for
     * performance.
     */
    @Override
    public boolean isPermitted(PrincipalCollection principals, Permission permission) {
        // getAuthorizationInfo is Shiro's lookup, which checks the authorization cache before
        // falling back to doGetAuthorizationInfo, so repeated checks for the same principals can
        // skip the LDAP query.
        return isPermitted(principals, permission, getAuthorizationInfo(principals));
    }

    @Override
    public boolean[] isPermitted(PrincipalCollection principals, List<Permission> permissions) {

        AuthorizationInfo info = getAuthorizationInfo(principals);

        boolean[] result;
        // A null or empty list gives a zero-length array; otherwise result[i] answers permissions'
        // i-th element, so for [p1, p2] where only p2 is granted the result is {false, true}.
        if (permissions != null && !permissions.isEmpty()) {
            int size = permissions.size();
            int i = 0;
            result = new boolean[size];
            for (Permission p : permissions) {
                result[i++] = isPermitted(principals, p, info);
            }
        } else {
            result = new boolean[0];
        }
        return result;
    }

    @Override
    public boolean isPermittedAll(PrincipalCollection principals, Collection<Permission> permissions) {

        AuthorizationInfo info = getAuthorizationInfo(principals);

        // A null or empty collection is vacuously allowed; otherwise the first denied permission
        // ends the loop, and that denial is audited inside isPermitted.
        if (permissions != null && !permissions.isEmpty()) {
            for (Permission p : permissions) {
                if (!isPermitted(principals, p, info)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void checkPermission(PrincipalCollection principals, Permission permission) throws AuthorizationException {

        AuthorizationInfo info = getAuthorizationInfo(principals);
        checkPermission(principals, permission, info);
    }

    @Override
    public void checkPermissions(PrincipalCollection principals, Collection<Permission> permissions)
        throws AuthorizationException {

        AuthorizationInfo info = getAuthorizationInfo(principals);

        // Throws UnauthorizedException on the first denied permission, so later permissions are
        // neither checked nor audited; a null or empty collection passes without any check.
        if (permissions != null && !permissions.isEmpty()) {
            for (Permission p : permissions) {
                checkPermission(principals, p, info);
            }
        }
    }

    private void checkPermission(PrincipalCollection principals, Permission permission, AuthorizationInfo info)
        throws AuthorizationException {

        if (!isPermitted(principals, permission, info)) {
            throw new UnauthorizedException(SecurityMessageBundle.REALM_PERMISSION_DENIED);
        }
    }

    private boolean isPermitted(PrincipalCollection principals, Permission permission, AuthorizationInfo info) {
        // info is null when no server returned authorization data, including when no servers are
        // configured; that counts as an audited denial.
        if (info == null) {
            AuditHelpers.auditAuthorizationFailure(getName(), principals, permission);
            return false;
        }
        boolean res = false;

        // have to use reflection to call the private superclass method
        Method m = null;
        // The search starts at the runtime class and climbs superclasses until one declares
        // isPermitted(Permission, AuthorizationInfo); this class's own three-argument private
        // method has a different signature, so the walk passes on to Shiro's AuthorizingRealm.
        Class<?> c = this.getClass();
        while (c != null) {
            try {
                m = c.getDeclaredMethod("isPermitted", Permission.class, AuthorizationInfo.class);
                m.setAccessible(true);
            } catch (NoSuchMethodException e) {
                c = c.getSuperclass();
                continue;
            }
            break;
        }
        // If no class in the hierarchy declares that method, the check fails closed with a denial.
        if (m == null) {
            DEBUG_LOGGER.debug("internal error: no isPermitted method found"); //$NON-NLS-1$
            return false;
        }
        try {
            res = (Boolean) m.invoke(this, permission, info);
        } catch (IllegalAccessException | InvocationTargetException e) {
            // Reflection failures are treated as a denial and are logged only at debug level,
            // without an audit record.
            DEBUG_LOGGER.debug("internal error: unexpected error from isPermitted: {}", e); //$NON-NLS-1$
            return false;
        }
        // Only denials are audited; a granted permission leaves no audit entry.
        if (!res)
            AuditHelpers.auditAuthorizationFailure(getName(), principals, permission);
        return res;
    }

    /**
     * Copy verified authorization check from AuthorizingRealm/AuthorizingAuthenticator
     */
    @Override
    public boolean hasRole(PrincipalCollection principals, String roleIdentifier) {

        // Uses the same cached lookup as isPermitted, so a role check and a permission check for
        // the same principals share one LDAP query when caching is enabled.
        return hasRole(principals, roleIdentifier, getAuthorizationInfo(principals));
    }

    @Override
    public boolean[] hasRoles(PrincipalCollection principals, List<String> roleIdentifiers) {

        AuthorizationInfo info = getAuthorizationInfo(principals);

        boolean[] result;
        // Same rule as isPermitted: a null or empty list gives a zero-length array, and otherwise
        // results follow the input order.
        if (roleIdentifiers != null && !roleIdentifiers.isEmpty()) {
            int size = roleIdentifiers.size();
            int i = 0;
            result = new boolean[size];
            for (String roleName : roleIdentifiers) {
                result[i++] = hasRole(principals, roleName, info);
            }
        } else {
            result = new boolean[0];
        }
        return result;
    }

    @Override
    public boolean hasAllRoles(PrincipalCollection principals, Collection<String> roleIdentifiers) {

        AuthorizationInfo info = getAuthorizationInfo(principals);

        // A null or empty collection returns true, and the first missing role stops the loop.
        if (roleIdentifiers != null && !roleIdentifiers.isEmpty()) {
            for (String roleName : roleIdentifiers) {
                if (!hasRole(principals, roleName, info)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void checkRole(PrincipalCollection principals, String role) throws AuthorizationException {

        AuthorizationInfo info = getAuthorizationInfo(principals);
        checkRole(principals, role, info);
    }

    @Override
    public void checkRoles(PrincipalCollection principals, Collection<String> roles) throws AuthorizationException {

        AuthorizationInfo info = getAuthorizationInfo(principals);
        // Checks roles in iteration order and throws on the first missing one; null or empty roles
        // pass.
        if (roles != null && !roles.isEmpty()) {
            for (String roleName : roles) {
                checkRole(principals, roleName, info);
            }
        }
    }

    private void checkRole(PrincipalCollection principals, String role, AuthorizationInfo info) {

        if (!hasRole(principals, role, info)) {
            // Uses the same denial message as the permission checks, so callers cannot tell from
            // the message whether a role or a permission was missing.
            throw new UnauthorizedException(SecurityMessageBundle.REALM_PERMISSION_DENIED);
        }
    }

    private boolean hasRole(PrincipalCollection principals, String roleIdentifier, AuthorizationInfo info) {
        // principals is not consulted; Shiro's hasRole(String, AuthorizationInfo) returns false
        // for null info or a missing role, and unlike permission checks, a missing role is not
        // audited.
        return hasRole(roleIdentifier, info);
    }

    /**
     * Perform an authentication search in LDAP using the specified token.  If successful, valid authentication info
     * is returned; if not null or an AuthenticationException is returned indicating that no valid authentication
     * info could be returned.  The last exception thrown (if any) will be rethrown as the failure is being
     * reported.
     */
    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        assert token != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "token");

        // Servers are tried in order and an exception from one does not stop the loop; for
        // example, if A throws and B returns info, B's info is returned, but if A throws and B
        // returns null, A's exception is rethrown. The lock is held during the network queries, so
        // logins run one at a time and update waits for them.
        AuthenticationException authEx = null;
        synchronized (this) {
            for (LDAPServerState server : servers) {
                try {
                    AuthenticationInfo ai = server.queryForAuthenticationInfo(token);
                    if (ai != null)
                        return ai;
                } catch (AuthenticationException e) {
                    authEx = e;
                }
            }
        }
        // Only the last exception survives, so an earlier server's failure is lost when a later
        // server also throws.
        if (authEx != null)
            throw authEx;
        return null;
    }

    /**
     * Perform an authorization search in LDAP for the specified principals on each server in turn.  If successful,
     * valid authorization info is returned; if not the next server is tried.  Result is cached by Shiro if caching is
     * enabled.
     */
    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        assert principals != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "principals");
        synchronized (this) {
            // Exceptions are not caught here, so a runtime exception from one server stops the
            // search instead of moving on to the next server.
            for (LDAPServerState server : servers) {
                AuthorizationInfo ai = server.queryForAuthorizationInfo(principals);
                if (ai != null) {
                    return ai;
                }
            }
        }
        return null;
    }



}
