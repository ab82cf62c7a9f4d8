/*
 * Implements the server side of an OpenID Connect authorization-code login as stateless static
 * helpers. The provider's discovery document is fetched on every call that needs an endpoint, and
 * is read for the authorization, token and key-set URLs. The code returned to a callback path is
 * exchanged at the token endpoint over a short-lived Jetty client. The id_token is then pulled
 * from the JSON reply, verified against the provider's published keys into claims, and an identity
 * is read from the configured claim. The remaining helpers build redirect URLs, random state
 * strings, form bodies and no-cache or plain-text responses.
 */
package com.tibco.ep.security.realm.oidc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tibco.ep.dtm.logging.LoggingCategories;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.MasterSecretManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Response;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpContentResponse;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.util.UrlEncoded;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.jwt.consumer.JwtContext;
import org.jose4j.jwt.consumer.Validator;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container for useful OIDC information and functionality
 */
@SuppressWarnings("javadoc")
final class OIDCService {
    private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(OIDCService.class);

    /**
     * Shared by every call; it is only used to parse JSON text into trees.
     */
    private static ObjectMapper jsonParser = new ObjectMapper();

    /**
     * Used by both random-string generators when no length is given.
     */
    private static final int DEFAULT_RANDOM_STRING_LENGTH = 64;
    
    static final String LV_CONTEXT_PATH = "/lv";
    static final String LV_OIDC_CALLBACK_PATH = LV_CONTEXT_PATH + "/oidc/callback";
    
    /**
     * Used with String.matches, which must match the whole URI, so only paths such as
     * "/oidc/v2/callback" pass.
     */
    private static final String WS_OIDC_CALLBACK_PATH = "(/oidc/v)[0-9]+(/callback)$";
    
    static final String OIDC_ISSUER_PARAM = "issuer";
    static final String OIDC_STATE_PARAM = "state";
    
    static final String OIDC_QUERY_CODE_PARAM = "code";
    static final String OIDC_QUERY_CLIENT_ID_PARAM = "client_id";
    static final String OIDC_QUERY_CLIENT_SECRET_PARAM = "client_secret"; // nosonar it's a formal parameter name (@S2068)
    static final String OIDC_QUERY_RESPONSE_TYPE_PARAM = "response_type";
    static final String OIDC_QUERY_SCOPE_PARAM = "scope";
    static final String OIDC_QUERY_REDIRECT_URI_PARAM = "redirect_uri";
    static final String OIDC_QUERY_GRANT_TYPE_PARAM = "grant_type";
    static final String OIDC_QUERY_ID_TOKEN_PARAM = "id_token";
    
    static final String OIDC_JWK_KID_PARAM = "kid";
    static final String OIDC_JWT_SUB_PARAM = "sub";
    
    static final String OIDC_DISCOVERY_AUTHORIZATION_ENDPOINT_PARAM = "authorization_endpoint";
    static final String OIDC_DISCOVERY_TOKEN_ENDPOINT_PARAM = "token_endpoint";
    private static final String OIDC_DISCOVERY_USERINFO_ENDPOINT_PARAM = "userinfo_endpoint";
    private static final String OIDC_DISCOVERY_MFA_CHALLENGE_ENDPOINT_PARAM = "mfa_challenge_endpoint";
    static final String OIDC_DISCOVERY_JWKS_URI_PARAM = "jwks_uri";
    private static final String OIDC_DISCOVERY_REGISTRATION_ENDPOINT_PARAM = "registration_endpoint";
    private static final String OIDC_DISCOVERY_SCOPES_SUPPORTED_PARAM = "scopes_supported";
    private static final String OIDC_DISCOVERY_RESPONSE_TYPES_SUPPORTED_PARAM = "response_types_supported";
    private static final String OIDC_DISCOVERY_RESPONSE_MODES_SUPPORTED_PARAM = "response_modes_supported";
    private static final String OIDC_DISCOVERY_SUBJECT_TYPES_SUPPORTED_PARAM = "subject_types_supported";
    private static final String OIDC_DISCOVERY_ID_TOKEN_SIGNING_ALG_VALUES_SUPPORTED_PARAM = "id_token_signing_alg_values_supported";
    private static final String OIDC_DISCOVERY_TOKEN_ENDPOINT_AUTH_METHODS_SUPPORTED_PARAM = "token_endpoint_auth_methods_supported";
    private static final String OIDC_DISCOVERY_CLAIMS_SUPPORTED_PARAM = "claims_supported";
    
