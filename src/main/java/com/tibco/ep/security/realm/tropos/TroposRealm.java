/*
 * Authenticates callers by signed JSON Web Tokens and authorizes them from the roles those tokens
 * carry. Requests this realm cannot decide go to a configured fallback realm. init builds a jose4j
 * JwtConsumer from a TroposRealmConfig, fetching keys over HTTP(S) or loading the key set once
 * from any other URL. validateJWT verifies a token, takes the principal from the configured
 * identity claim, and records the token's "rolX" roles in cachedRoles. doGetAuthenticationInfo and
 * doGetAuthorizationInfo read that map, so the role and permission checks overridden here use
 * those roles when an entry exists and delegate to the fallback realm when it does not. The
 * consumer, the config fields and cachedRoles are read and written under this realm's monitor.
 */
package com.tibco.ep.security.realm.tropos;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.comm.SecureCommunicationServerConfig;
import com.tibco.ep.security.realm.AuditHelpers;
import com.tibco.ep.security.realm.ConfigManagedRealm;
import com.tibco.ep.security.realm.FallbackUsingRealm;
import com.tibco.ep.security.realm.PreauthenticatedToken;
import com.tibco.ep.security.realm.RealmConfig;
import com.tibco.ep.security.realm.RoleManager;
import com.tibco.ep.security.realm.ShiroRealmRegistry;
import com.tibco.ep.security.trustedhosts.TrustedHostsManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.security.Key;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.authz.permission.RolePermissionResolver;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.web.filter.authc.AuthenticationFilter;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.jwt.consumer.JwtContext;
import org.jose4j.jwt.consumer.Validator;
import org.jose4j.jwx.JsonWebStructure;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.jose4j.keys.resolvers.JwksVerificationKeyResolver;
import org.jose4j.keys.resolvers.VerificationKeyResolver;
import org.jose4j.lang.JoseException;
import org.jose4j.lang.UnresolvableKeyException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends the fallback-using realm with a JWT path, and is built and rebuilt from config through
 * ConfigManagedRealm's init, update and deinit.
 */
public class TroposRealm extends FallbackUsingRealm implements ConfigManagedRealm
{
    /** Friendly name of TroposRealm */
    public static final String REALM_DESC = TroposMessageBundle.TROPOS_REALM_DESC;

    /**
     * Blacklisted JWS algorithm name, so unsigned tokens are rejected by the consumer.
     */
    private static final String ALG_NONE = "none";
    /**
     * JWS header parameter that the custom validator in init requires on every token.
     */
    private static final String CLAIM_KID = "kid";
    /**
     * Expected "iss" claim value; a token from any other issuer fails processToClaims.
     */
    private static final String JWT_ISSUER = "TCC_IdM";
    /**
     * Claim read as a list of strings to supply the caller's roles.
     */
    private static final String TSC_ROLE_CLAIM = "rolX";

    private static Logger DEBUG_LOGGER = LoggerFactory.getLogger(TroposRealm.class);

    /**
     * Config-derived fields, all reassigned by each init and exposed through the accessors at the
     * end of the class.
     */
    private String jwtVerificationJWKSURL;
    private int jwtVerificationJWKSCacheTimeoutSeconds;
    private String jwtAudience;
    private String identityAttributeName;
    private JwtConsumer jwtVerificationConsumer;
    /**
     * Maps principal name to the roles from its most recent valid token; written only by
     * validateJWT and read by both doGet methods, always under this realm's monitor. init does not
     * clear it, so entries survive update.
     */
    private final Map<String,SimpleAuthorizationInfo> cachedRoles = new HashMap<>();

