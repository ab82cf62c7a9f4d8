package com.tibco.ep.security.realm;

import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.comm.SecureCommunicationServerConfig;

import java.security.cert.X509Certificate;
import java.text.MessageFormat;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.web.filter.authc.BasicHttpAuthenticationFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic authentication filter that supports client authentication.
 * 
 */
public class BasicAndClientAuthenticationFilter extends BasicHttpAuthenticationFilter {

	private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(BasicAndClientAuthenticationFilter.class);
	/**
	 * This is the servlet attribute for the TLS client certificate chain. The client's own
	 * certificate comes first.
	 */
	private static final String CERT_REQUEST_ATTRIBUTE = "javax.servlet.request.X509Certificate";
	/**
	 * Despite the name, this is read with getParameter (query string or form) in sendChallenge,
	 * not as a header.
	 */
	private static final String X_ATMOSPHERE_TRANSPORT_HEADER = "X-Atmosphere-Transport";
	private static final String X_ATMOSPHERE_TRANSPORT_CLOSE_HEADER_VALUE = "close";
	private static final String X_REQUESTED_WITH_HEADER = "X-Requested-With";
	private static final String X_REQUESTED_WITH_XML_HTTP_REQUEST_HEADER_VALUE = "XMLHttpRequest";

	private final SecureCommunicationServerConfig secureCommunicationConfig;
	private final boolean allowSecureCommunicationClientAuthentication;

	/**
	 * Creates a new basic and client authentication filter with the specified
	 * secure communication and client authentication settings.
	 * 
	 * @param secureCommunicationConfig
	 *            The secure communication configuration, used to determine which
	 *            certificate field to use as the user name. Can be
	 *            <code>null</code>.
	 * @param allowSecureCommunicationClientAuthentication
	 *            If <code>true</code> client authentication certificates will be
	 *            used to authenticate connections if such a certificate is
	 *            present.
	 */
	public BasicAndClientAuthenticationFilter(final SecureCommunicationServerConfig secureCommunicationConfig,
			final boolean allowSecureCommunicationClientAuthentication) {

		super();

		this.secureCommunicationConfig = secureCommunicationConfig;
		this.allowSecureCommunicationClientAuthentication = allowSecureCommunicationClientAuthentication;
	}

	@Override
	public String getAuthcScheme() {
		// Used both as Shiro's expected scheme and in the WWW-Authenticate value built in
		// sendChallenge.
		return "BASIC";
	}

	// We need to extend the basic authentication logic to allow for client
	// certificate authentication.