    private OIDCService() {
    }

    /**
     * A missing key makes get return null and asText then throws NullPointerException; the same
     * holds for the token and JWKS getters below.
     */
    static String getAuthorizationEndpoint(OIDCIdentityProviderConfig info) throws Exception {
        JsonNode discoveryJson = getDiscoveryInfo(info);
        return discoveryJson.get(OIDC_DISCOVERY_AUTHORIZATION_ENDPOINT_PARAM).asText();
    }

    static String getTokenEndpoint(OIDCIdentityProviderConfig info) throws Exception {
        JsonNode discoveryJson = getDiscoveryInfo(info);
        return discoveryJson.get(OIDC_DISCOVERY_TOKEN_ENDPOINT_PARAM).asText();
    }

    static String getJwksUri(OIDCIdentityProviderConfig info) throws Exception {
        JsonNode discoveryJson = getDiscoveryInfo(info);
        return discoveryJson.get(OIDC_DISCOVERY_JWKS_URI_PARAM).asText();
    }
    
    /**
     * The opaque state value sent with the authorization request, 64 characters from
     * secureRandomString.
     */
    static String generateState() {
        return secureRandomString();
    }
    
    static String createRedirectUrlOnThisServer(HttpServletRequest httpRequest, String path) {
        String requestUriWithoutPath = getRequestUrlWithoutPath(httpRequest);
        return String.format("%s%s", requestUriWithoutPath,
                requestUriWithoutPath.endsWith("/") && path.startsWith("/") ? path.substring(1) : path);
    }

    static Response createResponse(Object entity, Response.Status status) {
        Response.ResponseBuilder responseBuilder = Response.status(status);
        return responseBuilder.entity(entity).build();
    }

    /**
     * Redirect responses carry no-cache headers so the browser does not replay a stored redirect.
     */
    static Response redirect(Response.Status status, URI location) {
        return addNoCacheControl(Response.status(status)).location(location).build();
    }

    /**
     * Only parameter names are logged, so the code and client secret values stay out of the trace
     * log; send blocks until the provider answers or the request fails.
     */
    static ContentResponse requestIdToken(Request tokenRequest, Map<String, String> requestParams) throws InterruptedException, TimeoutException, ExecutionException {
        String requestString = OIDCService.buildRequestParamsString(requestParams);
        DEBUG_LOGGER.trace("request id_token using params '{}'", requestParams.keySet());
        tokenRequest.content(new StringContentProvider(requestString));
        DEBUG_LOGGER.trace("request id_token using request '{}'", tokenRequest); // nosemgrep
        return tokenRequest.send();
    }

    private static Response.ResponseBuilder addNoCacheControl(Response.ResponseBuilder responseBuilder) {
        CacheControl cacheControl = new CacheControl();
        cacheControl.setPrivate(true);
        cacheControl.setNoCache(true);
        // Private, no-cache and max-age 0 together keep shared caches and the browser from reusing
        // the response.
        cacheControl.setMaxAge(0);
        return responseBuilder.cacheControl(cacheControl);
    }

