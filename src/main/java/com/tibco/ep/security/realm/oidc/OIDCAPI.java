/*
 * Runs the browser sign-in of an OpenID Connect realm. onOIDCInitiate records a
 * PendingAuthentication under a fresh state value and redirects to the provider's authorization
 * endpoint. The steps in between are advanced through getPendingAuthentication and
 * advanceAuthenticationStateFrom. onOIDCCallback then consumes the entry and redirects to the
 * saved page only if the entry reached COMPLETE. init must run first to set the timeout, default
 * page and providers; deinit forgets them all.
 */
package com.tibco.ep.security.realm.oidc;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The sign-in flow of an OpenID Connect realm (authorization code flow): the initiate call sends
 * the browser to the identity provider with a fresh state; the provider calls back with that
 * state and a code, which the authentication filter swaps for an ID token; the callback then
 * sends the browser on to the page it asked for. Each started sign-in is a
 * {@link PendingAuthentication}, dropped when done or timed out.
 */
final class OIDCAPI
{
    private static final Logger LOGGER = LoggerFactory.getLogger(OIDCAPI.class);

    /** One sign-in in progress. */
    static final class PendingAuthentication
    {
        /** The steps of a sign-in. */
        enum AuthenticationState
        {
            /**
             * The order matters: advancing moves to the next constant by ordinal, so the flow is
             * WAIT_FOR_CALLBACK, OBTAIN_ID_TOKEN, COMPLETE. TIMEOUT is set only by the deadline
             * check.
             */
            WAIT_FOR_CALLBACK, OBTAIN_ID_TOKEN, COMPLETE, TIMEOUT
        }

        private final String providerName;
        private final String redirectUrl;
        /**
         * Absolute wall-clock time in milliseconds by which the sign-in must reach COMPLETE.
         */
        private final long deadlineMillis;
        private AuthenticationState state = AuthenticationState.WAIT_FOR_CALLBACK;

        PendingAuthentication(String providerName, String redirectUrl, long deadlineMillis)
        {
            this.providerName = providerName;
            this.redirectUrl = redirectUrl;
            this.deadlineMillis = deadlineMillis;
        }

        String getProviderName()
        {
            return providerName;
        }

        String getRedirectUrl()
        {
            return redirectUrl;
        }

        /** @return the step reached; TIMEOUT once the time allowed has passed before completion */
        synchronized AuthenticationState getAuthenticationState()
        {
            // TIMEOUT is sticky, while a completed sign-in stays COMPLETE past the deadline. For
            // example, with deadline 1000, a read at 1001 before completion gives TIMEOUT for
            // good.
            if (state != AuthenticationState.COMPLETE && System.currentTimeMillis() > deadlineMillis)
            {
                state = AuthenticationState.TIMEOUT;
            }
            return state;
        }

        /**
         * Moves to the next step if the sign-in is at the given one.
         *
         * @param expected the step the caller completed
         * @return false if the sign-in was at another step (or timed out)
         */
        synchronized boolean advanceAuthenticationStateFrom(AuthenticationState expected)
        {
            // Reading the state through getAuthenticationState applies the deadline first, so an
            // expired sign-in cannot advance. From OBTAIN_ID_TOKEN (ordinal 1) the state becomes
            // values()[2], COMPLETE. Refusing COMPLETE and TIMEOUT also keeps ordinal + 1 within
            // range.
            if (getAuthenticationState() != expected || expected == AuthenticationState.COMPLETE
                || expected == AuthenticationState.TIMEOUT)
            {
                return false;
            }
            state = AuthenticationState.values()[expected.ordinal() + 1];
            return true;
        }
    }

    /**
     * A synchronized map of pending sign-ins keyed by state value. Iterating its views still needs
     * the map's own lock, as expire does.
     */
    private final Map<String, PendingAuthentication> pending = Collections.synchronizedMap(new HashMap<>());
    private Map<String, OIDCIdentityProviderConfig> identityProviders = new LinkedHashMap<>();
    private int timeoutSeconds;
    private String defaultRedirectURL;

