/*
 * Holds the English message texts of the Kerberos realm as constants. The one with {0} is a
 * MessageFormat pattern that takes the error detail.
 */
package com.tibco.ep.security.realm.kerberos;

/**
 * Message texts of this package (English), one constant per message. Texts with
 * arguments are {@link java.text.MessageFormat} patterns.
 */
public final class KerberosMessageBundle
{
    public static final String KERBEROS_REALM_DESC = "Kerberos realm";
    public static final String KERBEROS_SPNEGO_INIT_ERROR = "Kerberos spnego init error: {0}";

    private KerberosMessageBundle()
    {
    }
}
