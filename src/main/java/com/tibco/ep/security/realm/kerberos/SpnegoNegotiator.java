/*
 * Runs the acceptor side of SPNEGO for HTTP Negotiate. Callers set the file and principal names,
 * then call init. init logs the server principal in through an in-memory JAAS configuration and
 * creates an accept-only GSS credential inside that subject. negotiate accepts each client token
 * as that subject and reports a SpnegoNegotiationStatus, or returns null until init has succeeded.
 * deinit logs out and clears the subject and credential. init and deinit are synchronized, while
 * negotiate takes the lock only to read the current pair.
 */
package com.tibco.ep.security.realm.kerberos;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server side of SPNEGO (HTTP "Negotiate") authentication: logs the service principal in from
 * its keytab (JAAS, Kerberos login module) and accepts the security context tokens browsers send.
 * The Kerberos configuration file, when given, is set as {@code java.security.krb5.conf}.
 */
public final class SpnegoNegotiator
{
    private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(SpnegoNegotiator.class);
    private static final String SPNEGO_OID = "1.3.6.1.5.5.2";
    /**
     * The JAAS login module named in every entry, the Kerberos module shipped with the JDK.
     */
    private static final String KRB5_MODULE = "com.sun.security.auth.module.Krb5LoginModule";

    private boolean jaasDebug;
    private String kerberosConfigFileName;
    private String serverKeytabFileName;
    private String serverPrincipalName;
    private String internalClientLoginConfigFileName;
    private String internalClientKeytabFileName;
    private String internalClientPrincipalName;
    private String ticketCacheFileName;
    private Path tempFolder;

    /**
     * loginContext, serverSubject and serverCredential are set together at the end of a successful
     * init and cleared together by deinit. A non-null serverSubject is what negotiate treats as
     * ready.
     */
    private LoginContext loginContext;
    private Subject serverSubject;
    private GSSCredential serverCredential;

    public void setJaasDebug(boolean jaasDebug)
    {
        this.jaasDebug = jaasDebug;
    }

    public void setKerberosConfigFileName(String kerberosConfigFileName)
    {
        this.kerberosConfigFileName = kerberosConfigFileName;
    }

    public void setServerKeytabFileName(String serverKeytabFileName)
    {
        this.serverKeytabFileName = serverKeytabFileName;
    }

    public void setServerPrincipalName(String serverPrincipalName)
    {
        this.serverPrincipalName = serverPrincipalName;
    }

    public void setInternalClientLoginConfigFileName(String internalClientLoginConfigFileName)
    {
        this.internalClientLoginConfigFileName = internalClientLoginConfigFileName;
    }

    public void setInternalClientKeytabFileName(String internalClientKeytabFileName)
    {
        this.internalClientKeytabFileName = internalClientKeytabFileName;
    }

    public void setInternalClientPrincipalName(String internalClientPrincipalName)
    {
        this.internalClientPrincipalName = internalClientPrincipalName;
    }

    public void setTicketCacheFileName(String ticketCacheFileName)
    {
        this.ticketCacheFileName = ticketCacheFileName;
    }

    public void setTempFolder(Path tempFolder)
    {
        this.tempFolder = tempFolder;
    }

