/*
 * Holds the English message texts of the JWT-accepting realm. Texts with {0} are MessageFormat
 * patterns taking one argument; TROPOS_REALM_JWT_INVALID takes none.
 */
package com.tibco.ep.security.realm.tropos;

/**
 * Message texts of this package (English), one constant per message. Texts with
 * arguments are {@link java.text.MessageFormat} patterns.
 */
public final class TroposMessageBundle
{
    public static final String TROPOS_REALM_DESC = "Tropos realm";
    public static final String TROPOS_REALM_JWKS_INVALID = "Tropos realm jwks invalid: {0}";
    public static final String TROPOS_REALM_JWT_INVALID = "Tropos realm jwt invalid";
    public static final String TROPOS_REALM_JWT_MISSING_CLAIM = "Tropos realm jwt missing claim: {0}";
    public static final String TROPOS_REALM_MISSING_JWT = "Tropos realm missing jwt: {0}";

    private TroposMessageBundle()
    {
    }
}
