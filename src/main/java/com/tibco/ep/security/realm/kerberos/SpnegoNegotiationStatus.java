/*
 * Carries the immutable outcome of accepting one SPNEGO token, built only inside this package. It
 * is either established with a principal, still in progress with a reply token, or failed with the
 * error.
 */
package com.tibco.ep.security.realm.kerberos;

import java.security.Principal;

/**
 * Where one SPNEGO exchange stands: the token to send back, whether the security context is
 * established (and for whom), or the error that ended it.
 */
public final class SpnegoNegotiationStatus
{
    private final boolean established;
    private final byte[] authData;
    private final Principal principal;
    private final Exception error;

    SpnegoNegotiationStatus(boolean established, byte[] authData, Principal principal, Exception error)
    {
        this.established = established;
        // A null token becomes an empty array, so getAuthData never returns null and callers can
        // send it without a check.
        this.authData = authData == null ? new byte[0] : authData;
        this.principal = principal;
        this.error = error;
    }

    /** @return true if the client is authenticated */
    public boolean isEstablished()
    {
        return established;
    }

    /** @return the token for the client (may be empty) */
    public byte[] getAuthData()
    {
        return authData;
    }

    /** @return the client's Kerberos principal once established, else null */
    public Principal getPrincipal()
    {
        return principal;
    }

    /** @return the error that ended the exchange, or null */
    public Exception getError()
    {
        return error;
    }
}