    /** @return the JAAS entry of a Kerberos login from a keytab (acceptor only for the server) */
    private AppConfigurationEntry keytabEntry(String keytab, String principal, boolean initiator)
    {
        // The server entry reads its key from the keytab without prompting and keeps it in the
        // subject (storeKey). It passes initiator false, so it logs in as acceptor only. Only an
        // initiator entry with a ticket cache file set also uses that cache.
        Map<String, String> options = new HashMap<>();
        options.put("useKeyTab", "true");
        options.put("keyTab", keytab);
        options.put("principal", principal);
        options.put("storeKey", "true");
        options.put("doNotPrompt", "true");
        options.put("isInitiator", Boolean.toString(initiator));
        // Makes each login reread the Kerberos configuration, so a krb5.conf path set by init
        // takes effect even after an earlier login.
        options.put("refreshKrb5Config", "true");
        if (initiator && ticketCacheFileName != null)
        {
            options.put("useTicketCache", "true");
            options.put("ticketCache", ticketCacheFileName);
        }
        options.put("debug", Boolean.toString(jaasDebug));
        return new AppConfigurationEntry(KRB5_MODULE, AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
    }

    /**
     * Logs the service principal in.
     *
     * @throws LoginException if the keytab does not hold the principal's key
     * @throws GSSException   if the acceptor credential cannot be made
     */
    public synchronized void init() throws LoginException, GSSException
    {
        // The earlier login is ended first, so an init that fails leaves negotiation off rather
        // than running on the old credential.
        deinit();
        if (kerberosConfigFileName != null)
        {
            // This is a JVM-wide system property, so it affects every Kerberos use in the process.
            System.setProperty("java.security.krb5.conf", kerberosConfigFileName);
        }
        if (tempFolder != null && !Files.isDirectory(tempFolder))
        {
            try
            {
                Files.createDirectories(tempFolder);
            }
            catch (java.io.IOException e)
            {
                throw new LoginException(e.getMessage());
            }
        }
        // When no login configuration file is given, the internal client keytab must be readable
        // now. Otherwise init fails before any login.
        if (internalClientLoginConfigFileName == null && internalClientKeytabFileName != null
            && !Files.isReadable(Paths.get(internalClientKeytabFileName)))
        {
            throw new LoginException("cannot read internal client keytab " + internalClientKeytabFileName);
        }
        final AppConfigurationEntry server = keytabEntry(serverKeytabFileName, serverPrincipalName, false);
        // "server" yields the acceptor entry. "client" yields an initiator entry, built on each
        // lookup and only when an internal client keytab is set. Any other name gets null.
        Configuration jaas = new Configuration()
        {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name)
            {
                if (name.equals("server"))
                {
                    return new AppConfigurationEntry[] { server };
                }
                if (name.equals("client") && internalClientKeytabFileName != null)
                {
                    return new AppConfigurationEntry[] {
                        keytabEntry(internalClientKeytabFileName, internalClientPrincipalName, true) };
                }
                return null;
            }
        };
        Subject subject = new Subject();
        LoginContext lc = new LoginContext("server", subject, null, jaas);
        lc.login();
        try
        {
            // The credential is made inside the logged-in subject so that JGSS takes the key from
            // it. ACCEPT_ONLY lets it accept contexts but never start them.
            serverCredential = Subject.doAs(subject, (PrivilegedExceptionAction<GSSCredential>) () -> {
                GSSManager manager = GSSManager.getInstance();
                return manager.createCredential(manager.createName(serverPrincipalName, null),
                    GSSCredential.INDEFINITE_LIFETIME, new Oid[] { new Oid(SPNEGO_OID), new Oid("1.2.840.113554.1.2.2") },
                    GSSCredential.ACCEPT_ONLY);
            });
        }
        catch (PrivilegedActionException e)
        {
            // The login is undone before rethrowing, so no half-initialized subject stays logged
            // in. A cause that is not a GSSException is wrapped as FAILURE.
            lc.logout();
            throw e.getException() instanceof GSSException ? (GSSException) e.getException()
                : new GSSException(GSSException.FAILURE, -1, e.getException().getMessage());
        }
        loginContext = lc;
        serverSubject = subject;
        DEBUG_LOGGER.debug("SPNEGO acceptor ready for {}", serverPrincipalName);
    }

    /** Logs the service principal out; negotiation is off until the next {@link #init()}. */
    public synchronized void deinit()
    {
        if (loginContext != null)
        {
            try
            {
                // A failed logout is only logged. The fields are cleared regardless, so
                // negotiation is off afterward.
                loginContext.logout();
            }
            catch (LoginException e)
            {
                DEBUG_LOGGER.debug("SPNEGO logout failed: {}", e.getMessage());
            }
        }
        loginContext = null;
        serverSubject = null;
        serverCredential = null;
    }

    /**
     * Accepts one token of a client.
     *
     * @param serverName the host name the client addressed (for messages)
     * @param authData   the client's token
     * @return the outcome, or null if the negotiator is not initialized
     */
    public SpnegoNegotiationStatus negotiate(String serverName, byte[] authData)
    {
        final Subject subject;
        final GSSCredential credential;
        // Reading both fields under the lock keeps a concurrent init or deinit from handing out a
        // mismatched pair. The token exchange itself runs unlocked.
        synchronized (this)
        {
            subject = serverSubject;
            credential = serverCredential;
        }
        if (subject == null)
        {
            return null;
        }
        try
        {
            return Subject.doAs(subject, (PrivilegedExceptionAction<SpnegoNegotiationStatus>) () -> {
                // A fresh context is made for every call, so each token is accepted on its own.
                GSSContext context = GSSManager.getInstance().createContext(credential);
                try
                {
                    byte[] response = context.acceptSecContext(authData, 0, authData.length);
                    // When established, the client's name becomes a KerberosPrincipal returned
                    // with the reply token. Otherwise the reply goes back as a continuation with
                    // no principal.
                    if (context.isEstablished())
                    {
                        return new SpnegoNegotiationStatus(true, response,
                            new KerberosPrincipal(context.getSrcName().toString()), null);
                    }
                    return new SpnegoNegotiationStatus(false, response, null, null);
                }
                finally
                {
                    if (context.isEstablished())
                    {
                        context.dispose();
                    }
                }
            });
        }
        catch (PrivilegedActionException e)
        {
            // A checked exception from the exchange arrives here wrapped. It is logged with the
            // addressed host and returned as a failed status, not thrown.
            DEBUG_LOGGER.debug("SPNEGO negotiation for {} failed: {}", serverName, e.getException().getMessage());
            return new SpnegoNegotiationStatus(false, null, null, e.getException());
        }
    }
}
