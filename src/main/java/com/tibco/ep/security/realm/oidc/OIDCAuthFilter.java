/*
 * Authenticates web requests with OpenID Connect, using either a bearer JWT in the Authorization
 * header or an identity provider's access code swapped for a JWT. onAccessDenied picks the route.
 * Requests with neither credential go to the fallback filter for "/lv" URIs and otherwise get a
 * 401 challenge, while the rest go through Shiro's executeLogin, which calls createToken.
 * createToken validates the callback "state" against pending authentications held by OIDCAPI, then
 * obtains and parses the JWT, checks the issuer and identity claim, and returns an OIDCAuthToken.
 * Each failure writes an HTTP status and returns NullToken.
 */
package com.tibco.ep.security.realm.oidc;

import com.tibco.ep.security.realm.PreauthenticatedToken;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.web.filter.authc.AuthenticationFilter;
import org.apache.shiro.web.filter.authc.BearerHttpAuthenticationFilter;
import org.apache.shiro.web.util.WebUtils;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class OIDCAuthFilter extends BearerHttpAuthenticationFilter {
    private static final Logger LOGGER = LoggerFactory.getLogger(OIDCAuthFilter.class);
    /**
     * One shared placeholder, returned by createToken on every failure instead of null.
     */
    private static final NullToken INVALID_TOKEN = NullToken.instance;
    private static final String BEARER_SCHEME_NAME = "Bearer";
    private static final String AUTHORIZATION_HEADER_NAME = "Authorization";

    /**
     * Filter of the fallback realm, used for "/lv" requests that carry no OIDC credentials; the
     * constructor asserts that it is non-null.
     */
    private final AuthenticationFilter fallbackFilter;
    private final OIDCAPI oidcAPI;

    OIDCAuthFilter(OIDCAPI oidcAPI, AuthenticationFilter fallbackFilter) {
        assert fallbackFilter != null : this;
        this.fallbackFilter = fallbackFilter;
        this.oidcAPI = oidcAPI;
    }

    @Override
    protected AuthenticationToken createToken(final ServletRequest request, final ServletResponse response) {
        final Map<String, String[]> parameters = request.getParameterMap();
        LOGGER.trace("creating token with parameters: {} ", parameters);

        // checkStateValid has already written a 400 or 401 response when it returns false, so only
        // the placeholder token is returned here.
        if (!this.checkStateValid(parameters, request.getRemoteAddr(), response)) {
            LOGGER.debug("state invalid, returning NullToken");
            return INVALID_TOKEN;
        }

        // get state as it is now valid
        final String state = parameters.get("state")[0];
        // pending authorisation
        // - contains info required for get JWT
        final OIDCAPI.PendingAuthentication pa = oidcAPI.getPendingAuthentication(state);
        // The pending authentication found for this state names the configured identity provider
        // that the callback belongs to.
        final String providerName = pa.getProviderName();
        final OIDCIdentityProviderConfig identityProviderInfo = oidcAPI.identityProviderForName(providerName);

        String tokenString = null;
        JwtClaims jwt = null;
        final HttpServletRequest httpRequest = WebUtils.toHttp(request);
        final HttpServletResponse httpResponse = WebUtils.toHttp(response);
        // get JWT string
        try {
            // check request for JWT

            final String authorizationHeader = httpRequest.getHeader(AUTHORIZATION_HEADER_NAME);
            // For example, "Bearer abc.def.ghi" is cut after "Bearer" plus one separator
            // character, leaving "abc.def.ghi"; the prefix test is case sensitive.
            if (authorizationHeader != null && authorizationHeader.startsWith(BEARER_SCHEME_NAME)) {
                // bearer token is assumed to be a JWT
                LOGGER.debug("incoming request contains a jwt in authorization header with bearer scheme");
                tokenString = authorizationHeader.substring(BEARER_SCHEME_NAME.length() + 1);
            } else {
                // no JWT in Authorisation header
                // identity provider has returned with an access code
                // - use to get JWT from provider
                LOGGER.debug("incoming request contains an access code to be swapped for a JWT");

                // Without a header JWT, onAccessDenied only reaches the login after checkCodeValid
                // has accepted exactly one non-null code, so the first element is that code.
                final String[] codes = parameters.get("code");
                final String code = codes[0];

                // Exchanges the code with the identity provider for its token response, then pulls
                // the JWT string out of that response.
                final String tokenResponseString = OIDCService.getTokenResponseStringFromIP(code,
                        identityProviderInfo, httpRequest);
                tokenString = OIDCService.extractJWTStringFromTokenResponseString(tokenResponseString, providerName);
            }

            LOGGER.debug("id_token string found: {}", tokenString != null);

            // A missing JWT string is answered with 401 and an empty message.
            if (tokenString == null) {
                OIDCService.reportToResponse(httpResponse, 401, "");
                return INVALID_TOKEN;
            }

            // generate JWT from string
            jwt = OIDCService.jwtFromString(tokenString, providerName, identityProviderInfo);

            LOGGER.debug("decoded jwt parsed: {}", jwt);
        } catch (Exception e) {
            OIDCService.reportToResponse(httpResponse, 401, "");
            return INVALID_TOKEN;
        }

        // A second state gate for the same pending authentication, which must now move on from
        // OBTAIN_ID_TOKEN; a failure is answered with 400.
        if (!oidcAPI.getPendingAuthentication(state).advanceAuthenticationStateFrom(
                OIDCAPI.PendingAuthentication.AuthenticationState.OBTAIN_ID_TOKEN)) {
            LOGGER.debug("pending authentication state error from provider {}", providerName);

            final String message = "authentication session token mismatch";
            OIDCService.reportToResponse(httpResponse, 400, "authentication session token mismatch");
            return INVALID_TOKEN;
        }

        // which attribute to use as identity attribute
        String identityAttributeName = identityProviderInfo.getIdentityAttributeName();
        LOGGER.debug("Using \"{}\" attribute as the principal's identity.", identityAttributeName);

        String issuer = null;
        // A malformed issuer claim is swallowed, leaving issuer null, so it is reported below as
        // missing with a 500.
        try {
            issuer = jwt.getIssuer();
        } catch (MalformedClaimException e) {
        }
        if (issuer == null) {
            OIDCService.reportToResponse(httpResponse, 500, MessageFormat
                    .format(OIDCMessageBundle.OIDC_MISSING_INFO_FROM_IDENTITY_PROVIDER_DIRECT, "JWT", providerName, "issuer"));
            return INVALID_TOKEN;
        }
        // The configured identity attribute must be present as a claim, otherwise a 500 reports
        // that the provider did not send it.
        if (!jwt.hasClaim(identityAttributeName)) {
            OIDCService.reportToResponse(httpResponse, 500,
                    MessageFormat.format(OIDCMessageBundle.OIDC_MISSING_INFO_FROM_IDENTITY_PROVIDER_DIRECT,
                    "JWT claims", providerName, identityAttributeName));
            return INVALID_TOKEN;
        }

        String identity = null;
        // Only the "sub" attribute with a non-empty subject provider mapping uses mapped
        // extraction, with "|" as the separator; every other case reads the claim value as a plain
        // string.
        if (identityAttributeName.equals("sub") && (identityProviderInfo.getSubjectProviderMappings() != null)
                && !identityProviderInfo.getSubjectProviderMappings().isEmpty()) {
            // we should get the subject - this might be provider-mapped...
            identity = OIDCService.extractIdentity(jwt, identityProviderInfo, "|");
        } else {
            // we should get some other value from the claims
            identity = jwt.getClaimValueAsString(identityAttributeName);
        }

        // The token carries the issuer and identity but no password, and its host comes from
        // Shiro's getHost for the request.
        AuthenticationToken authenticationToken = new OIDCAuthToken(issuer, identity, this.getHost(request));

        LOGGER.debug("authentication token for subject with state {} is {}", state, authenticationToken);

        return authenticationToken;
    }

    /**
     * Validates the "state" request parameter; on any failure it writes the error status and
     * message to the response itself, then returns false.
     */
    private boolean checkStateValid(final Map<String, String[]> parameters, final String forwardRemoteAddr,
            final ServletResponse response) {
        assert parameters != null : this + " incoming request does not have any parameters";
        final String[] states = parameters.get("state");
        final HttpServletResponse httpResponse = WebUtils.toHttp(response);
        String dataObjectName = OIDCMessageBundle.OIDC_CALLBACK_DATA_WITH_CODE_DESC;

        // get state
        String state = null;
        // Exactly one state value is accepted; for example "?state=a&state=b" gives length 2 and
        // is rejected with 400, as is a request with no state at all.
        if (states == null || states.length != 1) {
            LOGGER.debug("Identity provider failed to provide a '{}' parameter. Parameters: '{}'", "state",
                    parameters);

            OIDCService.reportToResponse(httpResponse, 400, MessageFormat.format(
                    OIDCMessageBundle.OIDC_MISSING_INFO_FROM_IDENTITY_PROVIDER_FORWARD, dataObjectName,
                    forwardRemoteAddr, "state"));
            return false;
        }

        // check state
        state = states[0];
        if (state == null) {
            LOGGER.debug("Authentication state not found");

            // the location is the IP address forwarding the states
            OIDCService.reportToResponse(
                    httpResponse,
                    400,
                    MessageFormat.format(OIDCMessageBundle.OIDC_MISSING_INFO_FROM_IDENTITY_PROVIDER_FORWARD,
                            dataObjectName, forwardRemoteAddr, "state"));
            return false;
        }
        // A state that has no pending authentication in OIDCAPI is rejected with 400.
        if (!oidcAPI.hasPendingAuthentication(state)) {
            LOGGER.debug("Authentication request '{}' fake", state);

            // the location is the IP address forwarding the states
            OIDCService.reportToResponse(
                    httpResponse,
                    400,
                    MessageFormat.format(OIDCMessageBundle.OIDC_MISSING_INFO_FROM_IDENTITY_PROVIDER_FORWARD,
                            dataObjectName, forwardRemoteAddr, "state"));
            return false;
        }

        final OIDCAPI.PendingAuthentication pendingAuthentication = oidcAPI.getPendingAuthentication(state);

        // the pending authentication must be waiting for the callback,
        // otherwise it has timed out or is in an unexpected state
        if (!pendingAuthentication
                .advanceAuthenticationStateFrom(OIDCAPI.PendingAuthentication.AuthenticationState.WAIT_FOR_CALLBACK)) {
            LOGGER.trace("Authentication state for {} is at {} ", state, pendingAuthentication.getAuthenticationState());

            String message = "";

            // A timed-out request is answered with 401, and any other unexpected state with 400.
            if (pendingAuthentication.getAuthenticationState() == OIDCAPI.PendingAuthentication.AuthenticationState.TIMEOUT) {
                LOGGER.trace("Authentication request '{}' timed out", state);

                message = MessageFormat.format(OIDCMessageBundle.OIDC_AUTHENTICATION_TIMEOUT, state);

                OIDCService.reportToResponse(httpResponse, 401, message);
            } else {
                LOGGER.trace("pending authentication state error for session token {}", parameters.get(
                        "state")[0]);

                message = MessageFormat.format(OIDCMessageBundle.OIDC_PENDING_AUTHENTICATION_STATE_ERROR, state);
                OIDCService.reportToResponse(httpResponse, 400, message);
            }

            return false;
        }
        return true;
    }

    // handle request from client that does not contain authorization headers
    @Override
    protected boolean onAccessDenied(final ServletRequest request, final ServletResponse response) throws Exception {
        // A non-HTTP request cannot be challenged, so the message goes to the raw output stream
        // and access is denied.
        if (!(request instanceof HttpServletRequest)) {
            final String message = MessageFormat
                    .format(OIDCMessageBundle.OIDC_INCOMING_REQUEST_NON_HTTP, request.getClass().getName());
            LOGGER.debug(message);
            try {
                new PrintWriter(response.getOutputStream()).println(message);
            } catch (IOException e) {
                LOGGER.debug("Cannot properly send error message for non http authentication request.");
                LOGGER.debug(e.toString());
            }

            return false;
        }

        final HttpServletRequest httpRequest = WebUtils.toHttp(request);
        final HttpServletResponse httpResponse = WebUtils.toHttp(response);

        // check if call-back contains an access code, or Authorisation header with JWT

        final String authorizationHeader = httpRequest.getHeader(AUTHORIZATION_HEADER_NAME);
        final Map<String, String[]> parameters = request.getParameterMap();

        // As in createToken, only the case-sensitive "Bearer" prefix counts as a header JWT.
        final boolean jwtInHeader = (authorizationHeader != null && authorizationHeader.startsWith(BEARER_SCHEME_NAME));
        // The code is checked only when no header JWT is present and a code parameter was sent,
        // so a request handled by the header JWT, the fallback or the challenge gets no 400.
        final boolean codeInHeader = !jwtInHeader && parameters.get("code") != null
                && checkCodeValid(parameters, request.getRemoteAddr(), response);

        // With neither credential, "/lv" URIs are handed to the fallback filter with a null mapped
        // value, and its result is returned as it stands.
        if (!jwtInHeader && !codeInHeader) {
            // delegate to fallback realm for "/lv" requests
            if (httpRequest.getRequestURI().startsWith("/lv")) {
                LOGGER.debug("fallback realm filter available, delegating to it");

                return fallbackFilter.onPreHandle(httpRequest, httpResponse, null);
            }

            LOGGER.debug("no access code present, or no JWT in authorization header");
            // All other requests get the 401 challenge, and the filter chain stops.
            return sendChallenge(request, response);
        } else if (executeLogin(request, response)) {
            // login succeeded

            LOGGER.debug("Request from {} authorized", request.getRemoteAddr());
            // executeLogin ran createToken and a Shiro login, and true means that login succeeded.
            return true;
        } else {

            // login failed

            LOGGER.debug("Request from {} unauthorized", request.getRemoteAddr());
            // A status other than 200 was already set by createToken or checkCodeValid and is
            // kept; only an untouched response is turned into 401.
            if (httpResponse.getStatus() == 200) {
                OIDCService.reportToResponse(httpResponse, 401, "");
            }
            return false;
        }
    }

    /**
     * Checks the "code" parameter the same way checkStateValid checks "state", writing 400 itself
     * on failure; it does not contact the provider.
     */
    private boolean checkCodeValid(final Map<String, String[]> parameters, final String forwardRemoteAddr,
            final ServletResponse response) {
        // get code
        final String[] codes = parameters.get("code");
        final HttpServletResponse httpResponse = WebUtils.toHttp(response);

        String dataObjectName = OIDCMessageBundle.OIDC_CALLBACK_DATA_WITH_CODE_DESC;

        // Exactly one code value is required, so two or more values are rejected with 400, just
        // like a missing parameter.
        if (codes == null || codes.length != 1) {
            LOGGER.debug("Identity provider failed to provide a '{}' parameter. Parameters: '{}'", "code",
                    parameters);

            // the location is the IP address forwarding the states
            OIDCService.reportToResponse(
                    httpResponse,
                    HttpServletResponse.SC_BAD_REQUEST,
                    MessageFormat.format(OIDCMessageBundle.OIDC_MISSING_INFO_FROM_IDENTITY_PROVIDER_FORWARD,
                            dataObjectName, forwardRemoteAddr, "code"));
            LOGGER.trace("HTTP response code set to '{}'", Integer.valueOf(HttpServletResponse.SC_BAD_REQUEST));
            return false;
        }

        // check code
        final String code = codes[0];
        // A null element gets the same 400 message naming the "code" parameter.
        if (code == null) {
            LOGGER.debug("Authentication state not found");

            // the location is the IP address forwarding the states
            OIDCService.reportToResponse(
                    httpResponse,
                    HttpServletResponse.SC_BAD_REQUEST,
                    MessageFormat.format(OIDCMessageBundle.OIDC_MISSING_INFO_FROM_IDENTITY_PROVIDER_FORWARD,
                            dataObjectName, forwardRemoteAddr, "code"));
            return false;

        }

        return true;
    }

    // failed to supply authorization header
    // - send error response
    @Override
    protected boolean sendChallenge(final ServletRequest request, final ServletResponse response) {
        LOGGER.debug("Authentication required: sending 401 Authentication challenge response.");

        final HttpServletResponse httpResponse = WebUtils.toHttp(response);
        // Sets 401 directly, without the superclass challenge, and the header is added below.
        httpResponse.setStatus(Response.Status.UNAUTHORIZED.getStatusCode());

        // For example, with scheme "Bearer" and a filter named "oidc", the header is Bearer
        // realm="oidc"; OIDCRealm.getFilter sets that name.
        final String authcHeader = String.format("%s realm=\"%s\"", getAuthcScheme(), getName());
        httpResponse.setHeader("WWW-Authenticate", authcHeader);

        // Returning false stops the filter chain, so the request is not processed any further.
        return false;
    }

    /**
     * Token for an identity already proven by a parsed JWT; it is marked as PreauthenticatedToken
     * and carries no password.
     */
    static class OIDCAuthToken extends UsernamePasswordToken implements PreauthenticatedToken {
        private static final long serialVersionUID = -1L;

        private final String issuer;
        private final String identity;

        /**
         * Creates an authentication token for use with a Shiro Realm.
         *
         * @param issuer
         *            The issuer of the identity that has been asserted.
         * @param identity
         *            The identity that has been verified.
         * @param host
         *            The remote host the token is associated with.
         */
        OIDCAuthToken(final String issuer, final String identity, final String host) {
            this.issuer = issuer;
            this.identity = identity;
            this.setHost(host);
        }

        /**
         * The asserted identity serves as the Shiro username, while the issuer appears only in
         * toString.
         */
        @Override
        public String getUsername() {
            return identity;
        }

        @Override
        public String toString() {
            return String.format("OpenIDConnectToken : issuer: \"%s\", identity \"%s\", host \"%s\"", this.issuer,
                    this.identity, this.getHost());
        }
    }

    /**
     * Empty-credential token used as the failure placeholder; the private constructor means the
     * static instance is the only one created.
     */
    static class NullToken extends UsernamePasswordToken {
        static final NullToken instance = new NullToken();
        private static final long serialVersionUID = -1L;

        private NullToken() {
            super("", "");
        }

        /**
         * Returns an empty string rather than a char array.
         */
        @Override
        public Object getCredentials() {
            return "";
        }

        @Override
        public String toString() {
            return String.format("NullToken");
        }

        /**
         * Every NullToken equals every other, which is consistent with the constant hash code
         * below.
         */
        @Override
        public boolean equals(final Object other) {
            return other instanceof NullToken;
        }

        @Override
        public int hashCode() {
            return 0;
        }
    }
}
