/*
 * Formats each security event with MessageFormat and a SecurityMessageBundle pattern and writes it
 * to one SLF4J logger, at WARN for refusals and locks and at INFO only for automatic unlocks, so
 * the trail can be routed by that logger's name. Where two overloads share a name, the one with
 * extra counts or minutes picks a pattern with more placeholders. Methods given a
 * UsernamePasswordToken report the user through who, which adds the source host when known.
 */
package com.tibco.ep.security.realm;

import com.tibco.ep.security.SecurityMessageBundle;

import java.text.MessageFormat;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the security audit trail: every refused authentication or authorization, and every
 * account lock and unlock, to the logger {@value #AUDIT_LOGGER_NAME}.
 */
public final class AuditHelpers
{
    /** Name of the audit logger. */
    public static final String AUDIT_LOGGER_NAME = "com.tibco.ep.security.audit";

    /**
     * Static and fetched once at class load; every method writes here rather than to the logger of
     * the calling class.
     */
    private static final Logger AUDIT = LoggerFactory.getLogger(AUDIT_LOGGER_NAME);

    private AuditHelpers()
    {
    }

    /**
     * User "admin" from host "hostA" gives "admin@hostA"; with no host it is just "admin".
     */
    private static String who(UsernamePasswordToken token)
    {
        return token.getUsername() + (token.getHost() == null ? "" : "@" + token.getHost());
    }

    public static void auditAuthenticationFailureBadPassword(String realmName, Object user)
    {
        // The user is an Object formatted by MessageFormat, so a null user appears as "null". The
        // text is built before the logger checks its level, even when WARN is disabled.
        AUDIT.warn(MessageFormat.format(SecurityMessageBundle.AUDIT_BAD_PASSWORD, realmName, user));
    }

    public static void auditAuthenticationFailureBadPassword(String realmName, Object user, int failedCount,
                                                             int threshold)
    {
        // MessageFormat formats the int arguments with the default locale, so in English a count
        // of 1500 appears as "1,500".
        AUDIT.warn(MessageFormat.format(SecurityMessageBundle.AUDIT_BAD_PASSWORD_COUNT, realmName, user, failedCount,
            threshold));
    }

    public static void auditAuthenticationFailureMissingUser(String realmName, Object user)
    {
        AUDIT.warn(MessageFormat.format(SecurityMessageBundle.AUDIT_MISSING_USER, realmName, user));
    }

    public static void auditAuthenticationFailureExpiredPassword(String realmName, UsernamePasswordToken token)
    {
        AUDIT.warn(MessageFormat.format(SecurityMessageBundle.AUDIT_EXPIRED_PASSWORD, realmName, who(token)));
    }

    public static void auditAuthenticationFailureAccountLocked(String realmName, Object user)
    {
        AUDIT.warn(MessageFormat.format(SecurityMessageBundle.AUDIT_ACCOUNT_LOCKED, realmName, user));
    }

    public static void auditAuthenticationFailureAccountLocked(String realmName, Object user, int minutesLeft)
    {
        // minutesLeft comes from the caller; nothing here computes it.
        AUDIT.warn(MessageFormat.format(SecurityMessageBundle.AUDIT_ACCOUNT_LOCKED_MINUTES, realmName, user,
            minutesLeft));
    }

    public static void auditLockedBadPassword(String realmName, Object user)
    {
        AUDIT.warn(MessageFormat.format(SecurityMessageBundle.AUDIT_LOCKED, realmName, user));
    }

    public static void auditLockedBadPassword(String realmName, Object user, int lockoutMinutes)
    {
        AUDIT.warn(MessageFormat.format(SecurityMessageBundle.AUDIT_LOCKED_MINUTES, realmName, user, lockoutMinutes));
    }

    public static void auditAccountAutoUnlocked(String realmName, Object user, int lockoutMinutes)
    {
        // The only INFO entry, since an unlock is logged as an event rather than a refusal.
        AUDIT.info(MessageFormat.format(SecurityMessageBundle.AUDIT_AUTO_UNLOCKED, realmName, user, lockoutMinutes));
    }

    public static void auditAuthenticationFailureTrustedRequiredSourceHostNotTrusted(String realmName,
                                                                                    UsernamePasswordToken token)
    {
        AUDIT.warn(MessageFormat.format(SecurityMessageBundle.AUDIT_HOST_NOT_TRUSTED, realmName, who(token)));
    }

    public static void auditAuthenticationFailureNoPasswordPreauthenticatedNotAllowed(String realmName,
                                                                                     UsernamePasswordToken token)
    {
        AUDIT.warn(MessageFormat.format(SecurityMessageBundle.AUDIT_PREAUTHENTICATED_NOT_ALLOWED, realmName, who(token)));
    }

    public static void auditAuthenticationFailureNoPasswordWhenRequired(String realmName, UsernamePasswordToken token)
    {
        AUDIT.warn(MessageFormat.format(SecurityMessageBundle.AUDIT_NO_PASSWORD, realmName, who(token)));
    }

    public static void auditAuthenticationFailureNoPasswordSourceHostNotTrusted(String realmName,
                                                                               UsernamePasswordToken token)
    {
        AUDIT.warn(MessageFormat.format(SecurityMessageBundle.AUDIT_NO_PASSWORD_HOST_NOT_TRUSTED, realmName, who(token)));
    }

    public static void auditAuthorizationFailure(String realmName, PrincipalCollection principals, Object permission)
    {
        // A null principal collection is passed as null and prints "null"; otherwise only the
        // primary principal appears, not the others in the collection.
        AUDIT.warn(MessageFormat.format(SecurityMessageBundle.AUDIT_AUTHORIZATION_FAILURE, realmName,
            principals == null ? null : principals.getPrimaryPrincipal(), permission));
    }
}