	@Override
	protected boolean onAccessDenied( final ServletRequest request, final ServletResponse response ) throws Exception {

		assert request != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "request");  //$NON-NLS-1$
		assert response != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "response");  //$NON-NLS-1$

		// A certificate's presence alone picks the path. Without one, Shiro's Basic handling runs
		// unchanged.
		final X509Certificate cert = getClientAuthCertIfAllowed( request );

		// If client authentication is allowed and the client has presented a
		// certificate, use it for authentication.
		if ( cert != null ) {

			DEBUG_LOGGER.debug( "no Shiro session cookie, authentication via client certificate is allowed and client " //$NON-NLS-1$
					+ "authentication certificate is present, beginning certificate-based authentication" ); //$NON-NLS-1$
			// executeLogin calls createToken, which makes the certificate token for this same
			// request.
			if ( executeLogin( request,
					response ) ) {
				return true;
			} else {
				DEBUG_LOGGER.debug( "certificate-based authentication failed, sending HTTP unauthorized response" ); //$NON-NLS-1$
				// On failure, the overridden sendChallenge decides status and header. It returns
				// false, so the filter chain does not continue.
				return sendChallenge( request,
						response );
			}

		} else {

			// Fall back to basic HTTP authentication.
			DEBUG_LOGGER
			.debug( "no Shiro session cookie, authentication via client certificate is not allowed or is but client " //$NON-NLS-1$
					+ "authentication certificate is not present, beginning basic authentication" ); //$NON-NLS-1$
			return super.onAccessDenied( request,
					response );
		}
	}

	/**
	 * Overrides sending a challenge to also note what header was received and to not add an authenticate
	 * challenge header for closed Atmosphere transports, XMLHttpRequest requests or requests referred by the admin UI.
	 */
	@Override
	protected boolean sendChallenge(ServletRequest request, ServletResponse response) {
		assert request != null : MessageFormat.format( SecurityMessageBundle.SECURITY_NULL_VALUE, "request" ); //$NON-NLS-1$
		assert response != null : MessageFormat.format( SecurityMessageBundle.SECURITY_NULL_VALUE, "response" ); //$NON-NLS-1$

		// Non-HTTP requests get neither status nor header, only the false return.
		if(request instanceof HttpServletRequest) {
			HttpServletRequest httpReq = (HttpServletRequest) request;
			String xRequestedWithHeaderValue = httpReq.getHeader(X_REQUESTED_WITH_HEADER);
			String xAtmoshpereHeaderValue = httpReq.getParameter(X_ATMOSPHERE_TRANSPORT_HEADER);
			// This check comes first. When the transport is closing, neither a 401 status nor a
			// header is set.
			if (X_ATMOSPHERE_TRANSPORT_CLOSE_HEADER_VALUE.equalsIgnoreCase(xAtmoshpereHeaderValue)) {
				/*
				 * Don't trigger the authentication challenge in response to requests that have
				 * already been closed.
				 */
				DEBUG_LOGGER.debug("{} value is \"{}\", not setting response authenticate header or unauthorized response code", X_ATMOSPHERE_TRANSPORT_HEADER, xAtmoshpereHeaderValue); //$NON-NLS-1$			
				return false;
			}
			
			// The 401 is kept but WWW-Authenticate is left out, so browsers do not raise their own
			// login dialog for script requests.
			if(X_REQUESTED_WITH_XML_HTTP_REQUEST_HEADER_VALUE.equalsIgnoreCase(xRequestedWithHeaderValue)) {
				/*
				 * Do not trigger the authentication challenge in response to xmlhttp
				 * requests.
				 */
				DEBUG_LOGGER.debug("{} value is \"{}\", not setting response authenticate header but setting unauthorized response code",X_REQUESTED_WITH_HEADER,xRequestedWithHeaderValue); //$NON-NLS-1$
				((HttpServletResponse) response).setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				return false;
			}
			DEBUG_LOGGER.debug("{} value is \"{}\", sending challenge with authenticate header and unauthorized response code",X_REQUESTED_WITH_HEADER,xRequestedWithHeaderValue == null ? "[none]" : xRequestedWithHeaderValue); //$NON-NLS-1$
			((HttpServletResponse) response).setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			//Do not set the authentication header if the referer is the admin-ui
			String referer = httpReq.getHeader("Referer");
			// This is a substring match, so any Referer containing "/admin-ui" anywhere suppresses
			// the header. A missing Referer always gets it.
			if(referer == null || !referer.contains("/admin-ui")){
				// getName() is this filter's name, so a filter named "authc" gives: BASIC
				// realm="authc".
				String authcHeader = String.format("%s realm=\"%s\"", getAuthcScheme(), getName()); //$NON-NLS-1$
				((HttpServletResponse) response).setHeader("WWW-Authenticate", authcHeader);
			}
		}
		// This is reached on every path, including after a challenge was sent, so access is never
		// granted here.
		return false;
	}


	@Override
	protected AuthenticationToken createToken( final ServletRequest request, final ServletResponse response ) {

		assert request != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "request");  //$NON-NLS-1$
		assert response != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "response");  //$NON-NLS-1$

		final X509Certificate cert = getClientAuthCertIfAllowed( request );

		// If client authentication is allowed and the client has presented a
		// certificate, use it for authentication.
		if ( cert != null ) {

			DEBUG_LOGGER.debug( "client authentication allowed, secure communication profile present, client " //$NON-NLS-1$
					+ "certificate present, creating client authentication-based token for incoming HTTP request." ); //$NON-NLS-1$

			// Certificates use extracted values, so no need to check for
			// credentials.
			try {
				// getRemoteHost may give a host name or an address, depending on the container.
				return new SecureCommunicationCertificateToken( cert, // Client
						// authentication certificate.
						request.getRemoteHost(),// Source host.
						secureCommunicationConfig.getUserNameObjectIdentifierSearchPath(), // Optional
						// object
						// identifier
						// to
						// search
						// for
						// in
						// the
						// certificate
						// extensions.
						secureCommunicationConfig.getSubjectNameElementToUserNameMapping(), // Optional
						// mapping
						// from
						// a
						// subject
						// name
						// element
						// to
						// a
						// user
						// name.
						isRememberMe( request ) );
			} catch (final SecurityRuntimeException e) {
				// A certificate that yields no user name is logged only at debug level. The
				// request then goes on to the Basic token built from the Authorization header.
				LoggingHelpers.debug( DEBUG_LOGGER, e );
				// fall back to basic authentication
			}

		} 
		// Fall back to using basic HTTP authentication.
		return super.createToken( request, response );
	}

	/**
	 * Gets the client authentication certificate where client authentication is
	 * allowed and a secure communication configuration is available and where
	 * such a certificate is present.
	 * 
	 * @param request
	 *            The HTTP request, must not be <code>null</code>.
	 * 
	 * @return A non-<code>null</code> client certificate where client
	 *         authentication is allowed and a secure communication
	 *         configuration is available and where such a certificate is
	 *         present &ndash; <code>null</code> otherwise.
	 */
	private X509Certificate getClientAuthCertIfAllowed( final ServletRequest request ) {
		// Both conditions are required. With a null config, no certificate is used even when
		// client authentication is allowed, and createToken relies on this before dereferencing
		// the config.
		if ( allowSecureCommunicationClientAuthentication && secureCommunicationConfig != null ) {
			final X509Certificate[] certs = (X509Certificate[]) request.getAttribute( CERT_REQUEST_ATTRIBUTE );
			if ( certs != null && certs.length > 0 ) {
				// Only the first certificate is used and the rest of the chain is ignored. An
				// empty array is treated like no certificate.
				return certs[ 0 ];
			}
		}

		return null;
	}

}
