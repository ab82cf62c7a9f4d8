/*
 * Config-managed realm that serves OpenID Connect logins through one OIDCAPI instance, which holds
 * the pending authentications and the identity provider settings. Every public operation here,
 * from init, update and deinit to filter creation and the initiate, callback and provider-list
 * handlers, holds the OIDCAPI monitor, so reconfiguration and request handling never interleave.
 * getFilter pairs a new OIDCAuthFilter with the fallback realm's own filter.
 */
package com.tibco.ep.security.realm.oidc;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.comm.SecureCommunicationServerConfig;
import com.tibco.ep.security.realm.ConfigManagedRealm;
import com.tibco.ep.security.realm.FallbackUsingRealm;
import com.tibco.ep.security.realm.RealmConfig;
import com.tibco.ep.security.realm.RoleManager;
import com.tibco.ep.security.trustedhosts.TrustedHostsManager;

import java.text.MessageFormat;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.apache.shiro.web.filter.authc.AuthenticationFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OIDCRealm extends FallbackUsingRealm implements ConfigManagedRealm {
    public static final String REALM_DESC = OIDCMessageBundle.OIDC_REALM_DESC; 
    
    private static Logger DEBUG_LOGGER = LoggerFactory.getLogger(OIDCRealm.class);

    /**
     * Created once with the realm and reused across update cycles, since init and deinit
     * reconfigure it rather than replace it; it is also the lock object for the members below.
     */
    private final OIDCAPI oidcAPI = new OIDCAPI();


    @Override
    public void init(RealmConfig realmConfig, TrustedHostsManager trustedHostsManager, RoleManager roleManager) 
    {
        assert realmConfig != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmConfig");
        assert trustedHostsManager != null: MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "trustedHostsManager");
        assert realmConfig instanceof OIDCRealmConfig : MessageFormat.format(SecurityMessageBundle.REALM_WRONG_CONFIG_TYPE, OIDCRealmConfig.class.getName(), realmConfig.getClass().getName());

        OIDCRealmConfig oidcRealmConfig = (OIDCRealmConfig) realmConfig;
        DEBUG_LOGGER.debug("initializing OIDC realm {}", realmConfig.getName());

        synchronized (oidcAPI)
        {
            // The name, trusted hosts manager and fallback realm are set before super.init(), so
            // the superclass initialises with them already in place.
            setName(realmConfig.getName());
            setTrustedHostsManager(trustedHostsManager);
            setRequireTrustedHostMembership(oidcRealmConfig.isRequireTrustedHostMembership());
            setFallbackAuthenticationRealm(oidcRealmConfig.getFallbackAuthenticationRealm());
            super.init();

            // set again after super.init()
            setRequireTrustedHostMembership(oidcRealmConfig.isRequireTrustedHostMembership());
            // The fallback must be config managed, because getFilter casts it to obtain its
            // filter.
            assert getFallbackAuthenticationRealm() instanceof ConfigManagedRealm : "fallback Realm is not config managed";
            // The pending-authentication timeout, default redirect URL and identity providers from
            // the config go into OIDCAPI last, after the realm itself is set up.
            oidcAPI.init(oidcRealmConfig.getPendingAuthenticationTimeoutSeconds(), oidcRealmConfig.getDefaultRedirectURL(),oidcRealmConfig.getIdentityProviders());
        }

        DEBUG_LOGGER.debug("initialized OIDC realm {}", getName());
    }

    @Override
    public void update(RealmConfig realmConfig) 
    {
        assert realmConfig != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmConfig");
        DEBUG_LOGGER.debug("updating OIDC realm {}", getName());

        // Holding the lock across both steps keeps other callers from seeing the realm between
        // deinit and init; the synchronized blocks inside those methods re-enter the same monitor.
        synchronized(oidcAPI)
        {
            deinit(realmConfig);
            // Reuses the trusted hosts manager from the previous init and passes null as the role
            // manager, which init does not read.
            init(realmConfig, getTrustedHostsManager(), null);
        }

        DEBUG_LOGGER.debug("updated OIDC realm {}", getName());
    }

    @Override
    public void deinit(RealmConfig realmConfig) 
    {
        assert realmConfig != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmConfig");

        DEBUG_LOGGER.debug("deinitializing OIDC realm {}", getName());

        synchronized(oidcAPI)
        {
            // Only OIDCAPI is torn down; the realm's name and fallback settings stay until the
            // next init overwrites them.
            oidcAPI.deinit();
        }

        DEBUG_LOGGER.debug("deinitialized OIDC realm {}", getName());
    }


    @Override
    public AuthenticationFilter getFilter(SecureCommunicationServerConfig secureCommunicationConfig) 
    {
        OIDCAuthFilter oidcAuthFilter;

        synchronized(oidcAPI)
        {
            assert getFallbackAuthenticationRealm() instanceof ConfigManagedRealm : String.format("FallbackAuthenticationRealm %s is not a instance of %s", getFallbackAuthenticationRealm().getName(), ConfigManagedRealm.class.getName());
            // A new filter is built on every call, and the fallback realm's filter is requested
            // with a null communication config.
            oidcAuthFilter = new OIDCAuthFilter(oidcAPI, ((ConfigManagedRealm) getFallbackAuthenticationRealm()).getFilter(null));
            // The filter's name becomes the realm attribute in its WWW-Authenticate challenge.
            oidcAuthFilter.setName(getName());
        }

        return(oidcAuthFilter);
    }


    // note that the use of the response type will depend on context/HTTP context
    public Response onOIDCInitiate(String identityProviderName, HttpServletRequest request, String redirectUrl)
    {
        Response response;

        synchronized(oidcAPI)
        {
            // Delegates with no callback path; the four-argument overload below lets callers
            // supply one.
            response = oidcAPI.onOIDCInitiate(identityProviderName, request, redirectUrl, Optional.empty());
        }

        return response;
    }
    
    // note that the use of the response type will depend on context/HTTP context
    public Response onOIDCInitiate(String identityProviderName, HttpServletRequest request, String redirectUrl, Optional<String> callbackPath)
    {
        Response response;
        
        synchronized(oidcAPI)
        {
            response = oidcAPI.onOIDCInitiate(identityProviderName, request, redirectUrl, callbackPath);
        }

        return response;
    }
    
    public Response onOIDCCallback(String state, HttpServletRequest request)
    {
        Response response;

        synchronized(oidcAPI)
        {
            response = oidcAPI.onOIDCCallback(state, request);
        }

        return response;

    }

    public Response onGetProviders()
    {
        Response response;

        synchronized(oidcAPI)
        {
            response = oidcAPI.onGetProviders();
        }

        return response;
    }
}