    @Override
    public void init(RealmConfig realmConfig, TrustedHostsManager trustedHostsManager, RoleManager roleManager)
    {
        // These assertions run only with assertions enabled; roleManager is not checked here and
        // is first used when a role is resolved to permissions.
        assert realmConfig != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE,"realmConfig");
        assert trustedHostsManager != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE,"trustedHostsManager");
        assert realmConfig instanceof TroposRealmConfig:
                MessageFormat.format(SecurityMessageBundle.REALM_WRONG_CONFIG_TYPE, TroposRealmConfig.class.getName(),
                        realmConfig.getClass().getName());

        // Without assertions enabled, a config of another type fails here with ClassCastException.
        TroposRealmConfig troposRealmConfig = (TroposRealmConfig)realmConfig;

        DEBUG_LOGGER.debug("initializing Tropos realm {}", realmConfig.getName());

        // Rebuilding inside the monitor keeps validateJWT and the authorization methods from
        // seeing a half-built consumer or a mix of old and new settings.
        synchronized (this)
        {
            // Update FallbackUsingRealm properties
            setName(realmConfig.getName());
            setTrustedHostsManager(trustedHostsManager);
            setRequireTrustedHostMembership(troposRealmConfig.isRequireTrustedHostMembership());
            setFallbackAuthenticationRealm(troposRealmConfig.getFallbackAuthenticationRealm());

            // build JwtConsumer
            identityAttributeName = troposRealmConfig.getIdentityAttributeName();
            jwtAudience = troposRealmConfig.getJWTAudience();
            jwtVerificationJWKSURL = troposRealmConfig.getJWTVerificationJWKSURL();
            jwtVerificationJWKSCacheTimeoutSeconds = troposRealmConfig.getJWTVerificationJWKSCacheTimeoutSeconds();
            VerificationKeyResolver jwksResolver;
            // A case-sensitive prefix test: "http" and "https" URLs use jose4j's HttpsJwks with
            // caching, and any other scheme, for example file:, uses
            // ExternalVerificationKeyResolver, which loads the key set once and never refreshes
            // it.
            if (!jwtVerificationJWKSURL.startsWith("http")) {
                DEBUG_LOGGER.trace("using internal JWKS resolver for non HTTP/S JWKS URL {}", jwtVerificationJWKSURL);
                jwksResolver = new ExternalVerificationKeyResolver(jwtVerificationJWKSURL);
            } else {
                HttpsJwks jwks = new HttpsJwks(jwtVerificationJWKSURL);
                DEBUG_LOGGER.trace("using Jose4J JWKS resolver for HTTP/S JWKS URL {}, cache timeout {} seconds",
                        jwtVerificationJWKSURL, jwtVerificationJWKSCacheTimeoutSeconds);
                // The configured timeout becomes the default cache duration for the fetched key
                // set, in seconds.
                jwks.setDefaultCacheDuration(jwtVerificationJWKSCacheTimeoutSeconds);
                jwksResolver = new HttpsJwksVerificationKeyResolver(jwks);
            }

            JwtConsumerBuilder builder = new JwtConsumerBuilder()
                .registerValidator(new Validator(){ @Override public String validate(JwtContext ctx){
                    if ((ctx.getJoseObjects().size() > 0) && (((JsonWebSignature)ctx.getJoseObjects().get(0)).getHeader(CLAIM_KID) == null)) {
                        return MessageFormat.format(TroposMessageBundle.TROPOS_REALM_JWT_MISSING_CLAIM, CLAIM_KID);
                    }
                    if (!ctx.getJwtClaims().hasClaim(identityAttributeName)) {
                        return MessageFormat.format(TroposMessageBundle.TROPOS_REALM_JWT_MISSING_CLAIM, identityAttributeName);
                    }
                    return null;
                }})
                .setJwsAlgorithmConstraints(AlgorithmConstraints.ConstraintType.BLACKLIST, ALG_NONE)
                .setSkipVerificationKeyResolutionOnNone()
                .setRequireExpirationTime()
                .setRequireSubject()
                .setExpectedIssuer(JWT_ISSUER)
                .setVerificationKeyResolver(jwksResolver);

            // When an audience is configured, the token's "aud" must include it. Otherwise the
            // default audience check is skipped, so tokens with any or no "aud" are accepted.
            if (troposRealmConfig.getJWTAudience() != null)
                builder.setExpectedAudience(jwtAudience);
            else
                builder.setSkipDefaultAudienceValidation();

            jwtVerificationConsumer = builder.build();

            // Role names map to permissions through the RoleManager; a role it does not know
            // (null) yields an empty list and so grants no permissions.
            setRolePermissionResolver(new RolePermissionResolver() {
                @Override
                public Collection<Permission> resolvePermissionsInRole(String name) {
                    Set<Permission> perms = roleManager.getPermissionsForRole(name);
                    return perms == null ? Collections.emptyList() : perms;
                }
            });

            // The superclass init runs last, after the name, trusted hosts, fallback realm and
            // role resolver are set.
            super.init();
        }

        DEBUG_LOGGER.debug("initialized Tropos realm {}", getName());
    }

    @Override
    public void update(RealmConfig realmConfig)
    {
        assert realmConfig != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE,"realmConfig");
        DEBUG_LOGGER.debug("updating Tropos realm {}", getName());

        // The monitor is reentrant, so init's own synchronized block inside this one does not
        // deadlock. The trusted hosts manager is kept, while the role manager is taken again from
        // the registry singleton.
        synchronized (this)
        {
            deinit(realmConfig);
            init(realmConfig, getTrustedHostsManager(), ShiroRealmRegistry.getInstance().getRoleManager());
        }

        DEBUG_LOGGER.debug("updated Tropos realm {}", getName());
    }

    /**
     * Releases nothing and leaves cachedRoles intact, so update amounts to a fresh init over the
     * existing role map.
     */
    @Override
    public void deinit(RealmConfig realmConfig)
    {
        assert realmConfig != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE,"realmConfig");
    }

    @Override
    public AuthenticationFilter getFilter(SecureCommunicationServerConfig secureCommunicationConfig)
    {
        // The check runs only with assertions enabled; otherwise a fallback realm that is not a
        // ConfigManagedRealm fails the cast below with ClassCastException.
        assert getFallbackAuthenticationRealm() instanceof ConfigManagedRealm :
            String.format("FallbackAuthenticationRealm %s is not a instance of %s",
                    getFallbackAuthenticationRealm().getName(), ConfigManagedRealm.class.getName());

        synchronized (this)
        {
            // The returned filter wraps the fallback realm's own filter, which is created with a
            // null communication config.
            return new TroposAuthenticationFilter(this, ((ConfigManagedRealm)getFallbackAuthenticationRealm())
                    .getFilter(null));
        }
    }

    /**
     * Validate a JWT.
     *
     * @param jwtString - the JWT to validate.
     * @return - Shiro principal representing the caller.
     * @throws SecurityRuntimeException - if any aspect of the JWT validation fails.
     */
    String validateJWT(String jwtString) throws SecurityRuntimeException
    {
        // Validation and the role-map update happen under one lock, so concurrent tokens for the
        // same principal replace each other's roles whole rather than interleaving.
        synchronized (this)
        {
            // test JWT with our consumer, transforming any exceptions to SecurityRuntimeException
            JwtClaims jwtClaims;
            try {
                // Checks signature, algorithm, expiry, issuer, subject, audience and the custom
                // validator in one pass; any failure is rethrown as SecurityRuntimeException with
                // the jose4j exception as cause.
                jwtClaims = jwtVerificationConsumer.processToClaims(jwtString);
            } catch (InvalidJwtException e) {
                throw new SecurityRuntimeException(TroposMessageBundle.TROPOS_REALM_JWT_INVALID, e);
            }

            String shiroPrincipal = jwtClaims.getClaimValueAsString(identityAttributeName);
            assert (shiroPrincipal != null) : MessageFormat.format(TroposMessageBundle.TROPOS_REALM_JWT_MISSING_CLAIM,
                    identityAttributeName);

            // find roles in the JWT
            List<String> tscRoles = null;
            try {
                // Returns null when the claim is absent and throws MalformedClaimException when it
                // is not a list of strings; in both cases tscRoles stays null and the token counts
                // as carrying no roles.
                tscRoles = jwtClaims.getStringListClaimValue(TSC_ROLE_CLAIM);
            } catch (MalformedClaimException e) {
                DEBUG_LOGGER.debug("found TSC roles in JWT \"{}\" claim, but type is not String[], ignoring claim",
                        TSC_ROLE_CLAIM);
            }

            // A token with no roles removes any earlier entry for this principal.
            if ((tscRoles != null) && (tscRoles.size() > 0)) {
                // Roles are replaced, not merged: after a token with ["a","b"] and then one with
                // ["b"], the entry holds only {b}. Entries are stored only after at least one
                // addRole, so getRoles is non-null when clearing.
                SimpleAuthorizationInfo si = cachedRoles.get(shiroPrincipal);
                if (si == null) {
                    si = new SimpleAuthorizationInfo();
                    cachedRoles.put(shiroPrincipal, si);
                } else {
                    si.getRoles().clear();
                }
                for (String tscRole : tscRoles) {
                    DEBUG_LOGGER.trace("adding TSC role \"{}\" to Shiro principal \"{}\"", tscRole, shiroPrincipal);
                    si.addRole(tscRole);
                }
            } else {
                DEBUG_LOGGER.trace("incoming JWT does not contain any TSC roles in \"{}\" claim", TSC_ROLE_CLAIM);
                // After removal, authorization for this principal goes to the fallback realm, and
                // a PreauthenticatedToken for it no longer skips the fallback realm in
                // doGetAuthenticationInfo.
                cachedRoles.remove(shiroPrincipal);
            }

            return shiroPrincipal;
        }
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException
    {
        synchronized (this)
        {
            // Tokens this realm does not support are refused outright rather than passed to the
            // fallback realm.
            if (!supports(token)) {
                DEBUG_LOGGER.debug("authentication info fetch failure, unsupported authentication token type {}",
                        token.getClass().getName());

                throw new AuthenticationException(SecurityMessageBundle.REALM_INVALID_CREDENTIALS);
            }

            UsernamePasswordToken upToken = (UsernamePasswordToken) token;
            // Both conditions are needed: the user must have roles recorded by validateJWT, and
            // the token must be a PreauthenticatedToken. A plain username/password token for the
            // same user still goes to the fallback realm.
            if (cachedRoles.containsKey(upToken.getUsername()) && (token instanceof PreauthenticatedToken)) {
                // if the instance of cachedRoles contains an entry for the incoming AuthenticationToken and it is
                // of type PreauthenticatedToken, indicating the request has a valid JWT allow it without referring
                // to the fallback realm.  Be certain to check for trust.
                TrustedHostsManager.TrustStatus trustStatus = getTrustedHostsManager().checkTrustStatus(
                        isRequireTrustedHostMembership(), false, true, upToken, getName());

                // Only a REJECTED status fails; any other trust status lets the preauthenticated
                // caller through.
                if (trustStatus == TrustedHostsManager.TrustStatus.REJECTED)
                    throw new AuthenticationException(SecurityMessageBundle.REALM_INVALID_CREDENTIALS);

                // Built with null credentials and this realm's name, because the caller was
                // already proven by the JWT.
                return new SimpleAuthenticationInfo(upToken.getUsername(), null, getName());
            } else {
                return super.doGetAuthenticationInfo(token);
            }
        }
    }

    /**
     * The string is turned into a Permission by this realm's permission resolver, then handled by
     * the Permission overload.
     */
    @Override
    public boolean isPermitted(PrincipalCollection principals, String permission)
    {
        return isPermitted(principals, permissionStringToPermission(permission));
    }

    @Override
    public boolean isPermitted(PrincipalCollection principals, Permission permission)
    {
        // A null info means doGetAuthorizationInfo found no cached roles for the principal, so the
        // whole decision goes to the fallback realm.
        AuthorizationInfo info = getAuthorizationInfo(principals);
        if (info == null)
            return getFallbackAuthenticationRealm().isPermitted(principals, permission);
        else
            return isPermitted(principals, permission, info);
    }

    @Override
    public boolean[] isPermitted(PrincipalCollection principals, String... permissions)
    {
        return isPermitted(principals, permissionStringArrayToPermissionList(permissions));
    }

    @Override
    public boolean[] isPermitted(PrincipalCollection principals, List<Permission> permissions)
    {
        // The fallback decision is made for the whole list at once, before the null and empty
        // cases are considered.
        AuthorizationInfo info = getAuthorizationInfo(principals);
        if (info == null)
            return getFallbackAuthenticationRealm().isPermitted(principals, permissions);

        boolean[] result;
        // Results match the input order; for example [p1, p2] with only p2 granted gives {false,
        // true}. A null or empty list yields an empty array.
        if (permissions != null && !permissions.isEmpty()) {
            int size = permissions.size();
            int i = 0;
            result = new boolean[size];

            for (Permission p : permissions)
                result[i++] = isPermitted(principals, p, info);
        } else {
            result = new boolean[0];
        }

        return result;
    }


    @Override
    public boolean isPermittedAll(PrincipalCollection principals, String... permissions)
    {
        return isPermittedAll(principals, permissionStringArrayToPermissionList(permissions));
    }

    @Override
    public boolean isPermittedAll(PrincipalCollection principals, Collection<Permission> permissions)
    {
        AuthorizationInfo info = getAuthorizationInfo(principals);
        if (info == null)
            return getFallbackAuthenticationRealm().isPermittedAll(principals, permissions);

        // A null or empty collection passes vacuously and returns true.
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
    public void checkPermission(PrincipalCollection principals, String permission) throws AuthorizationException
    {
        checkPermission(principals, permissionStringToPermission(permission));
    }

    @Override
    public void checkPermission(PrincipalCollection principals, Permission permission) throws AuthorizationException
    {
        AuthorizationInfo info = getAuthorizationInfo(principals);
        // Fallback realm failures surface as its own AuthorizationException.
        if (info == null)
            getFallbackAuthenticationRealm().checkPermission(principals, permission);
        else
            checkPermission(principals, permission, info);
    }

    @Override
    public void checkPermissions(PrincipalCollection principals, String... permissions) throws AuthorizationException
    {
        checkPermissions(principals, permissionStringArrayToPermissionList(permissions));
    }

    @Override
    public void checkPermissions(PrincipalCollection principals, Collection<Permission> permissions)
            throws AuthorizationException
    {
        AuthorizationInfo info = getAuthorizationInfo(principals);
        if (info == null)
            getFallbackAuthenticationRealm().checkPermissions(principals, permissions);
        else if (permissions != null && !permissions.isEmpty()) {
            for (Permission p : permissions)
                checkPermission(principals, p, info);
        }
    }

    /**
     * Turns a denial from the private isPermitted into UnauthorizedException; that isPermitted has
     * already audited the failure.
     */
    private void checkPermission(PrincipalCollection principals, Permission permission, AuthorizationInfo info)
            throws AuthorizationException
    {
        if (!isPermitted(principals, permission, info))
            throw new UnauthorizedException(SecurityMessageBundle.REALM_PERMISSION_DENIED);
    }

    private Permission permissionStringToPermission(String perm)
    {
        return getPermissionResolver().resolvePermission(perm);
    }

    /**
     * A null or empty array becomes an empty immutable list, which the callers above treat as
     * nothing to check.
     */
    private List<Permission> permissionStringArrayToPermissionList(String[] perms)
    {
        if (perms != null && perms.length > 0) {
            List<Permission> permList = new ArrayList<>(perms.length);
            for (String perm : perms) {
                permList.add(permissionStringToPermission(perm));
            }
            return permList;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Shared decision step for every permission check above, auditing each denial.
     */
    private boolean isPermitted(PrincipalCollection principals, Permission permission, AuthorizationInfo info)
    {
        // Defensive: public callers never pass null here, but a null info still counts as a denial
        // and is audited.
        if (info == null) {
            AuditHelpers.auditAuthorizationFailure(getName(), principals, permission);
            return false;
        }

        // locate the superclass isPermitted(Permission, AuthorizationInfo) and invoke it reflectively
        boolean res = false;
        // Walks up from the runtime class to the first class that declares isPermitted(Permission,
        // AuthorizationInfo), makes it accessible and calls it; the lookup is repeated on every
        // call. This class's own three-argument method has a different signature, so the search
        // does not stop here.
        Method m = null;
        Class<?> c = getClass();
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
        if (m != null) {
            try {
                res = (Boolean) m.invoke(this, permission, info);
            } catch (IllegalAccessException | InvocationTargetException e) {
                DEBUG_LOGGER.debug("internal error: unexpected error from isPermitted: {}", e);
                return false;
            }
        } else {
            DEBUG_LOGGER.debug("internal error: no isPermitted method found");
            return false;
        }

        // Only denials are audited; granted checks leave no audit record.
        if (!res) {
            AuditHelpers.auditAuthorizationFailure(getName(), principals, permission);
        }

        return res;
    }

    @Override
    public boolean hasRole(PrincipalCollection principals, String roleIdentifier)
    {
        // Same split as the permission checks: cached JWT roles decide when present, and the
        // fallback realm decides when not.
        AuthorizationInfo info = getAuthorizationInfo(principals);
        if (info == null)
            return getFallbackAuthenticationRealm().hasRole(principals, roleIdentifier);
        else
            return hasRole(principals, roleIdentifier, info);
    }

    @Override
    public boolean[] hasRoles(PrincipalCollection principals, List<String> roleIdentifiers)
    {
        AuthorizationInfo info = getAuthorizationInfo(principals);
        if (info == null)
            return getFallbackAuthenticationRealm().hasRoles(principals, roleIdentifiers);

        boolean[] result;
        // One result per role in input order; null or empty input gives an empty array.
        if (roleIdentifiers != null && !roleIdentifiers.isEmpty()) {
            int size = roleIdentifiers.size();
            int i = 0;
            result = new boolean[size];

            for (String roleName : roleIdentifiers)
                result[i++] = hasRole(principals, roleName, info);
        } else {
            result = new boolean[0];
        }

        return result;
    }

    @Override
    public boolean hasAllRoles(PrincipalCollection principals, Collection<String> roleIdentifiers)
    {
        AuthorizationInfo info = getAuthorizationInfo(principals);
        if (info == null)
            return getFallbackAuthenticationRealm().hasAllRoles(principals, roleIdentifiers);

        // A null or empty collection returns true.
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
    public void checkRole(PrincipalCollection principals, String role) throws AuthorizationException
    {
        AuthorizationInfo info = getAuthorizationInfo(principals);
        // On the JWT path, the info is fetched a second time for the check.
        if (info == null)
            getFallbackAuthenticationRealm().checkRole(principals, role);
        else
            checkRole(principals, role, getAuthorizationInfo(principals));
    }

    @Override
    public void checkRoles(PrincipalCollection principals, Collection<String> roles) throws AuthorizationException
    {
        AuthorizationInfo info = getAuthorizationInfo(principals);
        if (info == null)
            getFallbackAuthenticationRealm().checkRoles(principals, roles);
        else if (roles != null && !roles.isEmpty()) {
            for (String roleName : roles) {
                checkRole(principals, roleName, info);
            }
        }
    }

    private void checkRole(PrincipalCollection principals, String role, AuthorizationInfo info)
    {
        if (!hasRole(principals, role, info))
            throw new UnauthorizedException(SecurityMessageBundle.REALM_PERMISSION_DENIED);
    }

    /**
     * The principals are not used; the decision rests only on the role set in info, through the
     * inherited two-argument hasRole.
     */
    private boolean hasRole(PrincipalCollection principals, String roleIdentifier, AuthorizationInfo info)
    {
        return hasRole(roleIdentifier, info);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals)
    {
        // The raw Collection comes from the Shiro API, hence the unchecked suppression. The
        // principal is this realm's first principal when there is one, else the primary principal,
        // and it is cast to String.
        Collection realmPrincipals = principals.fromRealm(getName());
        String principal = (String) (realmPrincipals.isEmpty()
                ? principals.getPrimaryPrincipal()
                : realmPrincipals.iterator().next());
        AuthorizationInfo info;

        synchronized (this)
        {
            // Returns the same SimpleAuthorizationInfo object that validateJWT clears and refills,
            // so a later token changes roles already handed out. A null result is the signal the
            // public methods use to delegate to the fallback realm.
            if ((info = cachedRoles.get(principal)) == null)
                DEBUG_LOGGER.trace("No TSC roles found for principal \"{}\", delegating authorization to fallback realm", principal);
        }

        return info;
    }

    /**
     * Package-private accessors for the values set by the last init.
     */
    int getJWTVerificationJWKSCacheTimeoutSeconds()
    {
        return jwtVerificationJWKSCacheTimeoutSeconds;
    }

    String getJWTVerificationJWKSURL()
    {
        return jwtVerificationJWKSURL;
    }

    public String getJWTAudience()
    {
        return jwtAudience;
    }

    String getIdentityAttributeName()
    {
        return identityAttributeName;
    }

    /**
     * Returns the live map rather than a copy; elsewhere it is touched only while holding this
     * realm's monitor.
     */
    Map<String,SimpleAuthorizationInfo> getCachedRoles()
    {
        return cachedRoles;
    }

    /**
     * Key resolver for non-HTTP JWKS URLs; it loads the whole key set once, on first use, and then
     * reuses it.
     */
    private class ExternalVerificationKeyResolver implements VerificationKeyResolver
    {
        private final String jwksURL;
        /**
         * Stays null until a load succeeds, so a failed load is retried on the next token. It is
         * only reached through processToClaims inside validateJWT's lock.
         */
        private JwksVerificationKeyResolver resolver;

        private ExternalVerificationKeyResolver(String jwksURL)
        {
            this.jwksURL = jwksURL;
        }

        @Override
        public Key resolveKey(JsonWebSignature jws, List<JsonWebStructure> nestingContext) throws UnresolvableKeyException
        {
            if (resolver == null) {
                // load the JWKS once on first use
                URI uri = URI.create(jwksURL);
                try (InputStream is = uri.toURL().openStream();
                     InputStreamReader r = new InputStreamReader(is)) {
                    StringWriter sw = new StringWriter();
                    char[] buf = new char[4096];
                    int n;
                    // Reads in 4096-char chunks until read returns -1 at end of stream.
                    while ((n = r.read(buf, 0, buf.length)) > 0)
                        sw.write(buf, 0, n);

                    // Parses the JSON key set; a parse failure raises JoseException and becomes
                    // UnresolvableKeyException.
                    resolver = new JwksVerificationKeyResolver(new JsonWebKeySet(sw.toString()).getJsonWebKeys());
                } catch (IOException | JoseException e) {
                    throw new UnresolvableKeyException(MessageFormat.format(TroposMessageBundle.TROPOS_REALM_JWKS_INVALID, jwksURL), e);
                }
            }

            // jose4j picks the key from the loaded set that matches the token's header, such as
            // its "kid".
            return resolver.resolveKey(jws, nestingContext);
        }
    }
}
