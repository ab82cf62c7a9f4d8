/*
 * Holds the security package's message texts as constants, grouped by prefix such as AUTH_REALM_,
 * PRIV_SETTINGS_ and SECURE_COMM_; texts with {n} are MessageFormat patterns filled by position.
 */
package com.tibco.ep.dtm.configuration.security;

/**
 * Message texts of this package (English), one constant per message. Texts with
 * arguments are {@link java.text.MessageFormat} patterns.
 */
public final class SecurityMessageBundle
{
    /**
     * Takes five arguments, filled by position; if a caller passes fewer, the unmatched {n} stays
     * in the text as written.
     */
    public static final String AUTH_REALM_IS_REFERENCED = "Auth realm is referenced: {0}, {1}, {2}, {3}, {4}";
    public static final String AUTH_REALM_REGISTRY_NO_SUCH_REALM = "Auth realm registry no such realm: {0}";
    /**
     * Same five-argument shape as CONFIG_NOTIFIER_NON_UNIQUE_REALM_NAME on the next line.
     */
    public static final String CONFIG_NOTIFIER_NON_UNIQUE_PROFILE_NAME = "Config notifier non unique profile name: {0}, {1}, {2}, {3}, {4}";
    public static final String CONFIG_NOTIFIER_NON_UNIQUE_REALM_NAME = "Config notifier non unique realm name: {0}, {1}, {2}, {3}, {4}";
    /**
     * Seven placeholders, the most of any text here, so callers pass seven arguments in this
     * order.
     */
    public static final String CONFIG_NOTIFIER_PROFILE_TYPE_CHANGE = "Config notifier profile type change: {0}, {1}, {2}, {3}, {4}, {5}, {6}";
    public static final String CONFIG_NOTIFIER_REALM_TYPE_CHANGE = "Config notifier realm type change: {0}";
    /**
     * Has no placeholders, so it reads the same whether or not it goes through MessageFormat.
     */
    public static final String CONFIG_NOTIFIER_SAME_CONFIG_DESC = "Config notifier same config";
    public static final String DEFAULT_REALM_UPDATE_PROHIBITED = "Default realm update prohibited: {0}";
    public static final String FALLBACK_REALM_INVALID_TYPE = "Fallback realm invalid type: {0}";
    public static final String KERBEROS_REALM_INVALID_CONFIG_FILE = "Kerberos realm invalid config file: {0}";
    /**
     * Takes no arguments, unlike LOCAL_REALM_BAD_PASSWORDS below.
     */
    public static final String LDAP_REALM_BAD_SYSTEM_PASSWORD = "Ldap realm bad system password";
    public static final String LOCAL_REALM_BAD_PASSWORDS = "Local realm bad passwords: {0}";
    public static final String LOCAL_REALM_DUPLICATE_USERS = "Local realm duplicate users: {0}";
    public static final String LOCAL_REALM_INITIAL_PRINCIPAL_MODIFICATION = "Local realm initial principal modification: {0}";
    public static final String OIDC_IDENTITY_PROVIDER_BAD_CLIENT_SECRET = "Oidc identity provider bad client secret";
    public static final String PRIV_SETTINGS_ALREADY_EXISTS = "Priv settings already exists: {0}, {1}";
    public static final String PRIV_SETTINGS_INCLUDE_CYCLE = "Priv settings include cycle: {0}";
    public static final String PRIV_SETTINGS_NOT_FOUND = "Priv settings not found: {0}";
    public static final String PRIV_SETTINGS_REFERENCED = "Priv settings referenced: {0}, {1}";
    public static final String PRIV_SETTINGS_REFERENCER_KEY = "Priv settings referencer key: {0}, {1}, {2}";
    public static final String PRIV_SETTINGS_VALIDATE_ERROR = "Priv settings validate error: {0}, {1}";
    public static final String R2PM_ANONYMOUS_PRIVILEGE_SETTINGS_NAME = "R2pm anonymous privilege settings name: {0}";
    public static final String SECURE_COMM_BAD_KEY_PASSWORD = "Secure comm bad key password";
    public static final String SECURE_COMM_BAD_KEY_STORE_PASSWORD = "Secure comm bad key store password";
    public static final String SECURE_COMM_BAD_TRUST_STORE_PASSWORD = "Secure comm bad trust store password";
    /**
     * Written as a full sentence, unlike most texts here; SecureCommunicationClientProfile.get
     * fills {0} with the profile name it was asked for.
     */
    public static final String SECURE_COMM_CLIENT_PROFILE_REQUIRED = "secure communication profile {0} is not a client profile";
    public static final String SECURE_COMM_INVALID_KEY_STORE = "Secure comm invalid key store: {0}";
    public static final String SECURE_COMM_INVALID_TRUST_STORE = "Secure comm invalid trust store: {0}";
    /**
     * Same five-argument shape as AUTH_REALM_IS_REFERENCED.
     */
    public static final String SECURE_COMM_PROFILE_IS_REFERENCED = "Secure comm profile is referenced: {0}, {1}, {2}, {3}, {4}";
    public static final String SECURE_COMM_PROFILE_REGISTRY_NO_SUCH_PROFILE = "Secure comm profile registry no such profile: {0}";
    /**
     * Server counterpart of SECURE_COMM_CLIENT_PROFILE_REQUIRED, again taking a single argument.
     */
    public static final String SECURE_COMM_SERVER_PROFILE_REQUIRED = "secure communication profile {0} is not a server profile";

    /**
     * Private, so the class only serves its constants.
     */
    private SecurityMessageBundle()
    {
    }
}