    /**
     * Malformed JSON makes readTree throw; valid JSON without an id_token field throws
     * NoSuchElementException naming the provider.
     */
    static String extractJWTStringFromTokenResponseString(String tokenResponseString, String providerName) throws Exception {
        assert (tokenResponseString != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "tokenResponseString");

        JsonNode tokenResponseJson = jsonParser.readTree(tokenResponseString);
        if (!tokenResponseJson.has(OIDC_QUERY_ID_TOKEN_PARAM)) {
            throw new NoSuchElementException(MessageFormat.format(OIDCMessageBundle.OIDC_MISSING_INFO_FROM_IDENTITY_PROVIDER_DIRECT,
                    "TokenResponse",
                    providerName,
                    OIDC_QUERY_ID_TOKEN_PARAM));
        }
        return tokenResponseJson.get(OIDC_QUERY_ID_TOKEN_PARAM).asText();
    }

    /**
     * The JWKS URL comes from a fresh discovery fetch, and HttpsJwks loads the signing keys from
     * it.
     */
    static JwtClaims jwtFromString(String idTokenString, String providerName, OIDCIdentityProviderConfig identityProviderInfo) throws Exception {
        assert (idTokenString != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "idTokenString");

        // process using the Json Web Key Service
        String jwks_uri = getJwksUri(identityProviderInfo);

        JwtConsumerBuilder builder = new JwtConsumerBuilder()
            .registerValidator(new Validator() {
                @Override
                public String validate(JwtContext ctx) {
                    // Returning a message fails validation and returning null passes it; the first
                    // object must carry a kid header, and the claims must contain the configured
                    // identity attribute, which extractIdentity later reads.
                    if (ctx.getJoseObjects().size() > 0
                        && ((JsonWebSignature) ctx.getJoseObjects().get(0)).getHeader(OIDC_JWK_KID_PARAM) == null) {
                        return MessageFormat.format(OIDCMessageBundle.OIDC_MISSING_INFO_FROM_IDENTITY_PROVIDER_DIRECT,
                                "JWT Header", providerName, OIDC_JWK_KID_PARAM);
                    } else if (!ctx.getJwtClaims().hasClaim(identityProviderInfo.getIdentityAttributeName())) {
                        return MessageFormat.format(OIDCMessageBundle.OIDC_MISSING_INFO_FROM_IDENTITY_PROVIDER_DIRECT,
                                "JWT claims", providerName, identityProviderInfo.getIdentityAttributeName());
                    }

                    return null;
                }})
            .setSkipVerificationKeyResolutionOnNone()
            .setRequireExpirationTime()
            .setRequireSubject()
            .setExpectedIssuers(true, (String[]) null)  // null allows any non null issuer
            .setVerificationKeyResolver(new HttpsJwksVerificationKeyResolver(new HttpsJwks(jwks_uri)))
            .setExpectedAudience(identityProviderInfo.getClientID())
            ;
        JwtConsumer consumer = builder.build();

        // Any failed check makes processToClaims throw instead of returning partial claims.
        return consumer.processToClaims(idTokenString);
    }

    /**
     * Nothing is cached, so each endpoint getter costs one HTTP read of the discovery document.
     */
    static JsonNode getDiscoveryInfo(OIDCIdentityProviderConfig identityProviderInfo) throws Exception {
        String discoveryEndpoint = identityProviderInfo.getDocumentDiscoveryURL();
        DEBUG_LOGGER.trace("getting discovery info from endpoint at {}", discoveryEndpoint); // nosemgrep
        String discoveryInfo = readURI(discoveryEndpoint);
        JsonNode discoveryJSON = jsonParser.readTree(discoveryInfo);
        DEBUG_LOGGER.trace("JSON node created, returning it");
        return discoveryJSON;
    }

