/*
 * Sets up a Kerberos realm from a KerberosRealmConfig and gives its single SpnegoNegotiator to
 * every authentication filter it builds. init copies the name, the trusted-host rules and the
 * fallback realm into the parent, passes the file and principal settings to the negotiator, and
 * then starts it. update runs deinit and then init again, reusing the current trusted hosts
 * manager. Every method that touches the negotiator locks the realm instance, and Java monitors
 * are reentrant, so init may run inside update's lock.
 */
package com.tibco.ep.security.realm.kerberos;

import com.tibco.ep.dtm.logging.LoggingCategories;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.comm.SecureCommunicationServerConfig;
import com.tibco.ep.security.realm.ConfigManagedRealm;
import com.tibco.ep.security.realm.FallbackUsingRealm;
import com.tibco.ep.security.realm.RealmConfig;
import com.tibco.ep.security.realm.RoleManager;
import com.tibco.ep.security.trustedhosts.TrustedHostsManager;

import java.text.MessageFormat;

import org.apache.shiro.web.filter.authc.AuthenticationFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kerberos realm using the SPNEGO negotiation protocol to determine the
 * client's user.
 */
public final class KerberosRealm extends FallbackUsingRealm implements ConfigManagedRealm {

	public static final String REALM_DESC = KerberosMessageBundle.KERBEROS_REALM_DESC;

	private static Logger DEBUG_LOGGER = LoggerFactory.getLogger(KerberosRealm.class);

	/**
	 * Created once and never replaced: update reconfigures this same object, so filters that
	 * getFilter returned earlier use the new settings.
	 */
	private final SpnegoNegotiator negotiator = new SpnegoNegotiator();


	@Override
	public void init(final RealmConfig realmConfig, final TrustedHostsManager trustedHostsManager, final RoleManager roleManager) {
		assert realmConfig != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmConfig");
		assert realmConfig instanceof KerberosRealmConfig : MessageFormat.format(
				SecurityMessageBundle.REALM_WRONG_CONFIG_TYPE, KerberosRealmConfig.class.getName(), realmConfig.getClass().getName());
		assert trustedHostsManager != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "trustedHostsManager");
		final KerberosRealmConfig kerberosRealmConfig = (KerberosRealmConfig) realmConfig;

		DEBUG_LOGGER.debug("initializing Kerberos realm {}", realmConfig.getName());
		// Holding the lock across every setter and negotiator.init keeps getFilter and
		// getNegotiator from running while the realm is only partly configured.
		synchronized (this) {
			setName(realmConfig.getName());
			super.init();
			setTrustedHostsManager(trustedHostsManager);
			setRequireTrustedHostMembership(kerberosRealmConfig.isRequireTrustedHostMembership());
			setFallbackAuthenticationRealm(kerberosRealmConfig.getFallbackAuthenticationRealm());

			negotiator.setJaasDebug(kerberosRealmConfig.isJaasDebug());
			negotiator.setKerberosConfigFileName(kerberosRealmConfig.getKerberosConfigFile());
			negotiator.setServerKeytabFileName(kerberosRealmConfig.getServerKeytabFile());
			negotiator.setServerPrincipalName(kerberosRealmConfig.getServerPrincipalName());
			negotiator.setInternalClientLoginConfigFileName(kerberosRealmConfig.getInternalClientLoginConfigFile());
			negotiator.setInternalClientKeytabFileName(kerberosRealmConfig.getInternalClientKeytabFile());
			negotiator.setInternalClientPrincipalName(kerberosRealmConfig.getInternalClientPrincipalName());
			negotiator.setTicketCacheFileName(kerberosRealmConfig.getTicketCacheFile());
			negotiator.setTempFolder(kerberosRealmConfig.getTempFolder());

			// A failed negotiator start is wrapped, logged to the security category and not
			// rethrown, so init still returns normally with the realm settings already applied.
			try {
				negotiator.init();
			} catch (Exception e) {
				SecurityRuntimeException ex = new SecurityRuntimeException(MessageFormat.format(
						KerberosMessageBundle.KERBEROS_SPNEGO_INIT_ERROR, getName()), e);
				LoggerFactory.getLogger(LoggingCategories.DTM.Security.toString()).error(
						LoggingHelpers.throwableToString(ex, true, null), ex);
			}
		}
		DEBUG_LOGGER.debug("initialized Kerberos realm {}", getName());
	}


	@Override
	public void update(final RealmConfig realmConfig) {
		assert realmConfig != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmConfig");

		DEBUG_LOGGER.debug("updating Kerberos realm {} with new configuration", getName());
		synchronized (this) {
			// deinit runs before init so the negotiator is torn down before the new settings are
			// copied into it.
			deinit(realmConfig);
			// roleManager is passed as null because init does not read that argument.
			init(realmConfig, getTrustedHostsManager(), null);
		}
		DEBUG_LOGGER.debug("updated Kerberos realm {} with new configuration", getName());
	}


	@Override
	public void deinit(final RealmConfig realmConfig) {
		assert realmConfig != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmConfig");

		DEBUG_LOGGER.debug("deinitializing Kerberos realm {}", getName());
		synchronized (this) {
			// Only the negotiator is torn down; the name, trusted-host and fallback settings keep
			// the values from the last init, and the realmConfig argument is only checked for
			// null.
			negotiator.deinit();
		}
		DEBUG_LOGGER.debug("deinitialized Kerberos realm {}", getName());
	}


	@Override
	public AuthenticationFilter getFilter(final SecureCommunicationServerConfig secureCommunicationConfig) {
		final SpnegoAuthenticationFilter filter;

		DEBUG_LOGGER.debug("creating authentication filter for Kerberos realm {}", getName());
		synchronized (this) {
			// Each call builds a new filter, but all of them share this realm's negotiator; the
			// secure communication config is not used.
			filter = new SpnegoAuthenticationFilter(negotiator);
		}
		return filter;
	}


	/**
	 * The field is final, so the lock only makes this call wait while init, update or deinit is
	 * running.
	 */
	public SpnegoNegotiator getNegotiator() {
		final SpnegoNegotiator negotiator;

		synchronized (this) {
			negotiator = this.negotiator;
		}
		return negotiator;
	}
}
