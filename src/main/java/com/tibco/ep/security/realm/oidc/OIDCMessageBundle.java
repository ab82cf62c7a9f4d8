/*
 * Holds the English message texts of the OpenID Connect realm. Placeholders are MessageFormat
 * arguments.
 */
package com.tibco.ep.security.realm.oidc;

/**
 * Message texts of this package (English), one constant per message. Texts with
 * arguments are {@link java.text.MessageFormat} patterns.
 */
public final class OIDCMessageBundle
{
    /**
     * OIDCAPI fills {0} with the sign-in's state value and answers with 401.
     */
    public static final String OIDC_AUTHENTICATION_TIMEOUT = "Oidc authentication timeout: {0}";
    public static final String OIDC_CALLBACK_DATA_WITH_CODE_DESC = "Oidc callback data with code";
    /**
     * Filled with the provider name and the exception message, and sent with 502.
     */
    public static final String OIDC_DISCOVERY_ERROR = "cannot read the discovery document of identity provider {0}: {1}";
    public static final String OIDC_INCOMING_REQUEST_NON_HTTP = "Oidc incoming request non http: {0}";
    public static final String OIDC_MISSING_INFO_FROM_IDENTITY_PROVIDER_DIRECT = "Oidc missing info from identity provider direct: {0}, {1}, {2}";
    public static final String OIDC_MISSING_INFO_FROM_IDENTITY_PROVIDER_FORWARD = "Oidc missing info from identity provider forward: {0}, {1}, {2}";
    /**
     * Filled with the state value, which may be null, for unknown, consumed or unfinished
     * sign-ins, and sent with 400.
     */
    public static final String OIDC_PENDING_AUTHENTICATION_STATE_ERROR = "Oidc pending authentication state error: {0}";
    public static final String OIDC_REALM_DESC = "Oidc realm";
    /**
     * Filled with the requested provider name and sent with 404.
     */
    public static final String OIDC_UNKNOWN_IDENTITY_PROVIDER = "there is no identity provider named {0}";

    private OIDCMessageBundle()
    {
    }
}
