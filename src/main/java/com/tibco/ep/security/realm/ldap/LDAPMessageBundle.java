/*
 * Holds the English message texts of the LDAP realm. The system context error is a MessageFormat
 * pattern with two arguments.
 */
package com.tibco.ep.security.realm.ldap;

/**
 * Message texts of this package (English), one constant per message. Texts with
 * arguments are {@link java.text.MessageFormat} patterns.
 */
public final class LDAPMessageBundle
{
    public static final String LDAP_REALM_DESC = "Ldap realm";
    public static final String LDAP_REALM_SYSTEM_CONTEXT_ERROR = "Ldap realm system context error: {0}, {1}";

    private LDAPMessageBundle()
    {
    }
}
