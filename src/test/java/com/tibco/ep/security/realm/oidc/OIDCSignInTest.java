/*
 * Drives the authorization code flow through OIDCAPI against a test identity provider on loopback,
 * using servlet requests and responses built as dynamic proxies. onOIDCInitiate records a pending
 * authentication under a new state and redirects to the provider. The test follows that redirect
 * by hand, steps the pending authentication through its states, exchanges the code with
 * OIDCService and finishes with onOIDCCallback. The other tests check how OIDCAuthFilter names the
 * user and how it answers a request with no code.
 */
package com.tibco.ep.security.realm.oidc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.web.filter.authc.BasicHttpAuthenticationFilter;
import org.jose4j.jwt.JwtClaims;
import org.junit.jupiter.api.Test;

/**
 * The authorization code sign-in against an identity provider (stand-in on loopback): the browser
 * is sent to the provider with a fresh state, the code it brings back is swapped for an ID token
 * whose signature is checked with the provider's published keys, and the browser is sent on to
 * the page it asked for; a state is good for one sign-in only.
 */
class OIDCSignInTest
{
    /**
     * Answers only getRequestURI and getRequestURL, both on the callback path. Every other method
     * returns null, so the code under test gets null for headers, parameters and session.
     */
    private static HttpServletRequest callbackRequest()
    {
        return (HttpServletRequest) Proxy.newProxyInstance(OIDCSignInTest.class.getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
                switch (m.getName())
                {
                case "getRequestURI":
                    return OIDCService.LV_OIDC_CALLBACK_PATH;
                case "getRequestURL":
                    return new StringBuffer("http://localhost:10080" + OIDCService.LV_OIDC_CALLBACK_PATH);
                default:
                    return null;
                }
            });
    }

    /**
     * Splits the raw query on '&' and each pair on its first '='. Values are URL-decoded as UTF-8
     * and names are kept raw. A URI without a query, or a pair without '=', throws.
     */
    private static Map<String, String> query(URI uri)
    {
        Map<String, String> m = new java.util.HashMap<>();
        for (String kv : uri.getRawQuery().split("&"))
        {
            String[] p = kv.split("=", 2);
            m.put(p[0], java.net.URLDecoder.decode(p[1], java.nio.charset.StandardCharsets.UTF_8));
        }
        return m;
    }

    /** client1 at the stand-in provider, the user named by the "sub" claim through the given mappings. */
    private static OIDCIdentityProviderConfig provider(IdentityProviderStandIn idp, Map<String, String> mappings)
    {
        return new OIDCIdentityProviderConfig()
        {
            public String getDocumentDiscoveryURL() { return idp.getDiscoveryURL(); }
            public String getClientID() { return "client1"; }
            public String getClientSecret() { return "s3cret"; }
            public String getIdentityAttributeName() { return "sub"; }
            public Map<String, String> getSubjectProviderMappings() { return mappings; }
        };
    }

    @Test
    void signsInThroughTheIdentityProvider() throws Exception
    {
        try (IdentityProviderStandIn idp = new IdentityProviderStandIn("client1", "s3cret", "erin"))
        {
            OIDCIdentityProviderConfig provider = provider(idp, null);
            OIDCAPI api = new OIDCAPI();
            api.init(60, "/default", Map.of("idp", provider));
            HttpServletRequest request = callbackRequest();

            // An unknown provider name gives 404. For "idp" the answer is a 302 to the provider
            // carrying client_id and a state that is now pending.
            assertEquals(404, api.onOIDCInitiate("nobody", request, null, Optional.empty()).getStatus());
            Response start = api.onOIDCInitiate("idp", request, "/app", Optional.empty());
            assertEquals(302, start.getStatus());
            Map<String, String> authorize = query(start.getLocation());
            assertEquals("client1", authorize.get("client_id"));
            String state = authorize.get("state");
            assertTrue(api.hasPendingAuthentication(state));

            // the browser at the provider: signed in at once, sent back with a code
            HttpURLConnection c = (HttpURLConnection) start.getLocation().toURL().openConnection();
            // Redirects are not followed, so the Location header with the code and the echoed
            // state can be read.
            c.setInstanceFollowRedirects(false);
            assertEquals(302, c.getResponseCode());
            Map<String, String> callback = query(URI.create(c.getHeaderField("Location")));
            assertEquals(state, callback.get("state"));

            // what the authentication filter does with the callback
            assertTrue(api.getPendingAuthentication(state).advanceAuthenticationStateFrom(
                OIDCAPI.PendingAuthentication.AuthenticationState.WAIT_FOR_CALLBACK));
            // The code is exchanged with the provider for a token response. The ID token taken
            // from that response is checked against the provider's published keys, and its sub and
            // iss must match the provider's user and issuer.
            String tokenResponse = OIDCService.getTokenResponseStringFromIP(callback.get("code"), provider, request);
            JwtClaims claims = OIDCService.jwtFromString(
                OIDCService.extractJWTStringFromTokenResponseString(tokenResponse, "idp"), "idp", provider);
            assertEquals("erin", claims.getSubject());
            assertEquals(idp.getIssuer(), claims.getIssuer());
            // Each advanceAuthenticationStateFrom call is expected to succeed for the state it
            // names. The pending authentication thus leaves WAIT_FOR_CALLBACK before the exchange
            // and OBTAIN_ID_TOKEN after it, all before onOIDCCallback is called.
            assertTrue(api.getPendingAuthentication(state).advanceAuthenticationStateFrom(
                OIDCAPI.PendingAuthentication.AuthenticationState.OBTAIN_ID_TOKEN));

            // The callback redirects to the page given at initiation and drops the state, so a
            // second callback with that state gets 400.
            Response done = api.onOIDCCallback(state, request);
            assertEquals(302, done.getStatus());
            assertEquals("/app", done.getLocation().toString());
            assertFalse(api.hasPendingAuthentication(state));
            assertEquals(400, api.onOIDCCallback(state, request).getStatus());
            // a code is good once
            assertEquals(null, OIDCService.getTokenResponseStringFromIP(callback.get("code"), provider, request));
        }
    }

    /** Without subject-provider mappings (an empty map, as a configured provider gives) the subject names the user. */
    @Test
    void filterTakesThePlainSubjectWithoutMappings() throws Exception
    {
        try (IdentityProviderStandIn idp = new IdentityProviderStandIn("client1", "s3cret", "erin"))
        {
            OIDCIdentityProviderConfig provider = provider(idp, Map.of());
            OIDCAPI api = new OIDCAPI();
            api.init(60, "/default", Map.of("idp", provider));
            Response start = api.onOIDCInitiate("idp", callbackRequest(), "/app", Optional.empty());
            // Only the redirect to the provider is followed here, to get a code and state for the
            // filter to use.
            HttpURLConnection c = (HttpURLConnection) start.getLocation().toURL().openConnection();
            c.setInstanceFollowRedirects(false);
            Map<String, String> callback = query(URI.create(c.getHeaderField("Location")));
            // Supplies state and code as request parameters and passes every other call by
            // reflection to a new callback request, so the URI and URL still point at the callback
            // path.
            HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getParameterMap")
                    ? Map.of("state", new String[] { callback.get("state") }, "code", new String[] { callback.get("code") })
                    : m.invoke(callbackRequest(), a));

            OIDCAuthFilter filter = new OIDCAuthFilter(api, new BasicHttpAuthenticationFilter());
            // No response is passed to createToken; the token is built from the request alone.
            assertEquals("erin", ((UsernamePasswordToken) filter.createToken(request, null)).getUsername());
        }
    }

    /** A request with neither a code nor a header JWT is only challenged, without an earlier 400. */
    @Test
    void requestWithoutCodeGetsOnlyTheChallenge() throws Exception
    {
        // This request has no parameters at all and URI /app, and every other method returns null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getParameterMap") ? Map.of()
                : m.getName().equals("getRequestURI") ? "/app" : null);
        // Records every setStatus argument in order. An earlier 400 followed by the challenge
        // would show as [400, 401] rather than [401].
        java.util.List<Object> statuses = new java.util.ArrayList<>();
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
                if (m.getName().equals("setStatus"))
                {
                    statuses.add(a[0]);
                }
                return null;
            });
        OIDCAuthFilter filter = new OIDCAuthFilter(new OIDCAPI(), new BasicHttpAuthenticationFilter());
        // Returning false stops the filter chain; the single 401 is the challenge.
        assertFalse(filter.onAccessDenied(request, response));
        assertEquals(java.util.List.of(401), statuses);
    }
}
