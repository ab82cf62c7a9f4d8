package com.tibco.ep.security.realm.tropos;

import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.realm.PreauthenticatedToken;

import java.io.PrintWriter;
import java.text.MessageFormat;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.web.filter.authc.AuthenticationFilter;
import org.apache.shiro.web.filter.authc.BasicHttpAuthenticationFilter;
import org.apache.shiro.web.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the filter used by the {@link TroposRealm}.
 */
class TroposAuthenticationFilter extends BasicHttpAuthenticationFilter {

    /**
     * This is a Shiro Authentication Token used to authenticate users whose JWT has already been validated. This class
     * is used by this Filter and the {@link TroposRealm} to pass the authenticated principal to the Shiro Framework.
     */
    public static final class TroposAuthenticationToken extends UsernamePasswordToken implements PreauthenticatedToken {

        private static final long serialVersionUID = 5773800713406984038L;

        /**
         * Creates a token with an empty password and the remember me option set.
         * 
         * @param principal
         *                      the full name of the principal
         * @param host
         *                      the host of the client from which the token is being set. Can be null.
         */
        public TroposAuthenticationToken(final String principal, final String host) {
            super(principal, new char[0], true, host);
        }

        @Override
        public Object getCredentials() {
            // Returns the token itself instead of the empty password, so whatever compares
            // credentials for this token receives the token object.
            return this;
        }
    }

    private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(TroposAuthenticationFilter.class);

    /**
     * The expected MIME media type for JWT exchange operations.
     */
    static final String APP_JSON = "Application/Json";

    /**
     * The name of the header item, from requests, containing the JSON Web Token.
     */
    static final String JWT_TOKEN_HEADER = "X-Atmosphere-Token";

    /**
     * The request attribute name under which the principal extracted from the validated JWT is stored.
     */
    private static final String SHIRO_PRINCIPAL_ATTR = "___SHIRO_PRINCIPAL";

    /**
     * The realm that owns this filter.
     */
    private final TroposRealm owningRealm;

    private final AuthenticationFilter fallbackFilter;

    TroposAuthenticationFilter(final TroposRealm owningRealm, AuthenticationFilter fallbackFilter) {
        // Checked only when assertions are enabled.
        assert owningRealm != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "owningRealm");
        this.owningRealm = owningRealm;
        // May be null; then every request without a JWT is rejected by validate().
        this.fallbackFilter = fallbackFilter;
    }

    TroposRealm getOwningRealm() {
        return owningRealm;
    }

    @Override
    protected AuthenticationToken createToken(final ServletRequest request, final ServletResponse response) {
        assert request != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "request");
        assert response != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "response");

        // The principal is read from the attribute that validate() stores; Shiro's executeLogin()
        // calls createToken(), so validate() must succeed first or the principal here is null.
        return new TroposAuthenticationToken((String) request.getAttribute(SHIRO_PRINCIPAL_ATTR), getHost(request));
    }

    @Override
    protected boolean onAccessDenied(final ServletRequest request, final ServletResponse response) throws Exception {
        assert request != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "request");
        assert response != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "response");

        // Requests without a JWT may be authenticated by the fallback realm filter, if one is configured.

        String jwtToken = WebUtils.toHttp(request).getHeader(JWT_TOKEN_HEADER);
        if (jwtToken == null) {

            HttpServletRequest httpRequest = WebUtils.toHttp(request);

            // if the fallback realm did NOT authenticate,
            // then tropos realm must return false b/c request was unauthorized :

            if (fallbackFilter != null) {

                HttpServletResponse httpResponse = WebUtils.toHttp(response);

                // delegate authentication to fallback realm filter
                DEBUG_LOGGER.debug("fallback realm filter available, delegating LV request to it");
                try {
                    // The fallback's result is returned as is, so a request without a JWT never
                    // reaches validate() when a fallback exists; if the fallback denies access,
                    // any response body comes from the fallback. No mapped value is passed.
                    return fallbackFilter.onPreHandle(httpRequest, httpResponse, null);
                } catch (Exception exc) {
                    // report the failure as a missing JWT header
                    setBadRequestResponse(response,
                            MessageFormat.format(TroposMessageBundle.TROPOS_REALM_MISSING_JWT, JWT_TOKEN_HEADER));
                    // Any exception from the fallback is reported to the client as a 400 for a
                    // missing JWT header.
                    return false;
                }
            }
        }

        // With no fallback configured, a request without a JWT reaches validate() and is answered
        // with 400.
        if (!validate(request, response)) {
            return false;
        }

        if (!executeLogin(request, response)) {
            // A valid JWT whose login still fails gets 403 with no body, unlike the 400 used for
            // header and JWT errors.
            setUnauthorizedResponse(response);
            return false;
        }

        return true;
    }

    /**
     * Verifies the received JWT and extracts the principal
     * 
     * @param request
     *            the incoming request
     * @param response
     *            the response, which receives the error message on failure
     * @return true if the JWT was present and valid
     */
    private boolean validate(final ServletRequest request, final ServletResponse response) {
        // Used only in debug messages.
        String path = WebUtils.toHttp(request).getContextPath() + WebUtils.toHttp(request).getPathInfo();

        final String jwtToken = WebUtils.toHttp(request).getHeader(JWT_TOKEN_HEADER);

        if (jwtToken == null) {
            DEBUG_LOGGER.debug("no {} header with JWT authorization info, sending bad-request response for {}", JWT_TOKEN_HEADER, path);

            setBadRequestResponse(response, MessageFormat.format(TroposMessageBundle.TROPOS_REALM_MISSING_JWT, JWT_TOKEN_HEADER));
            return false;
        }

        String serverName = request.getServerName();

        DEBUG_LOGGER.debug("verifying Tropos JWT in request for \"{}\" {}", serverName, path);

        // validateJWT reports failures by throwing.
        String shiroPrincipal;
        try {
            shiroPrincipal = owningRealm.validateJWT(jwtToken);
        } catch (SecurityRuntimeException exc) {
            // Any SecurityRuntimeException from JWT checking becomes a 400 whose errorMsg is the
            // exception rendered as text.
            setBadRequestResponse(response, LoggingHelpers.throwableToString(exc, true, null));
            return false;
        }

        DEBUG_LOGGER.debug("JWT validation complete for \"{}\" {}, Shiro principal is \"{}\"", serverName, path, shiroPrincipal);

        // Stored on the request so createToken() can read it during the executeLogin() call that
        // follows.
        request.setAttribute(SHIRO_PRINCIPAL_ATTR, shiroPrincipal);

        // The JSON content type is set on success too, before the request continues down the
        // chain.
        response.setContentType(APP_JSON);

        return true;
    }

    private void setBadRequestResponse(final ServletResponse response, final String errorMessage) {
        WebUtils.toHttp(response).setStatus(HttpServletResponse.SC_BAD_REQUEST);
        response.setContentType(APP_JSON);

        // Closing the writer ends the response body; a failure to write is only logged at debug
        // level and the status set above still stands.
        try (PrintWriter pw = response.getWriter()) {
            pw.println("Error {");
            pw.println(String.format("  \"errorMsg\" : \"%s\"", errorMessage));
            pw.println("}");
        } catch (Exception e) {
            DEBUG_LOGGER.debug("failure sending error messages through response {}", response, e);
        }

    }

    /**
     * @param response
     *            the HTTP response to be returned to the client
     */
    private void setUnauthorizedResponse(final ServletResponse response) {
        WebUtils.toHttp(response).setStatus(HttpServletResponse.SC_FORBIDDEN);
    }

}
