package com.tibco.ep.security;

/**
 * Message texts of this package (English), one constant per message. Texts with
 * arguments are {@link java.text.MessageFormat} patterns.
 */
public final class SecurityMessageBundle
{
    public static final String AUDIT_ACCOUNT_LOCKED = "Audit account locked: {0}, {1}";
    public static final String AUDIT_ACCOUNT_LOCKED_MINUTES = "Audit account locked minutes: {0}, {1}, {2}";
    public static final String AUDIT_AUTHORIZATION_FAILURE = "Audit authorization failure: {0}, {1}, {2}";
    public static final String AUDIT_AUTO_UNLOCKED = "Audit auto unlocked: {0}, {1}, {2}";
    public static final String AUDIT_BAD_PASSWORD = "Audit bad password: {0}, {1}";
    public static final String AUDIT_BAD_PASSWORD_COUNT = "Audit bad password count: {0}, {1}, {2}, {3}";
    public static final String AUDIT_EXPIRED_PASSWORD = "Audit expired password: {0}, {1}";
    public static final String AUDIT_HOST_NOT_TRUSTED = "Audit host not trusted: {0}, {1}";
    public static final String AUDIT_LOCKED = "Audit locked: {0}, {1}";
    public static final String AUDIT_LOCKED_MINUTES = "Audit locked minutes: {0}, {1}, {2}";
    public static final String AUDIT_MISSING_USER = "Audit missing user: {0}, {1}";
    public static final String AUDIT_NO_PASSWORD = "Audit no password: {0}, {1}";
    public static final String AUDIT_NO_PASSWORD_HOST_NOT_TRUSTED = "Audit no password host not trusted: {0}, {1}";
    public static final String AUDIT_PREAUTHENTICATED_NOT_ALLOWED = "Audit preauthenticated not allowed: {0}, {1}";
    public static final String MASTER_SECRET_DECIPHER_FAILED = "Master secret decipher failed";
    public static final String MASTER_SECRET_ENCIPHER_FAILED = "Master secret encipher failed";
    public static final String MASTER_SECRET_FILE_INVALID = "Master secret file invalid: {0}";
    public static final String MASTER_SECRET_FILE_NOT_FOUND = "Master secret file not found: {0}";
    public static final String MASTER_SECRET_MALFORMED_VALUE = "Master secret malformed value";
    public static final String MASTER_SECRET_NOT_ENCIPHERED = "Master secret not enciphered";
    public static final String MASTER_SECRET_NO_RETRIEVER = "Master secret no retriever";
    public static final String REALM_INVALID_CREDENTIALS = "Realm invalid credentials";
    public static final String REALM_NO_SUCH_REALM = "Realm no such realm: {0}";
    public static final String REALM_PERMISSION_DENIED = "Realm permission denied";
    public static final String REALM_REGISTRY_CREATE_FAILED = "Realm registry create failed: {0}, {1}";
    public static final String REALM_REGISTRY_DUPLICATE = "Realm registry duplicate: {0}";
    public static final String REALM_REGISTRY_NO_PROVIDER = "Realm registry no provider: {0}, {1}";
    public static final String REALM_UNKNOWN_ENUM = "Realm unknown enum: {0}";
    public static final String REALM_WRONG_CONFIG_TYPE = "Realm wrong config type: {0}, {1}";
    public static final String SECURE_COMM_CERT_TOKEN_NO_OID_MATCH = "Secure comm cert token no oid match";
    public static final String SECURE_COMM_CLIENT_PROFILE_REQUIRED = "Secure comm client profile required: {0}";
    public static final String SECURE_COMM_CONTEXT_ERROR = "Secure comm context error: {0}, {1}";
    public static final String SECURE_COMM_CONTEXT_INITIALIZED = "Secure comm context initialized";
    public static final String SECURE_COMM_NO_CLIENT_PROFILE = "Secure comm no client profile";
    public static final String SECURE_COMM_REGISTRY_DUPLICATE = "Secure comm registry duplicate: {0}";
    public static final String SECURE_COMM_REGISTRY_UNKNOWN = "Secure comm registry unknown: {0}";
    public static final String SECURE_COMM_SERVER_PROFILE_REQUIRED = "Secure comm server profile required: {0}";
    public static final String SECURITY_NULL_VALUE = "Security null value: {0}";

    private SecurityMessageBundle()
    {
    }
}
