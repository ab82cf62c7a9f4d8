/*
 * Holds the security package's message texts as string constants in a class that cannot be
 * instantiated. Texts with placeholders are filled by MessageFormat, which substitutes numbered
 * arguments by position; for example, AUDIT_BAD_PASSWORD_COUNT with a realm, a user, 2 and 5 says
 * the user gave a wrong password, 2 of 5 before lockout. None of the texts contains a single
 * quote, which MessageFormat treats as a quoting character, so a new text with an apostrophe needs
 * it doubled.
 */
package com.tibco.ep.security;

/**
 * Message texts of this package (English), one constant per message. Texts with
 * arguments are {@link java.text.MessageFormat} patterns.
 */
public final class SecurityMessageBundle
{
    /**
     * In every AUDIT text, {0} is the realm name and {1} is the user or the caller; the MINUTES
     * variants add {2}, a count of minutes.
     */
    public static final String AUDIT_ACCOUNT_LOCKED = "realm {0}: user {1} is locked";
    public static final String AUDIT_ACCOUNT_LOCKED_MINUTES = "realm {0}: user {1} is locked for {2} more minutes";
    public static final String AUDIT_AUTHORIZATION_FAILURE = "realm {0}: {1} is not permitted {2}";
    public static final String AUDIT_AUTO_UNLOCKED = "realm {0}: user {1} unlocked after {2} minutes";
    public static final String AUDIT_BAD_PASSWORD = "realm {0}: user {1} gave a wrong password";
    /**
     * {2} and {3} are counts; MessageFormat formats numbers for the default locale, so large
     * values may gain grouping separators.
     */
    public static final String AUDIT_BAD_PASSWORD_COUNT = "realm {0}: user {1} gave a wrong password ({2} of {3} before lockout)";
    public static final String AUDIT_EXPIRED_PASSWORD = "realm {0}: password of {1} has expired";
    public static final String AUDIT_HOST_NOT_TRUSTED = "realm {0}: {1} refused, the realm requires a trusted host";
    public static final String AUDIT_LOCKED = "realm {0}: user {1} locked after too many wrong passwords";
    public static final String AUDIT_LOCKED_MINUTES = "realm {0}: user {1} locked for {2} minutes after too many wrong passwords";
    public static final String AUDIT_MISSING_USER = "realm {0}: unknown user {1}";
    public static final String AUDIT_NO_PASSWORD = "realm {0}: {1} refused, no password given";
    public static final String AUDIT_NO_PASSWORD_HOST_NOT_TRUSTED = "realm {0}: {1} refused, no password given from a host that is not trusted";
    public static final String AUDIT_PREAUTHENTICATED_NOT_ALLOWED = "realm {0}: {1} refused, the realm does not accept pre-authenticated users";
    /**
     * Of the MASTER_SECRET texts, only the two file messages take an argument, the file given as
     * {0}.
     */
    public static final String MASTER_SECRET_DECIPHER_FAILED = "the value cannot be deciphered with the node master secret";
    public static final String MASTER_SECRET_ENCIPHER_FAILED = "the value cannot be enciphered";
    public static final String MASTER_SECRET_FILE_INVALID = "the master secret file {0} cannot be read or is too short";
    public static final String MASTER_SECRET_FILE_NOT_FOUND = "the master secret file {0} does not exist";
    public static final String MASTER_SECRET_MALFORMED_VALUE = "the enciphered value is malformed";
    public static final String MASTER_SECRET_NOT_ENCIPHERED = "the value is not enciphered with the master secret";
    public static final String MASTER_SECRET_NO_RETRIEVER = "no master secret file is known (no node install directory)";
    /**
     * Texts without placeholders can be used as they stand; passing them through MessageFormat
     * leaves them unchanged, since they hold no braces or quotes.
     */
    public static final String REALM_INVALID_CREDENTIALS = "Realm invalid credentials";
    public static final String REALM_NO_SUCH_REALM = "Realm no such realm: {0}";
    public static final String REALM_PERMISSION_DENIED = "Realm permission denied";
    public static final String REALM_REGISTRY_CREATE_FAILED = "cannot create realm {0} of class {1}";
    public static final String REALM_REGISTRY_DUPLICATE = "a realm named {0} already exists";
    public static final String REALM_REGISTRY_NO_PROVIDER = "no realm kind accepts realm {0} (configuration class {1})";
    public static final String REALM_UNKNOWN_ENUM = "Realm unknown enum: {0}";
    /**
     * Takes two arguments, substituted in order.
     */
    public static final String REALM_WRONG_CONFIG_TYPE = "Realm wrong config type: {0}, {1}";
    public static final String SECURE_COMM_CERT_TOKEN_NO_OID_MATCH = "Secure comm cert token no oid match";
    public static final String SECURE_COMM_CLIENT_PROFILE_REQUIRED = "secure communication profile {0} is not a client profile";
    /**
     * The second argument follows the profile name after a colon.
     */
    public static final String SECURE_COMM_CONTEXT_ERROR = "cannot build the TLS context of secure communication profile {0}: {1}";
    public static final String SECURE_COMM_CONTEXT_INITIALIZED = "the TLS context of a secure communication profile is already initialized";
    public static final String SECURE_COMM_NO_CLIENT_PROFILE = "no secure communication client profile is set for this connection";
    public static final String SECURE_COMM_REGISTRY_DUPLICATE = "a secure communication profile named {0} is already registered";
    public static final String SECURE_COMM_REGISTRY_UNKNOWN = "no secure communication profile named {0} is registered";
    public static final String SECURE_COMM_SERVER_PROFILE_REQUIRED = "secure communication profile {0} is not a server profile";
    public static final String SECURITY_NULL_VALUE = "Security null value: {0}";

    /**
     * Private, so the class serves only as a holder of its constants.
     */
    private SecurityMessageBundle()
    {
    }
}
