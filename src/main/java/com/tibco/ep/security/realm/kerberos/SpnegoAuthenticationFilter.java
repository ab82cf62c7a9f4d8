package com.tibco.ep.security.realm.kerberos;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.realm.PreauthenticatedToken;

import java.text.MessageFormat;
import java.util.Base64;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.web.filter.authc.AuthenticatingFilter;
import org.apache.shiro.web.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shiro authentication filter implementing the SPNEGO protocol for HTTP
 * requests.
 */
public class SpnegoAuthenticationFilter extends AuthenticatingFilter {

	/**
	 * Use a custom token so that we can denote that it is a preauthenticated token.
	 */
	public static final class SpnegoAuthenticationToken extends UsernamePasswordToken implements
			PreauthenticatedToken {

		private static final long serialVersionUID = 5773800713406984038L;

		/**
		 * The token is built with rememberMe set to true.
		 */
		public SpnegoAuthenticationToken(String principal, final String host) {
			// the password will be an empty array of chars since it is needed in order
			// to call the parent, even though it is not used
			super(principal, new char[0], true, host);
		}


		// the token itself serves as the credentials
		@Override
		public Object getCredentials() {
			return this;
		}
	}

	private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(SpnegoAuthenticationFilter.class);

	private static final String AUTHORIZATION_HEADER = "Authorization";
	private static final String AUTHENTICATE_HEADER = "WWW-Authenticate";
	/**
	 * Request attribute that carries the principal from negotiate to createToken within one
	 * request.
	 */
	private static final String SHIRO_PRINCIPAL_ATTR = "___SHIRO_PRINCIPAL";
	private static final String SPNEGO_AUTH_SCHEME = "Negotiate";

	private final SpnegoNegotiator negotiator;

	/**
	 * Package-accessible constructor to ensure only classes in this
	 * package can create this class.
	 *
	 * @param negotiator SPNEGO negotiator to use, must not be <code>null</code>.
	 */
	SpnegoAuthenticationFilter(final SpnegoNegotiator negotiator) {
		assert negotiator != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "negotiator");

