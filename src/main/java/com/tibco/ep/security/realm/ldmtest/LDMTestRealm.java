/*
 * Properties-file realm whose logins pass a trusted-hosts check before any password comparison.
 * init loads accounts from the configured resource path under the config's name and keeps the
 * TrustedHostsManager. update tears the realm down and reloads it with that same manager, and
 * deinit destroys the realm and empties its user table. During authentication,
 * assertCredentialsMatch asks the manager for a verdict and compares passwords only when told to,
 * so init must have run before the first login.
 */
package com.tibco.ep.security.realm.ldmtest;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.comm.SecureCommunicationServerConfig;
import com.tibco.ep.security.realm.BasicAndClientAuthenticationFilter;
import com.tibco.ep.security.realm.ConfigManagedRealm;
import com.tibco.ep.security.realm.RealmConfig;
import com.tibco.ep.security.realm.RoleManager;
import com.tibco.ep.security.trustedhosts.TrustedHostsManager;

import java.text.MessageFormat;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.realm.text.PropertiesRealm;
import org.apache.shiro.web.filter.authc.AuthenticationFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LDMTestRealm extends PropertiesRealm implements ConfigManagedRealm {
    private static Logger DEBUG_LOGGER = LoggerFactory.getLogger(LDMTestRealm.class);
    /**
     * Set only by init and reused by update; it stays null until init runs, and
     * assertCredentialsMatch needs it to get a trust verdict.
     */
    private TrustedHostsManager trustedHostsManager;

    @Override
    public void init(RealmConfig realmConfig, TrustedHostsManager trustedHostsManager, RoleManager roleManager){
        assert realmConfig != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmConfig");
        assert (realmConfig instanceof LDMTestRealmConfig) : MessageFormat.format(SecurityMessageBundle.REALM_WRONG_CONFIG_TYPE, LDMTestRealmConfig.class.getName(), realmConfig.getClass().getName());
        
        DEBUG_LOGGER.debug("initializing LDM test realm {}", realmConfig.getName());

        // The resource path must be set before init() below, because Shiro's PropertiesRealm reads
        // its accounts from that path when it is initialised.
        setResourcePath(((LDMTestRealmConfig) realmConfig).getAuthResourcePath());
        setName(realmConfig.getName());

        this.trustedHostsManager = trustedHostsManager;

        // Shiro's lifecycle init loads the user and role definitions from the resource path set
        // above.
        init();

        DEBUG_LOGGER.debug("initialized LDM test realm {}", getName());
    }

    @Override
    public void update(RealmConfig realmConfig){
        deinit(realmConfig);
        // Reuses the manager stored by the earlier init and passes null as the role manager, which
        // init never reads.
        init(realmConfig, trustedHostsManager, null);
    }

    @Override
    public void deinit(RealmConfig realmConfig){
        DEBUG_LOGGER.debug("deinitializing LDM test realm {}", getName());
        destroy();
        
        // Clearing the inherited user map drops the accounts loaded earlier, so a following init
        // does not keep users that were removed from the file.
        this.users.clear();

        DEBUG_LOGGER.debug("deinitialized LDM test realm {}", getName());
    }

    @Override
    public AuthenticationFilter getFilter(SecureCommunicationServerConfig secureCommunicationConfig) {
        DEBUG_LOGGER.debug("creating authentication filter for LDM test realm {}", getName());

        return new BasicAndClientAuthenticationFilter(secureCommunicationConfig, true);
    }


    @Override
    protected void assertCredentialsMatch(AuthenticationToken token, AuthenticationInfo info)
            throws AuthenticationException {

        // This realm keeps Shiro's default of accepting UsernamePasswordToken types, so passing
        // this check is what makes the cast below valid.
        if (!supports(token)) {
            DEBUG_LOGGER.debug("credential matcher failure, unsupported authentication token type {}",
                    token.getClass().getName());
            throw new AuthenticationException(SecurityMessageBundle.REALM_INVALID_CREDENTIALS);
        }

        
        final var upToken = (UsernamePasswordToken) token;
        TrustedHostsManager.TrustStatus status;

        // Calls to the manager are serialised per realm instance, so concurrent logins wait here.
        synchronized (this) {
            status = trustedHostsManager.checkTrustStatus(false, false, true, upToken, getName());
        }

        switch (status) {
            case REJECTED:
                DEBUG_LOGGER.debug("trusted host manager rejects \"{}\" authentication token", upToken.getUsername());
                throw new AuthenticationException(SecurityMessageBundle.REALM_INVALID_CREDENTIALS);
            // A trusted client is accepted without any password comparison.
            case TRUSTED:
                DEBUG_LOGGER.trace("trusted host manager trusts client, no credential verification for \"{}\" authentication token required", 
                        upToken.getUsername());
                break;
            case CHECK_PASSWORD:
                DEBUG_LOGGER.trace("trusted host manager requires credential verification for \"{}\" authentication token", upToken.getUsername());
                // Defers to Shiro's configured credentials matcher, which compares against the
                // password loaded from the properties file.
                super.assertCredentialsMatch(token, info);
                break;
            // Any verdict not handled above fails authentication rather than letting the login
            // through.
            default:
                DEBUG_LOGGER.debug("unknown trusted host status \"{}\", cannot verify authentication token for \"{}\"",
                        status, upToken.getUsername());
                throw new AuthenticationException(MessageFormat.format(SecurityMessageBundle.REALM_UNKNOWN_ENUM, status));
        }
    }
}
