package com.tibco.ep.security.realm;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;

import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.apache.shiro.authc.UsernamePasswordToken;

/**
 * This {@link org.apache.shiro.authc.AuthenticationToken AuthenticationToken}
 * implementation acts as a wrapper for an {@link java.security.cert.X509Certificate X509Certificate}
 * used in TLS mutual authentication. The user name is extracted from the subject of the certificate
 * and the certificate itself serves as the credentials.
 */
public class SecureCommunicationCertificateToken extends UsernamePasswordToken implements PreauthenticatedToken {
    private final X509Certificate cert;

    private static final long serialVersionUID = 103L;
    private static final String A_UNIQUE_STRING="a7d0384742484d27b646863ebfe38bcf";
    private static final String TOKEN_SEPARATOR=", ";

    /**
     * This defines the main constructor for the {@code SecureCommunicationCertificateToken} class.
     *
     * @param cert the client certificate, mandatory, will not permit null
     * @param host the value supplied by the caller as the applicable host, may be null
     * @param userNameObjectIdentifierSearchPath an array of OID in the order to search for them in the subject
     *     attribute of the certificate, this can optionally contain the string "DN" to stand for
     *     the entire DN, mandatory, will not permit null
     * @param subjectNameElementToUserNameMapping the map where the DN or the corresponding OID is the key and the user
     *     name is the value, if a subject name element (from the X.509 certificate) is not found in this mapping map,
     *     then the subject name element is taken to be the new user name
     * @param rememberMe value to identify if rememberMe is required of not
     * @throws SecurityRuntimeException if an error occurs reading client certificate OIDs
     */
    public SecureCommunicationCertificateToken( final X509Certificate cert,
            final String host, final String[] userNameObjectIdentifierSearchPath,
            final Map<String, String> subjectNameElementToUserNameMapping, final boolean rememberMe )
                    throws SecurityRuntimeException {
        // The user name is fixed at construction. The password is null because the certificate,
        // returned by getCredentials, serves as the credential.
        super( extractUserName( cert, userNameObjectIdentifierSearchPath, subjectNameElementToUserNameMapping ),
            (char[]) null, rememberMe, host );
        this.cert = cert;
    }

    /**
     * @see org.apache.shiro.authc.UsernamePasswordToken#getCredentials()
     */
    @Override
    public Object getCredentials() {
        return cert;
    }

    /**
     * Extracts the first user name found in the subject of the client certificate.
     *
     * @param cert the client certificate
     * @param userNameObjectIdentifierSearchPath an array of OID in the order to search for them in the subject
     *     template of the certificate, this can optionally contain the string "DN" to stand for
     *     the entire DN, mandatory, will not permit null
     * @param userNameMapping mapping of Subject or certificate OIDs to corresponding user names
     * @return the user name, null is never returned
     * @throws SecurityRuntimeException if there is a problem extracting a user name from the client X.509 certificate
     */
    private static String extractUserName( final X509Certificate cert, final String[] userNameObjectIdentifierSearchPath,
            final Map<String, String> userNameMapping ) throws SecurityRuntimeException {
        assert cert != null : MessageFormat.format( SecurityMessageBundle.SECURITY_NULL_VALUE, "cert" );
        assert userNameObjectIdentifierSearchPath != null : MessageFormat.format
            ( SecurityMessageBundle.SECURITY_NULL_VALUE, "userNameObjectIdentifierSearchPath" );

        final X500Principal principal = cert.getSubjectX500Principal();

        // Path elements are tried in order and the first match wins. An empty path goes straight
        // to the exception.
        for ( final String oid : userNameObjectIdentifierSearchPath ) {
            // "DN" returns the whole RFC 2253 form of the subject at once, so any elements after
            // it are never tried.
            if ( oid.equals( "DN" ) ) {
                return mapSubject( userNameMapping, principal.getName() );
            }

            // map the OID to a unique keyword so that its attribute can be located in the formatted name
            final Map<String, String> oidMapper = new HashMap<String, String>();
            oidMapper.put ( oid, A_UNIQUE_STRING );

            // For example, with the common name OID and subject "CN=alice, OU=eng", the output
            // reads the unique string, then "=alice, OU=eng".
            String output = principal.getName ( X500Principal.RFC1779, oidMapper );

            if ( output.contains( A_UNIQUE_STRING ) ) {
                // skip past the unique keyword and the following separator character to reach the value
                output = output.substring( output.indexOf( A_UNIQUE_STRING ) + A_UNIQUE_STRING.length() + 1 );

                // a quoted value ends at its closing quote; backslash escapes inside it are removed.
                if ( output.startsWith( "\"" ) ) {
                    final StringBuilder value = new StringBuilder();
                    for ( int i = 1; i < output.length() && output.charAt( i ) != '"'; i++ ) {
                        if ( output.charAt( i ) == '\\' && i + 1 < output.length() ) {
                            i++;
                        }
                        value.append( output.charAt( i ) );
                    }
                    output = value.toString();
                // if there are more components in the subject, reduce it down to just what we wanted.
                } else if ( output.contains( TOKEN_SEPARATOR ) ) {
                    // In the example this keeps just "alice".
                    output = output.substring( 0, output.indexOf( TOKEN_SEPARATOR ) );
                }

                return mapSubject( userNameMapping, output );
            }
        }

        // This is reached only when no path element names an attribute present in the subject.
        throw new SecurityRuntimeException( MessageFormat.format
            ( SecurityMessageBundle.SECURE_COMM_CERT_TOKEN_NO_OID_MATCH, principal.getName() ) );
    }

    /**
     * Map a distinguished name (DN) or the corresponding OID (user identifier in the subject) to the
     * corresponding user name, when the user name differs from the subject name value or DN of the client
     * certificate. For backward compatibility, this retains the old property that effectively maps the old
     * lvinternal principal to the lvinternal user.
     *
     * @param subjectNameElementToUserNameMapping the map where the DN or the corresponding OID is the key and the user
     *     name is the value, if a subject name element (from the X.509 certificate) is not found in this mapping map,
     *     then the subject name element is taken to be the new user name
     * @param subjectNameElement the subject name element (from the client certificate)
     * @return the user name associated with the certificate, or the subject name element itself if no mapping applies
     */
    private static String mapSubject( final Map<String, String> subjectNameElementToUserNameMapping,
        final String subjectNameElement ) {

        // A null mapping map is allowed and skips straight to the legacy check.
        if ( subjectNameElementToUserNameMapping != null ) {
            final String mappedName = subjectNameElementToUserNameMapping.get( subjectNameElement );

            // An explicit mapping takes precedence over the legacy property pair.
            if ( mappedName != null ) {
                return mappedName;
            }
        }

        // Both properties are read on each call, so changes apply to later tokens. With both
        // defaults equal, this step returns the name unchanged.
        final String legacyInternalPrincipal = System.getProperty
            ( "liveview.security.auth.X509.internal.principal", "lvinternal" );
        final String legacyInternalUser = System.getProperty
            ( "liveview.security.auth.X509.internal.user", "lvinternal" );

        if ( subjectNameElement.equals( legacyInternalPrincipal ) ) {
            return legacyInternalUser;
        }

        // With no match at all, the subject element itself becomes the user name.
        return subjectNameElement;
    }
}
