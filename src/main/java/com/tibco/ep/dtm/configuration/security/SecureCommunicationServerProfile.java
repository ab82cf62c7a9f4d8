package com.tibco.ep.dtm.configuration.security;

import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.tibco.ep.security.comm.SecureCommunicationServerConfig;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Server-side secure communication profile. It turns the configured user name search path and
 * subject name mappings into the forms SecureCommunicationServerConfig returns.
 */
public final class SecureCommunicationServerProfile extends SecureCommunicationProfile
    implements SecureCommunicationServerConfig {
    public static final String CN_KEYWORD = "CN";
    public static final String DN_KEYWORD = "DN";
    public static final String EMAIL_ADDRESS_KEYWORD = "emailAddress";
    public static final String USER_ID_KEYWORD = "userID";
    /**
     * Static keyword-to-value table, filled once. Lookups are exact and case-sensitive, so "cn" is
     * not found and passes through unchanged.
     */
    private static final Map<String, String> OID_SEARCH_PATH_MAP = new HashMap<String, String>();

    static {
        /*
         * Search path keywords and the values they are converted to.
         * DN is not an OID; "full" denotes the whole DN.
         */
        OID_SEARCH_PATH_MAP.put(DN_KEYWORD, "full");
        OID_SEARCH_PATH_MAP.put(CN_KEYWORD, "2.5.4.3");
        OID_SEARCH_PATH_MAP.put(EMAIL_ADDRESS_KEYWORD, "1.2.840.113549.1.9.1");
        OID_SEARCH_PATH_MAP.put(USER_ID_KEYWORD, "0.9.2342.19200300.100.1.1");
    }

    /**
     * Subject names contain identifiers that are used as the user name in some
     * authentication realms. The first identifier to be found in the subject
     * name is used as the user name to authenticate as.
     */
    public String[] userNameObjectIdentifierSearchPath = new String[]{
            EMAIL_ADDRESS_KEYWORD,
            CN_KEYWORD,
            DN_KEYWORD
    };

    /**
     * Configured map of X509 subject name element (such as CN) to Epagent
     * user or group name (such as a user alias) -1:1 mappings.
     * The key must be the name of a subject name element (such as CN) which
     * might appear in a client's certificate, and the value is the name of an
     * Epagent user or group (such as a user alias) which subject name element
     * indicates is authorized to login if they have a certificate issued by
     * a trusted CA.
     */

    public com.tibco.ep.dtm.configuration.hocon.parser.Map<String> subjectNameElementToUserNameMappings;


    /**
     * Convert the search path keywords to their OIDs (DN becomes "full"),
     * joined by ", ". Unknown elements are kept as they are.
     */
    String convertSearchPathOIDs() {
        final StringBuilder sb = new StringBuilder();

        for (String elt : userNameObjectIdentifierSearchPath) {
            final String converted = OID_SEARCH_PATH_MAP.get(elt);
            // Is elt an internal name such as email or a real OID?
            if (converted != null) {
                sb.append(converted);
            } else {
                sb.append(elt);
            }
            sb.append(", ");
        }
        // Remove last ", "
        if (sb.length() > 2) {
            // This drops the trailing ", " only when something was appended. An empty path gives
            // "".
            sb.setLength(sb.length() - 2);
        }
        return sb.toString();
    }

    @Deprecated
        // "full;2.5.4.3;1.2.840.113549.1.9.1;0.9.2342.19200300.100.1.1"
    String[] convertSearchPathOIDsToArray() {
        // The result has the same length and order as the search path. Unknown elements are copied
        // as they are.
        final String[] oids = new String[userNameObjectIdentifierSearchPath.length];
        int i = 0;
        for (String elt : userNameObjectIdentifierSearchPath) {
            final String converted = OID_SEARCH_PATH_MAP.get(elt);
            // Is elt an internal name such as email or a real OID?
            if (converted != null) {
                oids[i++] = converted;
            } else {
                oids[i++] = elt;
            }
        }
        return oids;
    }

    /**
     * Subject names contain identifiers that are used as the user name in some
     * authentication realms. The first identifier to be found in the subject
     * name is used as the user name to authenticate as.
     * <p>
     * Search path is in order and can be ["emailAddress", "CN", "DN"].
     * <p>
     * The possible values of the elements of this server search path array
     * of OIDs or keywords:
     * <ul><li> The exact strings "CN", "emailAddress", "userID" which map to the values
     * "2.5.4.3", "1.2.840.113549.1.9.1", "0.9.2342.19200300.100.1.1".</li>
     * <li>The value "DN" which denotes the entire contents of the DN in string form.</li>
     * <li>Custom object identifiers (OIDs), which are passed through unchanged.</li>
     * </ul>
     */
    @Override
    public String[] getUserNameObjectIdentifierSearchPath() {
        if (this.userNameObjectIdentifierSearchPath == null) {
            return null;
        }
        // A new array is built on each call, so callers cannot change the configured path through
        // it.
        final String[] convertedPath = new String[this.userNameObjectIdentifierSearchPath.length];
        for (int i = 0; i < this.userNameObjectIdentifierSearchPath.length; i++) {
            final String pathElt = userNameObjectIdentifierSearchPath[i];
            // Here "DN" is returned as "DN" rather than "full", unlike the two converters above.
            // Elements must not be null, or equals throws.
            if (pathElt.equals(DN_KEYWORD)) {    // Deal with "DN" first
                convertedPath[i] = pathElt;
            } else {
                final String converted = OID_SEARCH_PATH_MAP.get(pathElt);  // Next "emailAddress", "CN", "userID"
                // Elements without a mapping are taken to be OIDs already.
                if (converted != null) {
                    convertedPath[i] = converted;
                } else {
                    convertedPath[i] = pathElt;    // custom OID
                }
            }
        }
        return convertedPath;
    }

    /**
     * Configured map of X509 subject name element (such as CN) to Epagent
     * user or group name (such as a user alias) -1:1 mappings.
     * The key must be the name of a subject name element (such as CN) which
     * might appear in a client's certificate, and the value is the name of an
     * Epagent user or group (such as a user alias) which subject name element
     * indicates is authorized to login if they have a certificate issued by
     * a trusted CA.
     */
    @Override
    public Map<String, String> getSubjectNameElementToUserNameMapping() {
        if (this.subjectNameElementToUserNameMappings == null) {
            return null;
        }
        // Now convert - 1:1 mappings map of X509 subject name element (such as CN)
        //  value is the name of an Epagent user or group
        final Map<String, String> nameMap = new HashMap<String, String>();
        // Each value is cast to String, so a non-String value throws ClassCastException. The
        // returned map is a new HashMap, so changes to it do not reach the configuration.
        for (Map.Entry<String, Object> ent : this.subjectNameElementToUserNameMappings.entrySet()) {
            nameMap.put(ent.getKey(), (String) ent.getValue());
        }
        return nameMap;

    }

    /**
     * Find the named secure communication server profile.
     */
    public static SecureCommunicationServerProfile get(String secureCommunicationProfileName)
            throws ConfigurationException {
        // This is null when no profile has that name. A profile of another kind raises
        // ConfigurationException instead of returning null.
        final SecureCommunicationProfile profile =
                SecureCommunicationProfile.getInternal(secureCommunicationProfileName);

        if (profile == null) {
            return null;
        } else if (profile instanceof SecureCommunicationServerProfile) {
            return (SecureCommunicationServerProfile) profile;
        }
        throw new ConfigurationException(MessageFormat.format(
                SecurityMessageBundle.SECURE_COMM_SERVER_PROFILE_REQUIRED,
                secureCommunicationProfileName));
    }
}