    /**
     * Returns the raw token-endpoint reply body, or null when a status other than 200 is reported.
     */
    static String getTokenResponseStringFromIP(String code,
                                               OIDCIdentityProviderConfig identityProviderInfo,
                                               HttpServletRequest request) throws Exception {
        // A new client is started per exchange and always stopped in the finally block, even when
        // the request throws.
        SslContextFactory sslContextFactory = new SslContextFactory();
        HttpClient httpClient = new HttpClient(sslContextFactory);
        // Redirects from the token endpoint are not followed, so the form body is posted only to
        // the discovered URL.
        httpClient.setFollowRedirects(false);
        httpClient.start();
        try {

        Request tokenRequest = httpClient.POST(getTokenEndpoint(identityProviderInfo));
        tokenRequest.header(HttpHeader.CONTENT_TYPE, "application/x-www-form-urlencoded");
        tokenRequest.header(HttpHeader.ACCEPT, "application/json");

        // The redirect_uri sent below is this request's own URL, so this method must be called
        // while handling the callback request, e.g. "/lv/oidc/callback" or "/oidc/v1/callback".
        assert request.getRequestURI().equals(LV_OIDC_CALLBACK_PATH) 
               || request.getRequestURI().matches(WS_OIDC_CALLBACK_PATH) : request.getRequestURI();
        String callbackPath = request.getRequestURL().toString();
        // The secret is decrypted only for the form body and is never logged.
        String decryptedClientSecret = decryptClientSecret(identityProviderInfo);

        Map<String, String> tokenRequestParams = new HashMap<>();
        tokenRequestParams.put(OIDC_QUERY_CODE_PARAM, code);
        tokenRequestParams.put(OIDC_QUERY_CLIENT_ID_PARAM, identityProviderInfo.getClientID());
        tokenRequestParams.put(OIDC_QUERY_CLIENT_SECRET_PARAM, decryptedClientSecret);
        tokenRequestParams.put(OIDC_QUERY_REDIRECT_URI_PARAM, callbackPath);
        tokenRequestParams.put(OIDC_QUERY_GRANT_TYPE_PARAM, "authorization_code");
        tokenRequestParams.put(OIDC_QUERY_SCOPE_PARAM, "openid profile email");

        // getTokenEndpoint fetches the discovery document again here, separately from the POST
        // target above.
        DEBUG_LOGGER.debug("requesting id_token from endpoint '{}' with params '{}'", getTokenEndpoint(identityProviderInfo), tokenRequestParams.keySet());
        ContentResponse tokenResponse = requestIdToken(tokenRequest, tokenRequestParams);
        // The status check applies only to HttpContentResponse; other ContentResponse types go
        // straight to their body.
        if (tokenResponse instanceof HttpContentResponse) {
            int responseStatus = ((HttpContentResponse) tokenResponse).getStatus();
            if (responseStatus != 200) {
                return null;
            }
        }
        String tokenResponseString = tokenResponse.getContentAsString();

        DEBUG_LOGGER.trace("token string returned, length {}", tokenResponseString == null ? 0 : tokenResponseString.length());
        return tokenResponseString;
        } finally {
            httpClient.stop();
        }
    }

    /**
     * The claim must split into exactly two parts on the literal delimiter, e.g. "idp|alice" with
     * "|" gives provider "idp" and identity "alice", and the provider must be a key of the
     * subject-provider mappings; otherwise null.
     */
    static String extractIdentity(JwtClaims jwtClaims, OIDCIdentityProviderConfig identityProviderInfo, String delim) {
        // Quoting makes delimiters such as "|" or "." split literally rather than as regex syntax.
        String delim_regex = Pattern.quote(delim);

        String identity = null;
        String identityAttributeName = identityProviderInfo.getIdentityAttributeName();
        String claim = jwtClaims.getClaimValueAsString(identityAttributeName);
        if (claim != null && claim.contains(delim)) {
            // "a|b|c" gives three parts and "idp|" gives one, since split drops trailing empty
            // strings, so both yield null.
            String[] providerAndIdentity = claim.split(delim_regex);
            if (providerAndIdentity.length == 2) {
                String subjectProvider = providerAndIdentity[0];
                if (identityProviderInfo.getSubjectProviderMappings().containsKey(subjectProvider)) {
                    identity = providerAndIdentity[1];
                }
            }
        }
        return identity;
    }