    /**
     * @param pendingAuthenticationTimeoutSeconds time a sign-in may take
     * @param defaultRedirectURL                  where to go after sign-in when the caller named no page
     * @param identityProviders                   the providers by name
     */
    void init(int pendingAuthenticationTimeoutSeconds, String defaultRedirectURL,
              Map<String, OIDCIdentityProviderConfig> identityProviders)
    {
        this.timeoutSeconds = pendingAuthenticationTimeoutSeconds;
        this.defaultRedirectURL = defaultRedirectURL;
        // The providers are copied in the given iteration order, which is the order onGetProviders
        // lists them in.
        this.identityProviders = new LinkedHashMap<>(identityProviders);
    }

    /** Forgets the providers and every sign-in in progress. */
    void deinit()
    {
        // After this, a callback for any earlier state fails with the state error.
        pending.clear();
        identityProviders = new LinkedHashMap<>();
    }

    OIDCIdentityProviderConfig identityProviderForName(String providerName)
    {
        return identityProviders.get(providerName);
    }

    boolean hasPendingAuthentication(String state)
    {
        expire();
        // Old entries are dropped first, so a state that timed out long ago reports false. A null
        // state always reports false.
        return state != null && pending.containsKey(state);
    }

    PendingAuthentication getPendingAuthentication(String state)
    {
        // Unlike hasPendingAuthentication, this does not drop old entries. It returns null when
        // there is no such sign-in.
        return pending.get(state);
    }

    /** Drops sign-ins that timed out long ago (kept one more period so late callbacks get a clear answer). */
    private void expire()
    {
        // An entry goes only once its deadline lies a full timeout in the past. With 300 s, a
        // sign-in started at t has deadline t+300 s, reads TIMEOUT from then, and is removed after
        // t+600 s.
        long limit = System.currentTimeMillis() - timeoutSeconds * 1000L;
        synchronized (pending)
        {
            for (Iterator<PendingAuthentication> it = pending.values().iterator(); it.hasNext();)
            {
                if (it.next().deadlineMillis < limit)
                {
                    it.remove();
                }
            }
        }
    }

    /**
     * Starts a sign-in: redirects the browser to the provider's authorization endpoint.
     *
     * @param identityProviderName the provider
     * @param request              the browser's request (to build the callback URL on this server)
     * @param redirectUrl          the page to show after sign-in, null for the default
     * @param callbackPath         the callback path on this server, default the LiveView one
     * @return the redirect, or an error response
     */
    Response onOIDCInitiate(String identityProviderName, HttpServletRequest request, String redirectUrl,
                            Optional<String> callbackPath)
    {
        OIDCIdentityProviderConfig provider = identityProviders.get(identityProviderName);
        if (provider == null)
        {
            return OIDCService.createResponse(MessageFormat.format(OIDCMessageBundle.OIDC_UNKNOWN_IDENTITY_PROVIDER,
                identityProviderName), Response.Status.NOT_FOUND);
        }
        String authorizationEndpoint;
        try
        {
            // A provider whose discovery document cannot be read gets 502 Bad Gateway, and no
            // pending entry is made.
            authorizationEndpoint = OIDCService.getAuthorizationEndpoint(provider);
        }
        catch (Exception e)
        {
            LOGGER.debug("cannot read the discovery document of {}: {}", identityProviderName, e.getMessage());
            return OIDCService.createResponse(MessageFormat.format(OIDCMessageBundle.OIDC_DISCOVERY_ERROR,
                identityProviderName, e.getMessage()), Response.Status.BAD_GATEWAY);
        }
        expire();
        String state = OIDCService.generateState();
        // The entry is stored before redirecting, with the caller's page or, if that is null, the
        // default. Its deadline is now plus the timeout.
        pending.put(state, new PendingAuthentication(identityProviderName,
            redirectUrl != null ? redirectUrl : defaultRedirectURL, System.currentTimeMillis() + timeoutSeconds * 1000L));
        String callback = OIDCService.createRedirectUrlOnThisServer(request,
            callbackPath.orElse(OIDCService.LV_OIDC_CALLBACK_PATH));
        StringBuilder uri = new StringBuilder(authorizationEndpoint);
        // An endpoint that already has a query string gets the parameters appended after '&'
        // instead of a second '?'.
        uri.append(authorizationEndpoint.contains("?") ? '&' : '?');
        appendParam(uri, OIDCService.OIDC_QUERY_RESPONSE_TYPE_PARAM, "code").append('&');
        appendParam(uri, OIDCService.OIDC_QUERY_CLIENT_ID_PARAM, provider.getClientID()).append('&');
        appendParam(uri, OIDCService.OIDC_QUERY_REDIRECT_URI_PARAM, callback).append('&');
        appendParam(uri, OIDCService.OIDC_QUERY_SCOPE_PARAM, "openid profile email").append('&');
        appendParam(uri, OIDCService.OIDC_STATE_PARAM, state);
        LOGGER.debug("starting sign-in with {}, state {}", identityProviderName, state);
        return OIDCService.redirect(Response.Status.FOUND, URI.create(uri.toString()));
    }

