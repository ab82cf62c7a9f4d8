package com.tibco.ep.security.realm;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.trustedhosts.TrustedHostsManager;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.AllowAllCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * A base for realms that can fall back to an existing realm, normally an
 * IniRealm or RoleFileRealm.
 * </p>
 * <p>
 * Sub-classes should first use the
 * {@link #setFallbackAuthenticationRealm(AuthorizingRealm)} method to set up the
 * realm that will handle authentication and authorization in normal cases after
 * credentials have been verified, and also the {@link #setTrustedHostsManager(com.tibco.ep.security.trustedhosts.TrustedHostsManager)}
 * and {@link #setRequireTrustedHostMembership(boolean)} methods.
 * </p>
 *
 */
public abstract class FallbackUsingRealm extends AuthorizingRealm {

	/**
	 * The fallback authentication realm.
	 */
	private AuthorizingRealm fallbackAuthenticationRealm;

	/**
	 * The trusted hosts manager.
	 */
	private TrustedHostsManager trustedHostsManager;

	/**
	 * The trusted hosts requirement.
	 */
	private boolean requireTrustedHostMembership;
	
	private final Logger debugLogger;

	/**
	 * Creates a new falling back realm.
	 */
	public FallbackUsingRealm() {
		super();
		// getClass() names the logger after the concrete subclass, not this base.
		debugLogger = LoggerFactory.getLogger(getClass());
		// This realm's own matching step accepts anything once info is returned. The real checks
		// are the trusted hosts manager and the fallback realm's getAuthenticationInfo, which
		// matches credentials itself.
		setCredentialsMatcher( new AllowAllCredentialsMatcher() );
	}

	/**
	 * Sets the fallback authentication realm. This protects against setting it
	 * to <code>null</code>, and is synchronized for thread safety. Note that
	 * this does not call {@link #setName(String)} on the specified realm.
	 * 
	 * @param fallbackAuthenticationRealm
	 *            The non-<code>null</code> fallback authentication realm.
	 */
	protected void setFallbackAuthenticationRealm( final AuthorizingRealm fallbackAuthenticationRealm ) {
		// Checked only when assertions are enabled; otherwise null is stored and the delegating
		// methods fail on first use.
		assert fallbackAuthenticationRealm != null : MessageFormat.format( SecurityMessageBundle.SECURITY_NULL_VALUE,
				"fallbackAuthenticationRealm" ); //$NON-NLS-1$

		// One monitor (this) guards all three fields, so every getter and delegating call sees the
		// latest setter value.
		synchronized ( this ) {
			this.fallbackAuthenticationRealm = fallbackAuthenticationRealm;
		}
	}

	/**
	 * Gets the fallback authentication realm.
	 * 
	 * @return The fallback authentication realm, or <code>null</code> if this
	 *         has not yet been set.
	 */
	public AuthorizingRealm getFallbackAuthenticationRealm() {
		synchronized ( this ) {
			return fallbackAuthenticationRealm;
		}
	}

	/**
	 * Sets the trusted hosts manager. This protects against setting it to
	 * <code>null</code>, and is synchronized for thread safety.
	 * 
	 * @param trustedHostsManager
	 *            The non-<code>null</code> trusted hosts manager.
	 */
	protected void setTrustedHostsManager( final TrustedHostsManager trustedHostsManager ) {
		assert trustedHostsManager != null : MessageFormat.format( SecurityMessageBundle.SECURITY_NULL_VALUE, "trustedHostsManager" ); //$NON-NLS-1$

		synchronized ( this ) {
			this.trustedHostsManager = trustedHostsManager;
		}
	}

	/**
	 * Gets the trusted hosts manager.
	 * 
	 * @return The trusted hosts manager, or <code>null</code> if this has not
	 *         yet been set.
	 */
	public TrustedHostsManager getTrustedHostsManager() {
		synchronized ( this ) {
			return trustedHostsManager;
		}
	}

	/**
	 * Sets the trusted hosts requirement. This is synchronized for thread
	 * safety.
	 * 
	 * @param requireTrustedHostMembership
	 *            The trusted hosts requirement.
	 */
	protected void setRequireTrustedHostMembership( final boolean requireTrustedHostMembership ) {
		synchronized ( this ) {
			this.requireTrustedHostMembership = requireTrustedHostMembership;
		}
	}

	/**
	 * Returns whether trusted host membership is required and is therefore
	 * included in the realm decision-making process.
	 * 
	 * @return True if trusted host membership is required &ndash; false
	 *         otherwise.
	 */
	public boolean isRequireTrustedHostMembership() {
		synchronized ( this ) {
			return requireTrustedHostMembership;
		}
	}

	@Override
	public boolean isPermitted( final PrincipalCollection principals,
			final String permission ) {
		// The whole delegated call runs under the lock, so checks on this realm run one at a time,
		// and a setter waits for any check in progress. The fallback realm must be set first
		// because it is dereferenced without a check.
		synchronized ( this ) {
			return fallbackAuthenticationRealm.isPermitted( principals,
					permission );
		}
	}

	@Override
	public boolean isPermitted( final PrincipalCollection principals,
			final Permission permission ) {
		synchronized ( this ) {
			return fallbackAuthenticationRealm.isPermitted( principals,
					permission );
		}
	}

	@Override
	public boolean[] isPermitted( final PrincipalCollection subjectPrincipal,
			final String... permissions ) {
		synchronized ( this ) {
			return fallbackAuthenticationRealm.isPermitted( subjectPrincipal,
					permissions );
		}
	}

	@Override
	public boolean[] isPermitted( final PrincipalCollection subjectPrincipal,
			final List<Permission> permissions ) {
		synchronized ( this ) {
			return fallbackAuthenticationRealm.isPermitted( subjectPrincipal,
					permissions );
		}
	}

	@Override
	public boolean isPermittedAll( final PrincipalCollection subjectPrincipal,
			final String... permissions ) {
		synchronized ( this ) {
			return fallbackAuthenticationRealm.isPermittedAll( subjectPrincipal,
					permissions );
		}
	}

	@Override
	public boolean isPermittedAll( final PrincipalCollection principal,
			final Collection<Permission> permissions ) {
		synchronized ( this ) {
			return fallbackAuthenticationRealm.isPermittedAll( principal,
					permissions );
		}
	}

	@Override
	public void checkPermission( final PrincipalCollection principal,
			final String permission ) throws AuthorizationException {
		synchronized ( this ) {
			fallbackAuthenticationRealm.checkPermission( principal,
					permission );
		}
	}

	@Override
	public void checkPermission( final PrincipalCollection principal,
			final Permission permission ) throws AuthorizationException {
		synchronized ( this ) {
			fallbackAuthenticationRealm.checkPermission( principal,
					permission );
		}
	}

	@Override
	public void checkPermissions( final PrincipalCollection principal,
			final Collection<Permission> permissions ) throws AuthorizationException {
		synchronized ( this ) {
			fallbackAuthenticationRealm.checkPermissions( principal,
					permissions );
		}
	}

	@Override
	public boolean hasRole( final PrincipalCollection subjectPrincipal,
			final String roleIdentifier ) {
		synchronized ( this ) {
			return fallbackAuthenticationRealm.hasRole( subjectPrincipal,
					roleIdentifier );
		}
	}

	@Override
	public boolean[] hasRoles( final PrincipalCollection subjectPrincipal,
			final List<String> roleIdentifiers ) {
		synchronized ( this ) {
			return fallbackAuthenticationRealm.hasRoles( subjectPrincipal,
					roleIdentifiers );
		}
	}

	@Override
	public boolean hasAllRoles( final PrincipalCollection subjectPrincipal,
			final Collection<String> roleIdentifiers ) {
		synchronized ( this ) {
			return fallbackAuthenticationRealm.hasAllRoles( subjectPrincipal,
					roleIdentifiers );
		}
	}

	@Override
	public void checkRole( final PrincipalCollection subjectPrincipal,
			final String roleIdentifier ) throws AuthorizationException {
		synchronized ( this ) {
			fallbackAuthenticationRealm.checkRole( subjectPrincipal,
					roleIdentifier );
		}
	}

	@Override
	public void checkRoles( final PrincipalCollection subjectPrincipal,
			final Collection<String> roleIdentifiers ) throws AuthorizationException {
		synchronized ( this ) {
			fallbackAuthenticationRealm.checkRoles( subjectPrincipal,
					roleIdentifiers );
		}
	}

	/*
	 * Credentials are verified by the trusted hosts manager. If the
	 * credentials have been verified, try to get the authentication
	 * information from the fallback authentication realm.
	 */
	@Override
	protected AuthenticationInfo doGetAuthenticationInfo( final AuthenticationToken token ) throws AuthenticationException {
		synchronized ( this ) {
			// Shiro's default token class here is UsernamePasswordToken. The cast below relies on
			// this check.
			if ( !supports( token ) ) {
				debugLogger.debug( "credential matcher failure, unsupported authentication token type {}", //$NON-NLS-1$
						token.getClass().getName() );
				throw new AuthenticationException( SecurityMessageBundle.REALM_INVALID_CREDENTIALS );
			}

			// Check with the trusted hosts manager.
			final UsernamePasswordToken upToken = (UsernamePasswordToken) token;
			// The requirement flag is passed through as set; the name identifies this realm to the
			// manager.
			final TrustedHostsManager.TrustStatus trustStatus = trustedHostsManager.checkTrustStatus( requireTrustedHostMembership,
					false,
					true,
					upToken,
					getName() );

			// Only REJECTED stops authentication; every other status goes on to the fallback
			// realm. Unsupported tokens and rejected hosts get the same message, so callers cannot
			// tell them apart.
			if ( trustStatus == TrustedHostsManager.TrustStatus.REJECTED ) {
				throw new AuthenticationException( SecurityMessageBundle.REALM_INVALID_CREDENTIALS );
			}

			// The fallback realm's result, or its exception, is passed back unchanged.
			return fallbackAuthenticationRealm.getAuthenticationInfo( token );
		}
	}

	/*
	 * Authorization is handled by the fallback authentication realm.
	 */
	@Override
	protected AuthorizationInfo doGetAuthorizationInfo( final PrincipalCollection principals ) {
		// The permission and role methods above delegate directly to the fallback realm and never
		// consult this, so null here does not deny them.
		return null;
	}

}