    static void reportToResponse(HttpServletResponse response, int code, String message) {
        // Status and content type are set before the body is written, since writing may commit the
        // response.
        response.setStatus(code);
        response.setContentType("text/plain");
        try {
            // The writer is flushed but not closed; a write failure is only logged at debug level,
            // so callers get no signal.
            PrintWriter writer = new PrintWriter(response.getOutputStream());
            writer.println(message);
            writer.flush();
        } catch (Exception e) {
            DEBUG_LOGGER.debug("failure sending error messages through response {}", response); // nosemgrep
        }
    }

    /**
     * If decryption throws SecurityRuntimeException, a warning is logged and the configured value
     * is used unchanged.
     */
    static String decryptClientSecret(OIDCIdentityProviderConfig identityProviderInfo) {
        String clientSecret = identityProviderInfo.getClientSecret();
        String decryptedClientSecret;
        try {
            decryptedClientSecret = MasterSecretManager.getInstance().decryptIfNeeded(clientSecret);
        } catch (SecurityRuntimeException e) {
            LoggingHelpers.warn(LoggerFactory.getLogger(LoggingCategories.DTM.Security.toString()), e);
            decryptedClientSecret = clientSecret;
        }
        return decryptedClientSecret;
    }

    /**
     * Only values are URL-encoded, keys are appended as given; HashMap iteration order is
     * unspecified, so parameter order in the body varies, e.g.
     * "code=x&grant_type=authorization_code".
     */
    static String buildRequestParamsString(Map<String, String> requestParams) {
        StringBuilder sb = new StringBuilder();
        String delimiter = "";
        for (Map.Entry<String, String> mapEntry : requestParams.entrySet()) {
            sb.append(delimiter + mapEntry.getKey() + "=" + UrlEncoded.encodeString(mapEntry.getValue()));
            delimiter = "&";
        }
        return sb.toString();
    }

    static String secureRandomString() {
        return secureRandomString(DEFAULT_RANDOM_STRING_LENGTH);
    }

    /**
     * Each BigInteger of 150 random bits prints as at most 30 base-32 digits (0-9, a-v), fewer
     * with leading zeros; chunks are appended until the length is reached, about three for 64,
     * then cut to exactly length. Zero gives an empty string and a negative length makes substring
     * throw.
     */
    static String secureRandomString(int length) {
        SecureRandom sr = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(new BigInteger(150, sr).toString(32));
        }
        return sb.substring(0, length);
    }

    static String UUIDString() {
        return UUIDString(DEFAULT_RANDOM_STRING_LENGTH);
    }

    /**
     * Each UUID yields 32 hex digits once hyphens are removed, so the default 64 takes two UUIDs
     * and is then cut to length.
     */
    static String UUIDString(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(UUID.randomUUID().toString().replaceAll("-", ""));
        }
        return sb.substring(0,length);
    }

    static String getRequestUrlWithoutPath(HttpServletRequest httpRequest) {
        String requestURL = httpRequest.getRequestURL().toString();
        String requestURI = httpRequest.getRequestURI();
        int index = requestURL.indexOf(requestURI);
        return (index < 0) ? requestURL : requestURL.substring(0, index+1);
    }

    /**
     * Scanner splits on whitespace and the tokens are joined with no separator, so all whitespace
     * in the fetched content is dropped before parsing.
     */
    static String readURI(String uri) throws MalformedURLException, IOException, URISyntaxException {
        DEBUG_LOGGER.trace("opening OIDC service URI {} as URL stream", uri); // nosemgrep
        StringBuilder sb = new StringBuilder();
        InputStream is = new URI(uri).toURL().openStream();
        DEBUG_LOGGER.trace("stream open, scanning stream content");
        try (Scanner scanner = new Scanner(is)) {
            while (scanner.hasNext()) {
                sb.append(scanner.next());
            }
        } finally {
            // The stream is closed here as well as by the scanner, so it is closed even if
            // creating the scanner fails.
            is.close();
        }
        DEBUG_LOGGER.trace("result content is: {}", sb.toString()); // nosemgrep
        return sb.toString();
    }

}