		this.negotiator = negotiator;
	}


	SpnegoNegotiator getNegotiator() {
		return negotiator;
	}


	@Override
	protected AuthenticationToken createToken(ServletRequest request, ServletResponse response) {
		assert request != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "request");
		assert response != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "response");

		// In onAccessDenied this runs only after negotiate has set the attribute; without it the
		// principal here would be null.
		final SpnegoAuthenticationToken authenticationToken = new SpnegoAuthenticationToken((String) request
				.getAttribute(SHIRO_PRINCIPAL_ATTR), getHost(request));
		return authenticationToken;
	}


	@Override
	protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws Exception {
		assert request != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "request");
		assert response != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "response");

		// negotiate has already written the 401 response whenever it returns false, so nothing
		// more is set here.
		if (!negotiate(request, response)) {
			return false;
		}

		/*
		 * Establish a Shiro subject from which to get the principal
		 */
		if (!executeLogin(request, response)) {
			setUnauthorizedResponse(response);
			return false;
		}

		return true;
	}


	/**
	 * Negotiates the client authentication through use of the SPNEGO
	 * protocol.
	 *
	 * @param request Servlet request to use
	 * @param response Servlet response to use
	 * @return <code>true</code> if negotiation was successful, <code>false</code> if not.
	 * @throws Exception if there was an error in the login process
	 */
	private boolean negotiate(final ServletRequest request, final ServletResponse response) throws Exception {
		/*
		 * Build a request path to use in diagnostic messages
		 */
		final String path =
				WebUtils.toHttp(request).getContextPath() + WebUtils.toHttp(request).getPathInfo();

		/*
		 * Extract client authentication data
		 */
		final String authHeader = WebUtils.toHttp(request).getHeader(AUTHORIZATION_HEADER);
		// A missing header is the normal first request: the 401 with a bare Negotiate challenge
		// asks the client to start SPNEGO.
		if (authHeader == null) {
			DEBUG_LOGGER.debug("no authorization info, sending unauthorized with SPNEGO \"{}\" request for {}",
					SPNEGO_AUTH_SCHEME, path);
			setUnauthorizedResponse(response);
			return false;
		}

		/*
		 * Parse client authentication data, setting response headers if needed
		 */
		final int idx = authHeader.indexOf(' ');
		// Rejects a header with no space or whose first space is its last character, e.g.
		// "Negotiate" or "Negotiate ", since neither carries a token.
		if (idx == -1 || idx == authHeader.length() - 1) {
			DEBUG_LOGGER.error("invalid authorization info, sending unauthorized with SPNEGO \"{}\" request for {}",
					SPNEGO_AUTH_SCHEME, path);
			setUnauthorizedResponse(response);
			return false;
		}

		final String authScheme = authHeader.substring(0, idx);
		// The scheme match is case-sensitive, so "negotiate" is refused.
		if (!authScheme.equals(SPNEGO_AUTH_SCHEME)) {
			DEBUG_LOGGER.debug("wrong scheme \"{}\", sending unauthorized with SPNEGO \"{}\" request for {}",
					authScheme, SPNEGO_AUTH_SCHEME, path);
			setUnauthorizedResponse(response);
			return false;
		}

		byte[] authData;
		try {
			// Everything after the first space is decoded, so an extra space before the token
			// makes decoding fail.
			authData = Base64.getDecoder().decode(authHeader.substring(idx + 1));
		} catch (IllegalArgumentException e) {
			DEBUG_LOGGER.error(
					"invalid authentication data is not Base64 encoded, sending unauthorized SPNEGO \"{}\" request for {}",
					SPNEGO_AUTH_SCHEME, path);
			setUnauthorizedResponse(response);
			return false;
		}

		/*
		 * Negotiate the client/server interaction, setting a response
		 * header for SPNEGO negotiation if needed
		 */
		final String serverName = request.getServerName();
		DEBUG_LOGGER.debug("Attempting SPNEGO authentication for request server \"{}\"",
				serverName);

		final SpnegoNegotiationStatus status = negotiator.negotiate(serverName, authData);
		if (status == null) {
			DEBUG_LOGGER.error("SPNEGO is not enabled, sending unauthorized SPNEGO \"{}\" request for {}",
					SPNEGO_AUTH_SCHEME, path);
			setUnauthorizedResponse(response);
			return false;
		}

		if (status.getError() != null) {
			DEBUG_LOGGER.error("SPNEGO negotiation failed due to error, sending unauthorized SPNEGO \"{}\" request for {}",
					SPNEGO_AUTH_SCHEME, path);
			setUnauthorizedResponse(response);
			return false;
		}

		/*
		 * Negotiation has progressed, so send a response to the client
		 */
		final String base64EncodedResponse = Base64.getEncoder().encodeToString(status.getAuthData());
		// This header is sent both while negotiating and on success, so the client also gets the
		// server's final token.
		WebUtils.toHttp(response).setHeader(AUTHENTICATE_HEADER,
				MessageFormat.format("{0} {1}", SPNEGO_AUTH_SCHEME, base64EncodedResponse));

		if (!status.isEstablished()) {
			// the negotiation is not yet complete, so continue by giving the negotiation
			// information to the client
			DEBUG_LOGGER.info(
					"Negotiation status not established, continuing negotiation for {} with response \"{}\"",
					path, base64EncodedResponse);
			// The status is set directly, not through setUnauthorizedResponse, which would replace
			// the header holding the continuation token with the bare scheme.
			WebUtils.toHttp(response).setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return false;
		}

		final String shiroPrincipal = kerberosToShiroPrincipal(status.getPrincipal().getName());
		DEBUG_LOGGER.debug(
				"Negotiation complete for \"{}\" {}, Kerberos principal is \"{}\", Shiro principal is \"{}\"",
				serverName, path, status.getPrincipal().getName(), shiroPrincipal);

		/*
		 * Set principal as an attribute so that the authentication filter can get
		 * it when needed
		 */
		request.setAttribute(SHIRO_PRINCIPAL_ATTR, shiroPrincipal);
		// The attribute set just above must exist before onAccessDenied calls executeLogin, whose
		// createToken reads it.
		return true;
	}


	private void setUnauthorizedResponse(final ServletResponse response) {
		WebUtils.toHttp(response).setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		// A bare scheme with no token is the initial challenge; clients answer it with a new
		// Authorization header.
		WebUtils.toHttp(response).setHeader(AUTHENTICATE_HEADER, SPNEGO_AUTH_SCHEME);
	}


	/**
	 * Changes the specified Kerberos principal into a Shiro principal. This
	 * involves removing any Kerberos realm specified in the principal.
	 *
	 * @param kerberosPrincipal Kerberos principal to use, must not be <code>null</code>.
	 * @return Shiro principal.
	 */
	private String kerberosToShiroPrincipal(final String kerberosPrincipal) {
		final int idx = kerberosPrincipal.indexOf('@');
		if (idx == -1) {
			return kerberosPrincipal;
		} else {
			return kerberosPrincipal.substring(0, idx);
		}
	}
}
