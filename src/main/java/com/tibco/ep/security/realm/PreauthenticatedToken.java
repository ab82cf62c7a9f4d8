package com.tibco.ep.security.realm;

import org.apache.shiro.authc.AuthenticationToken;

/**
 * A token whose user was already authenticated by other means (a client certificate, a Kerberos
 * ticket, a signed token): realms that allow it accept it without a password.
 */
public interface PreauthenticatedToken extends AuthenticationToken
{
}
