// Stand-in for an outside OpenID Connect identity provider (sign-in service), for tests: serves
// discovery, a JSON web key set, an authorization endpoint that signs one configured user in at
// once, and a token endpoint that swaps codes for ID tokens signed with jose4j. Loopback only.
package com.tibco.ep.security.realm.oidc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;

public final class IdentityProviderStandIn implements AutoCloseable
{
    private final String clientId;
    private final String clientSecret;
    private final String userName;
    private final RsaJsonWebKey key;
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final String base;

    /**
     * Starts the provider on a free loopback port.
     *
     * @param clientId     the one client it knows
     * @param clientSecret that client's secret
     * @param userName     the user every sign-in signs in
     */
    public IdentityProviderStandIn(String clientId, String clientSecret, String userName) throws IOException, JoseException
    {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.userName = userName;
        this.key = RsaJwkGenerator.generateJwk(2048);
        key.setKeyId("k1");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
        // The discovery document holds only these four entries, while OpenID Connect discovery
        // also requires response_types_supported, subject_types_supported and
        // id_token_signing_alg_values_supported.
        server.createContext("/.well-known/openid-configuration", x -> reply(x, 200, "{\"issuer\":\"" + base
            + "\",\"authorization_endpoint\":\"" + base + "/authorize\",\"token_endpoint\":\"" + base
            + "/token\",\"jwks_uri\":\"" + base + "/jwks\"}"));
        server.createContext("/jwks", x -> reply(x, 200, new JsonWebKeySet(key).toJson()));
        server.createContext("/authorize", this::authorize);
        server.createContext("/token", this::token);
        server.start();
    }

    /** @return the URL of the discovery document */
    public String getDiscoveryURL()
    {
        return base + "/.well-known/openid-configuration";
    }

    /** @return the issuer (base URL) */
    public String getIssuer()
    {
        return base;
    }

    private static Map<String, String> form(String s)
    {
        Map<String, String> m = new HashMap<>();
        if (s != null)
        {
            for (String kv : s.split("&"))
            {
                int eq = kv.indexOf('=');
                if (eq > 0)
                {
                    m.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return m;
    }

    /** Signs the configured user in at once and sends the browser back with a code. */
    private void authorize(HttpExchange x) throws IOException
    {
        Map<String, String> q = form(x.getRequestURI().getRawQuery());
        // Only client_id and redirect_uri are checked here: response_type, scope and nonce are
        // ignored, so the ID token never carries the nonce that an OpenID Connect provider echoes
        // back from the sign-in request.
        if (!clientId.equals(q.get("client_id")) || q.get("redirect_uri") == null)
        {
            reply(x, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, q.get("redirect_uri"));
        x.getResponseHeaders().add("Location", q.get("redirect_uri") + "?code=" + code + "&state="
            + URLEncoder.encode(q.getOrDefault("state", ""), StandardCharsets.UTF_8));
        reply(x, 302, "");
    }

    /** Swaps a code (once) for an ID token of the configured user. */
    private void token(HttpExchange x) throws IOException
    {
        String body;
        try (InputStream in = x.getRequestBody())
        {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> f = form(body);
        String redirect = codes.remove(f.getOrDefault("code", ""));
        // The request's grant_type and redirect_uri are never read, whereas a standard OAuth 2.0
        // token endpoint checks both.
        if (redirect == null || !clientId.equals(f.get("client_id")) || !clientSecret.equals(f.get("client_secret")))
        {
            reply(x, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        JwtClaims c = new JwtClaims();
        c.setIssuer(base);
        c.setSubject(userName);
        c.setAudience(clientId);
        c.setIssuedAtToNow();
        c.setExpirationTimeMinutesInTheFuture(5);
        c.setClaim("email", userName + "@example.com");
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(c.toJson());
        jws.setKey(key.getPrivateKey());
        jws.setKeyIdHeaderValue(key.getKeyId());
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        try
        {
            // The response has no access_token, which a standard OAuth 2.0 token response always
            // includes.
            reply(x, 200, "{\"token_type\":\"Bearer\",\"id_token\":\"" + jws.getCompactSerialization() + "\"}");
        }
        catch (JoseException e)
        {
            reply(x, 500, "{\"error\":\"server_error\"}");
        }
    }

    private static void reply(HttpExchange x, int status, String body) throws IOException
    {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("Content-Type", "application/json");
        x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0)
        {
            try (OutputStream out = x.getResponseBody())
            {
                out.write(b);
            }
        }
        x.close();
    }

    @Override
    public void close()
    {
        server.stop(0);
    }
}
