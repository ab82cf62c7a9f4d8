/*
 * Holds the English texts of this package as compile-time String constants that callers pass to
 * MessageFormat.format with one value per numbered placeholder, as CredentialHasher and PublicKey
 * do. Because the fields are constant expressions, the compiler copies their values into the
 * calling classes, so a changed text only takes effect once those classes are rebuilt. No state is
 * kept and nothing is loaded at run time.
 */
package com.tibco.ep.security.dtm;

/**
 * Message texts of this package (English), one constant per message. Texts with
 * arguments are {@link java.text.MessageFormat} patterns.
 */
public final class DTMMessageBundle
{
    /**
     * CredentialHasher fills {0} with its algorithm name, so a bad stored hash reads "the stored
     * password hash is malformed (expected PBKDF2WithHmacSHA256)".
     */
    public static final String CREDENTIAL_HASHER_MALFORMED_HASH = "the stored password hash is malformed (expected {0})";
    public static final String DEFAULT_MS_RET_NO_INSTALL_DIR = "Default ms ret no install dir: {0}";
    /**
     * The values passed must cover the highest placeholder, here two; a call with only one value
     * leaves the literal {1} in the output.
     */
    public static final String FAILED_LOGIN_LOCKOUT_DURATION_ADDED = "Failed login lockout duration added: {0}, {1}";
    public static final String FAILED_LOGIN_LOCKOUT_DURATION_CHANGED = "Failed login lockout duration changed: {0}, {1}, {2}";
    public static final String FAILED_LOGIN_LOCKOUT_DURATION_REMOVED = "Failed login lockout duration removed: {0}";
    public static final String FAILED_LOGIN_LOCKOUT_THRESHOLD_ADDED = "Failed login lockout threshold added: {0}, {1}";
    public static final String FAILED_LOGIN_LOCKOUT_THRESHOLD_CHANGED = "Failed login lockout threshold changed: {0}, {1}, {2}";
    public static final String FAILED_LOGIN_LOCKOUT_THRESHOLD_REMOVED = "Failed login lockout threshold removed: {0}";
    public static final String LOCAL_REALM_BACKUP_ERROR = "Local realm backup error: {0}, {1}";
    /**
     * Has no placeholders, so it reads the same whether or not it goes through MessageFormat.
     */
    public static final String LOCAL_REALM_BACKUP_FORMAT_ERROR = "Local realm backup format error";
    public static final String LOCAL_REALM_BACKUP_NAME_MISMATCH_ERROR = "Local realm backup name mismatch error: {0}, {1}";
    /**
     * A single quote in any of these texts would be read by MessageFormat as a quoting character
     * and would have to be written as two quotes.
     */
    public static final String LOCAL_REALM_DESC = "Local realm";
    public static final String LOCAL_REALM_DIRECTED_TARGET_BAD_PARAM_TYPE = "Local realm directed target bad param type: {0}, {1}";
    public static final String LOCAL_REALM_DIRECTED_TARGET_INVOKE_ERROR = "Local realm directed target invoke error: {0}";
    public static final String LOCAL_REALM_NO_SUCH_USER = "Local realm no such user: {0}";
    public static final String LOCAL_REALM_REMOVE_LAST_USER = "Local realm remove last user: {0}";
    public static final String LOCAL_REALM_RESTORE_ERROR = "Local realm restore error: {0}, {1}";
    public static final String LOCAL_REALM_USER_ALREADY_EXISTS = "Local realm user already exists: {0}";
    public static final String TEMP_PASSWORD_FILE_MALFORMED = "Temp password file malformed: {0}";
    public static final String TOKEN_CREATION_ERROR = "Token creation error: {0}";
    public static final String TOKEN_EMPTY_CLAIM_ERROR = "Token empty claim error: {0}, {1}";
    public static final String TOKEN_MISSING_HEADER_ERROR = "Token missing header error: {0}, {1}";
    public static final String TOKEN_PUBLIC_KEY_BROWSE_NOT_STARTED_ERROR = "Token public key browse not started error: {0}";
    /**
     * PublicKey fills {0} with the name of the node whose published key failed to parse.
     */
    public static final String TOKEN_PUBLIC_KEY_MALFORMED = "the published public key of node {0} is malformed";
    public static final String TOKEN_PUBLIC_KEY_NOT_FOUND_ERROR = "Token public key not found error: {0}, {1}";
    public static final String TOKEN_VERIFICATION_FOR_USER_ERROR = "Token verification for user error: {0}, {1}";

    /**
     * Private so the class, which only carries constants, is never instantiated.
     */
    private DTMMessageBundle()
    {
    }
}
