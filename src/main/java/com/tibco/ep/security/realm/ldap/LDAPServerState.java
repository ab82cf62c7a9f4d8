/*
 * Holds the connection settings for one LDAP server and answers authentication and authorization
 * queries for the realm that owns it. init must run first: it copies the server configuration into
 * fields, builds the "ldap" or "ldaps" URL, configures the context factory and makes one test bind
 * with the system account. Authentication checks the trusted hosts status first, then verifies the
 * password by local compare, remote compare or bind. Authorization finds the principal's DN,
 * collects role names from role searches and adds each role's permissions from the realm's role
 * manager. Every query opens a system context and closes it in a finally block.
 */
package com.tibco.ep.security.realm.ldap;

import com.tibco.ep.dtm.logging.LoggingCategories;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.comm.SecureCommunicationClientConfig;
import com.tibco.ep.security.crypto.MasterSecretManager;
import com.tibco.ep.security.realm.AuditHelpers;
import com.tibco.ep.security.trustedhosts.TrustedHostsManager;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.ldap.LdapUtils;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JNDI library based LDAP server interface implementation.
 *
 */
public class LDAPServerState {

	/**
	 * Debug and trace output for this class; configuration warnings go to the security logging
	 * category instead.
	 */
	private static Logger DEBUG_LOGGER = LoggerFactory.getLogger(LDAPServerState.class);
			
	/**
	 * Supplies the realm name, token support check, trusted hosts manager, trust flags and role
	 * manager used by the queries.
	 */
	private final LDAPRealm owningRealm;
	private String url;
	private String systemPrincipal;
	private String systemPassword;
	private String[] principalSearchRoots;
	private String principalSearchFilter;
	private String[] roleSearchRoots;
	private String roleSearchFilter;
	private String principalPasswordAttribute;
	private LDAPServerConfig.PrincipalAuthenticationAlgorithm principalAuthenticationAlgorithm;
	private String roleNameAttribute;
	/**
	 * Created in init and left null until then, so every query method depends on init having run.
	 */
	private LDAPContextFactory ldapContextFactory;
	