    private static StringBuilder appendParam(StringBuilder sb, String name, String value)
    {
        // Values are URL-encoded as UTF-8, so the callback URL's own '?', '&' and '/' stay inside
        // one parameter value. Names are appended as given.
        return sb.append(name).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    /**
     * Ends a sign-in whose ID token the authentication filter accepted: redirects the browser to
     * the page it asked for.
     *
     * @param state   the state of the sign-in
     * @param request the callback request
     * @return the redirect, or an error response
     */
    Response onOIDCCallback(String state, HttpServletRequest request)
    {
        // A null, unknown or already removed state fails with 400.
        PendingAuthentication pa = state == null ? null : pending.get(state);
        if (pa == null)
        {
            return OIDCService.createResponse(MessageFormat.format(OIDCMessageBundle.OIDC_PENDING_AUTHENTICATION_STATE_ERROR,
                state), Response.Status.BAD_REQUEST);
        }
        PendingAuthentication.AuthenticationState reached = pa.getAuthenticationState();
        // The entry is removed whatever step it reached, so each state ends at most one sign-in
        // and a repeated callback gets 400.
        pending.remove(state);
        if (reached != PendingAuthentication.AuthenticationState.COMPLETE)
        {
            // TIMEOUT answers 401 with the timeout text. Any other unfinished step answers 400
            // with the state error.
            return OIDCService.createResponse(MessageFormat.format(
                reached == PendingAuthentication.AuthenticationState.TIMEOUT ? OIDCMessageBundle.OIDC_AUTHENTICATION_TIMEOUT
                    : OIDCMessageBundle.OIDC_PENDING_AUTHENTICATION_STATE_ERROR, state),
                reached == PendingAuthentication.AuthenticationState.TIMEOUT ? Response.Status.UNAUTHORIZED
                    : Response.Status.BAD_REQUEST);
        }
        // The saved page is null only when neither the caller nor the realm named one. In that
        // case the browser goes to this server's root.
        String target = pa.getRedirectUrl() != null ? pa.getRedirectUrl()
            : OIDCService.createRedirectUrlOnThisServer(request, "/");
        return OIDCService.redirect(Response.Status.FOUND, URI.create(target));
    }

    /** @return the names of the identity providers (a JSON array) */
    Response onGetProviders()
    {
        List<String> names = new ArrayList<>(identityProviders.keySet());
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < names.size(); i++)
        {
            // Backslashes are escaped before quotes so the quote escapes are not doubled. For
            // example, the name a"b is written as "a\"b".
            json.append(i == 0 ? "" : ",").append('"').append(names.get(i).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return OIDCService.createResponse(json.append(']').toString(), Response.Status.OK);
    }
}