	/**
	 * The null check is an assertion and runs only when assertions are enabled.
	 */
	LDAPServerState(LDAPRealm owningRealm) {
		assert owningRealm != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "owningRealm");
		this.owningRealm = owningRealm;
	}

	/**
	 * Replaces all settings on each call. A failed test bind is only logged as a warning, so init
	 * still completes and later queries report their own failures.
	 */
	void init(LDAPServerConfig serverConfig) {
		assert serverConfig != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "serverConfig");
		SecureCommunicationClientConfig secureCommConfig = serverConfig.getSecureCommunicationConfig();
		url = String.format("%s://%s:%d", (secureCommConfig == null ? "ldap" : "ldaps"), 
				serverConfig.getHost(), serverConfig.getPortNumber());
		DEBUG_LOGGER.debug("initializing runtime state for LDAP server at {}", url);
		systemPrincipal = serverConfig.getSystemPrincipal();
		systemPassword = serverConfig.getSystemPassword();
		principalPasswordAttribute = serverConfig.getPrincipalPasswordAttribute();
		principalSearchRoots = serverConfig.getPrincipalSearchRoots();
		principalSearchFilter = serverConfig.getPrincipalSearchFilter();
		roleSearchRoots = serverConfig.getRoleSearchRoots();
		roleSearchFilter = serverConfig.getRoleSearchFilter();
		principalAuthenticationAlgorithm = serverConfig.getPrincipalAuthenticationAlgorithm();
		roleNameAttribute = serverConfig.getRoleNameAttribute();
		DEBUG_LOGGER.trace("system principal: {}", systemPrincipal);
		DEBUG_LOGGER.trace("principal search roots: {}", Arrays.toString(principalSearchRoots));
		DEBUG_LOGGER.trace("principal search filter: {}", principalSearchFilter);
		DEBUG_LOGGER.trace("role search roots: {}", Arrays.toString(roleSearchRoots));
		DEBUG_LOGGER.trace("role search filter: {}", roleSearchFilter);
		DEBUG_LOGGER.trace("principal password attribute: {}", principalPasswordAttribute);
		DEBUG_LOGGER.trace("role name attribute: {}", roleNameAttribute);
		if (secureCommConfig != null) {
			DEBUG_LOGGER.trace("trust store: {}", secureCommConfig.getTrustStore());
			DEBUG_LOGGER.trace("trust store type: {}", secureCommConfig.getTrustStoreType());
			DEBUG_LOGGER.trace("key store: {}", secureCommConfig.getKeyStore());
			DEBUG_LOGGER.trace("key store type: {}", secureCommConfig.getKeyStoreType());	
			DEBUG_LOGGER.trace("require client authentication: {}", secureCommConfig.isRequireClientAuthentication());	
		} else {
			DEBUG_LOGGER.trace("server does not use secure communication");			
		}
		// A new factory is built for each init, so contexts opened later use the settings copied
		// above.
		ldapContextFactory = new LDAPContextFactory();
		ldapContextFactory.setUrl(url);
		ldapContextFactory.setSystemUsername(systemPrincipal);
		ldapContextFactory.setSystemPassword(systemPassword);
		ldapContextFactory.setSecureCommunicationConfig(secureCommConfig);
		LdapContext ctx = null;
		try {
			DEBUG_LOGGER.trace("getting system LDAP context to test system principal and password");
			// The context only proves that the system principal and password are accepted; the
			// finally block closes it again.
			ctx = ldapContextFactory.getSystemLdapContext();
		} catch (NamingException e) {
			Exception logEx = new SecurityRuntimeException(MessageFormat.format(LDAPMessageBundle.LDAP_REALM_SYSTEM_CONTEXT_ERROR, url, systemPrincipal), e);
			LoggingHelpers.warn(LoggerFactory.getLogger(LoggingCategories.DTM.Security.toString()), logEx);
		} finally {
			LdapUtils.closeContext(ctx);
		}
	}
	
	void deinit() {
		// nothing to do
	}
	
	/**
	 * Returns the URL built by init, or null if init has not run.
	 */
	public String getURL() {
		return url;
	}

	/**
	 * Returns null for unsupported tokens, empty principals, unknown statuses or algorithms and
	 * LDAP errors. Throws when the trusted hosts check rejects the token or when a password check
	 * fails.
	 */
	AuthenticationInfo queryForAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
		assert token != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "token");
		// An unsupported token gives null rather than an exception.
		if (!owningRealm.supports(token)) {
			DEBUG_LOGGER.debug("authentication info query failure, unsupported authentication token type {}", token.getClass().getName());
			return null;
		}
		// The cast assumes that any token the realm supports is a UsernamePasswordToken.
		UsernamePasswordToken upToken = (UsernamePasswordToken)token;
		String principal = upToken.getUsername();
		// The char array is turned into a String because every password check below compares or
		// sends String values.
		String password = (upToken.getPassword() == null ? null : String.valueOf(upToken.getPassword()));
		DEBUG_LOGGER.trace("querying authentication information for \"{}\" on LDAP server {}", principal, url);
		if ((principal == null) || principal.isEmpty()) {
			DEBUG_LOGGER.debug("empty principal, authentication failed");
			return null;
		}
		// check with trusted host manager whether password is required or should compare with LDAP
		TrustedHostsManager.TrustStatus status = owningRealm.getTrustedHostsManager().checkTrustStatus(
				owningRealm.isRequireTrustedHostMembership(),
				owningRealm.isRequirePassword(),
				owningRealm.isAllowSecureCommunicationClientAuthentication(),
				upToken, owningRealm.getName());
    	// REJECTED fails at once, TRUSTED checks only that the principal exists, and
    	// CHECK_PASSWORD runs the configured password algorithm.
    	switch (status) {
		case REJECTED:
			DEBUG_LOGGER.debug("trusted host manager rejects \"{}\" authentication token", principal);
			// This rejection is thrown without an audit record.
			throw new AuthenticationException(SecurityMessageBundle.REALM_INVALID_CREDENTIALS);
		case TRUSTED:
			LdapContext ctx = null;
			try {
				ctx = ldapContextFactory.getSystemLdapContext();
				if (getPrincipalDistinguishedName(ctx, principal) != null) {
					DEBUG_LOGGER.trace("trusted host manager trusts client and principal exists, no credential verification for \"{}\" authentication token required", principal);
					// No credential check happens on this path; the token's own password, possibly
					// null, is placed in the returned info.
					return new SimpleAuthenticationInfo(principal, password, owningRealm.getName());
				}
				DEBUG_LOGGER.debug("trusted host manager trusts client, but \"{}\" doesn't exist, returning null", upToken.getHost(), principal);
				AuditHelpers.auditAuthenticationFailureMissingUser(owningRealm.getName(), principal);
				return null;
			} catch (NamingException e) {
				DEBUG_LOGGER.debug("error getting system LDAP context for \"{}\" existence verification", principal);
				LoggingHelpers.debug(DEBUG_LOGGER, e);
				return null;
			} finally {
				LdapUtils.closeContext(ctx);
			}
		case CHECK_PASSWORD:
			DEBUG_LOGGER.trace("trusted host manager requires credential verification for \"{}\" authentication token", principal);
			if ((password == null) || password.isEmpty()) {
				DEBUG_LOGGER.debug("authentication of \"{}\" failed, empty password", principal);
				AuditHelpers.auditAuthenticationFailureBadPassword(owningRealm.getName(), principal);
				throw new IncorrectCredentialsException(SecurityMessageBundle.REALM_INVALID_CREDENTIALS);
			}
			String decryptedPassword;
			try {
				// A password that cannot be decrypted is used exactly as it was received.
				decryptedPassword = MasterSecretManager.getInstance().decryptIfNeeded(password);
			} catch (SecurityRuntimeException e) {
				DEBUG_LOGGER.debug("incoming password decryption failed, using password undecrypted: {}", e.getMessage(), e);
				decryptedPassword = password;
			}
			// A null algorithm would throw here, because a switch on an enum dereferences its
			// value.
			switch (principalAuthenticationAlgorithm) {
			case LOCAL_PASSWORD_COMPARE:
				return authenticateLocalPasswordCompare(principal, decryptedPassword);
			case REMOTE_PASSWORD_COMPARE:
				return authenticateRemotePasswordCompare(principal, decryptedPassword);
			case BIND:
				return authenticateBind(principal, decryptedPassword);
			default:
				DEBUG_LOGGER.debug("unknown principal authentication algorithm \"{}\", cannot verify authentication token for \"{}\"", principalAuthenticationAlgorithm, principal);
				return null;
			}
		default:
			DEBUG_LOGGER.debug("unknown trusted host status \"{}\", cannot verify authentication token for \"{}\" failed", status, principal);
			return null;
		}
	}
	
	/**
	 * Reads the stored password over the system context and compares it in memory. A missing entry
	 * or an LDAP error returns null, and a mismatch audits and throws.
	 */
	private SimpleAuthenticationInfo authenticateLocalPasswordCompare(String principal, String password) throws IncorrectCredentialsException {
		DEBUG_LOGGER.trace("authenticate of \"{}\" with local password compare", principal);
		LdapContext ctx = null;
		String foundPassword = null;
		try {
			ctx = ldapContextFactory.getSystemLdapContext();
			// Roots are tried in configured order. The search stops at the first entry, in the
			// first root that has one, that carries the password attribute.
			for ( String principalSearchRoot : principalSearchRoots ) {
				DEBUG_LOGGER.trace("search for \"{}\", search root {}, filter {}", principal, principalSearchRoot, principalSearchFilter);
				// The principal is passed as filter argument {0}, so the filter text sets which
				// attribute it matches against.
				NamingEnumeration<SearchResult> r = ctx.search(principalSearchRoot, principalSearchFilter, new Object[] { principal }, defaultSearchControls());
				while (r.hasMore()) {
					SearchResult sr = r.next();
					DEBUG_LOGGER.trace("search result: {}", sr);
					Attributes attrs = sr.getAttributes();
					if (attrs == null) {
						DEBUG_LOGGER.trace("no attributes from search result");
						continue;
					}
					Attribute pwAttr = attrs.get(principalPasswordAttribute);
					if (pwAttr == null) {
						DEBUG_LOGGER.trace("attribute set has no \"{}\" password attribute", principalPasswordAttribute);
						continue;
					}
					if (foundPassword != null) {
						// multiple password entries found
						DEBUG_LOGGER.debug("multiple password attributes, authentication of \"{}\" failed", principal);
						throw new IncorrectCredentialsException(SecurityMessageBundle.REALM_INVALID_CREDENTIALS);
					} 
					// The first value is cast to a byte array and decoded with the platform
					// default charset.
					foundPassword = new String((byte[])pwAttr.get(0));
					break;
				}
				if (foundPassword != null) {
					break;
				}
			}
		} catch (NamingException e) {
			DEBUG_LOGGER.debug("error using system LDAP context for \"{}\" local password compare", principal);
			LoggingHelpers.debug(DEBUG_LOGGER, e);
			return null;
		} finally {
			LdapUtils.closeContext(ctx);
		}
		if (foundPassword == null) {
			DEBUG_LOGGER.debug("LDAP entry for principal not found or has no password, authentication of \"{}\" failed", principal);
			AuditHelpers.auditAuthenticationFailureMissingUser(owningRealm.getName(), principal);
			return null;			
		}
		// The comparison is an exact, case-sensitive String match against the decrypted input.
		if ( foundPassword.equals(password) ) {
			DEBUG_LOGGER.trace("authentication of \"{}\" succeeded", principal);
			return new SimpleAuthenticationInfo(principal, password, owningRealm.getName());
		} 
		DEBUG_LOGGER.debug("provided password does not match LDAP principal password, authentication of \"{}\" failed", principal);
		AuditHelpers.auditAuthenticationFailureBadPassword(owningRealm.getName(), principal);
		throw new IncorrectCredentialsException(SecurityMessageBundle.REALM_INVALID_CREDENTIALS);		
	}
	
	/**
	 * Lets the LDAP server do the comparison, so the stored password is never read here.
	 */
	private SimpleAuthenticationInfo authenticateRemotePasswordCompare(String principal, String password) throws IncorrectCredentialsException {
		DEBUG_LOGGER.trace("authenticate of \"{}\" with remote password compare", principal);
		// MessageFormat treats quoted text as literal. With attribute userPassword this gives the
		// LDAP filter "(userPassword={0})", whose {0} JNDI then fills with the password as an
		// escaped argument.
		String passwordFilter = MessageFormat.format("({0}='{0}')", principalPasswordAttribute);
		LdapContext ctx = null;
		try {
			ctx = ldapContextFactory.getSystemLdapContext();
			String dn = getPrincipalDistinguishedName(ctx, principal);
			if ( dn == null ) {
				DEBUG_LOGGER.debug("no such principal \"{}\", authentication failed", principal);
				return null;
			}
			SearchControls ctls = new SearchControls();
			// OBJECT_SCOPE searches only the principal's own entry, and the empty attribute list
			// asks for no attribute values back.
			ctls.setReturningAttributes(new String[0]);
			ctls.setSearchScope(SearchControls.OBJECT_SCOPE);
			NamingEnumeration<SearchResult> r = ctx.search(dn, passwordFilter, new Object[] { password }, ctls);
			// An empty result means the entry's password attribute did not match the supplied
			// value.
			if ( !r.hasMore() ) {
				DEBUG_LOGGER.debug("no match at LDAP server with provided password, authentication of \"{}\" failed", principal);
				AuditHelpers.auditAuthenticationFailureBadPassword(owningRealm.getName(), principal);
				throw new IncorrectCredentialsException(SecurityMessageBundle.REALM_INVALID_CREDENTIALS);
			} 
			DEBUG_LOGGER.trace("authentication of \"{}\" succeeded", principal);
			return new SimpleAuthenticationInfo(principal, password, owningRealm.getName());
		} catch (NamingException e) {
			DEBUG_LOGGER.debug("error using system LDAP context for \"{}\" remote password compare", principal);
			LoggingHelpers.debug(DEBUG_LOGGER, e);
			return null;
		} finally {
			LdapUtils.closeContext(ctx);
		}
	}
	
	/**
	 * Works in two steps: it finds the DN over the system context and closes that context, then
	 * binds as the principal with the given password.
	 */
	private SimpleAuthenticationInfo authenticateBind(String principal, String password) throws IncorrectCredentialsException {
		DEBUG_LOGGER.trace("authenticate of \"{}\" with bind to LDAP server", principal);
		LdapContext ctxDN = null;
		String dn;
		try {
			ctxDN = ldapContextFactory.getSystemLdapContext();
			dn = getPrincipalDistinguishedName(ctxDN, principal);
			if ( dn == null ) {
				DEBUG_LOGGER.debug("no such principal \"{}\", authentication failed", principal);
				AuditHelpers.auditAuthenticationFailureMissingUser(owningRealm.getName(), principal);
				return null;
			}
		} catch (NamingException e) {
			DEBUG_LOGGER.debug("error using system LDAP context for \"{}\" DN lookup", principal);
			LoggingHelpers.debug(DEBUG_LOGGER, e);
			return null;
		} finally {
			LdapUtils.closeContext(ctxDN);
		}
		LdapContext ctxPrincipal = null;
		try {
			// The bind succeeds only if the server accepts the DN and password, and any
			// NamingException counts as a wrong password.
			ctxPrincipal = ldapContextFactory.getLdapContext((Object) dn, (Object) password);
			DEBUG_LOGGER.trace("authentication of \"{}\" succeeded", principal);
			return new SimpleAuthenticationInfo(principal, password, owningRealm.getName());
		} catch (NamingException e) {
			DEBUG_LOGGER.debug("error using user LDAP context for \"{}\" bind password compare", principal);
			LoggingHelpers.debug(DEBUG_LOGGER, e);
			AuditHelpers.auditAuthenticationFailureBadPassword(owningRealm.getName(), principal);
			throw new IncorrectCredentialsException(SecurityMessageBundle.REALM_INVALID_CREDENTIALS);
		} finally {
			LdapUtils.closeContext(ctxPrincipal);
		}
	}
	
	/**
	 * Returns the DN of the first match in the first principal search root that has one. An LDAP
	 * error is logged and returns null, the same result as a principal that was not found.
	 */
	private String getPrincipalDistinguishedName(LdapContext ctx, String principal) {
		DEBUG_LOGGER.trace("getting DN for principal \"{}\"", principal);
		String dn = null;
		try {
			for ( String principalSearchRoot : principalSearchRoots ) {
				DEBUG_LOGGER.trace("search for \"{}\", search root {}, filter {}", principal, principalSearchRoot, principalSearchFilter);
				NamingEnumeration<SearchResult> r = ctx.search(principalSearchRoot, principalSearchFilter, new Object[] { principal }, defaultSearchControls());
				// Only the first result of a root is used; further matches in that root are
				// ignored.
				if ( r.hasMore() ) {
					SearchResult sr = r.next();
					// The search result name is relative to the search root, so the root is
					// appended. For example "uid=u1,ou=staff" under "o=org" gives
					// "uid=u1,ou=staff,o=org".
					dn = MessageFormat.format("{0},{1}", sr.getName(), principalSearchRoot);
					DEBUG_LOGGER.trace("found principal, DN is \"{}\"", dn);
				}
				if ( dn != null ) {
					break;
				}
			}
		} catch (NamingException e) {
			DEBUG_LOGGER.debug("principal DN search for \"{}\" failed", principal);
			LoggingHelpers.debug(DEBUG_LOGGER, e);
			return null;
		}
		if ( dn == null ) {
			DEBUG_LOGGER.trace("cannot find DN for principal \"{}\"", principal);
		}
		return dn;
	}
	
	/**
	 * Returns null for an empty principal, an unknown principal or an LDAP error. Otherwise it
	 * returns the found roles, possibly none, with their permissions.
	 */
	AuthorizationInfo queryForAuthorizationInfo(PrincipalCollection principals) {
		assert principals != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "principals");
		// The principal this realm added is preferred, and the primary principal is used when
		// there is none. Either value is cast to String.
		Collection realmPrincipals = principals.fromRealm(owningRealm.getName());
		String principal = (String)(realmPrincipals.isEmpty() ? principals.getPrimaryPrincipal() : realmPrincipals.iterator().next());
		DEBUG_LOGGER.trace("querying authorization information for \"{}\" on LDAP server {}", principal, url);
		if ( (principal == null) || principal.isEmpty() ) {
			DEBUG_LOGGER.debug("empty principal, no roles");
			return null;
		}
		DEBUG_LOGGER.trace("querying roles for \"{}\"", principal);
		LdapContext ctx = null;
		try {
			ctx = ldapContextFactory.getSystemLdapContext();
			String dn = getPrincipalDistinguishedName(ctx, principal);
			if ( dn == null ) {
				DEBUG_LOGGER.debug("no such principal \"{}\", no roles", principal);
				return null;
			}
			Set<String> roleNames = new LinkedHashSet<String>();
			// A null or empty list of role roots falls back to the principal search roots.
			String[] searchRoots = (((roleSearchRoots == null) || (roleSearchRoots.length == 0)) ? principalSearchRoots : roleSearchRoots);
			for ( String searchRoot : searchRoots ) {
				DEBUG_LOGGER.trace("role search for \"{}\", search root {}, filter {}", principal, searchRoot, roleSearchFilter);
				// The role filter gets the principal as {0} and its DN as {1}, so a filter can
				// match on either of them.
				NamingEnumeration<SearchResult> r = ctx.search(searchRoot, roleSearchFilter, new Object[] { principal, dn }, defaultSearchControls());
				while (r.hasMore()) {
					SearchResult sr = r.next();
					DEBUG_LOGGER.trace("search result: {}", sr);
					Attributes attrs = sr.getAttributes();
					if (attrs == null) {
						DEBUG_LOGGER.trace("no attributes from search result");
						continue;
					}
					Attribute roleAttr = attrs.get(roleNameAttribute);
					if (roleAttr == null) {
						DEBUG_LOGGER.trace("attribute set has no \"{}\" role name attribute", roleNameAttribute);
						continue;
					}
					DEBUG_LOGGER.trace("searching attribute set for \"{}\" role name attribute", roleNameAttribute);
					// Every value of a multi-valued role attribute becomes a role. The
					// LinkedHashSet drops duplicates across entries and roots and keeps first-seen
					// order.
					for (int i=0; i < roleAttr.size(); ++i) {
						roleNames.add(roleAttr.get(i).toString());
					}
				}
			}
			if ( roleNames.size() == 0) {
				DEBUG_LOGGER.debug("no roles found for \"{}\"", principal);
			} else {
				DEBUG_LOGGER.trace("\"{}\" has roles {}", principal, roleNames);
			}
			DEBUG_LOGGER.trace("looking up permissions for roles and adding to auth info permission set");
			SimpleAuthorizationInfo authInfo = new SimpleAuthorizationInfo(roleNames);
			for (String roleName : roleNames) {
				// A role with no permission set from the role manager adds nothing, but it stays
				// in the role list.
				Set<Permission> perms = owningRealm.getRoleManager().getPermissionsForRole(roleName);
				if ( perms != null ) {
					authInfo.addObjectPermissions(perms);
				}
			}
			return authInfo;
		} catch (NamingException e) {
			LoggingHelpers.debug(DEBUG_LOGGER, e);
			return null;
		} finally {
			LdapUtils.closeContext(ctx);
		}
	}	
	
	private SearchControls defaultSearchControls() {
		// Subtree scope with count and time limits of 0, which JNDI treats as no limit. The null
		// attribute list returns all attributes, and objects are not returned and links not
		// dereferenced.
		return new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, null, false, false);
	}
	
}
