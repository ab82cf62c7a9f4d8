/*
 * Runs a real SPNEGO exchange with no outside services. An Apache Kerby SimpleKdcServer starts on
 * a free local TCP port, and the service and user principals are exported to keytabs. clientToken
 * logs the user in through JAAS and builds the first GSS token for the HTTP service. The
 * SpnegoNegotiator must be configured and initialised before negotiate gives a status; before init
 * and after deinit it gives null.
 */
package com.tibco.ep.security.realm.kerberos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

/**
 * SPNEGO against an in-process KDC: the negotiator logs the HTTP service in from its keytab and
 * accepts the token a Kerberos client makes for it, naming the client; a damaged token is refused.
 */
class SpnegoNegotiatorTest
{
    private static final String REALM = "EXAMPLE.COM";
    private static final String SERVICE = "HTTP/localhost@" + REALM;
    private static final String USER = "carla@" + REALM;

    /**
     * The JAAS configuration is built in code and answers every login name with one required
     * Krb5LoginModule entry. That entry reads the user's keytab without prompting, so no login
     * configuration file is needed.
     */
    private static byte[] clientToken(File keytab) throws Exception
    {
        Map<String, String> options = new HashMap<>();
        options.put("useKeyTab", "true");
        options.put("keyTab", keytab.getAbsolutePath());
        options.put("principal", USER);
        options.put("doNotPrompt", "true");
        // Makes the login module reread the Kerberos configuration at login instead of keeping one
        // loaded earlier in the JVM.
        options.put("refreshKrb5Config", "true");
        Configuration jaas = new Configuration()
        {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name)
            {
                return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
            }
        };
        Subject subject = new Subject();
        new LoginContext("client", subject, null, jaas).login();
        // GSS calls run as the logged-in subject so that the context finds the user's Kerberos
        // credentials. The two OIDs name the Kerberos principal name type for SERVICE and the
        // SPNEGO mechanism.
        return Subject.doAs(subject, (PrivilegedExceptionAction<byte[]>) () -> {
            GSSManager m = GSSManager.getInstance();
            GSSContext c = m.createContext(m.createName(SERVICE, new Oid("1.2.840.113554.1.2.2.1")),
                new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
            // Only this first token is sent and no reply is read back, so mutual authentication is
            // not requested.
            c.requestMutualAuth(false);
            return c.initSecContext(new byte[0], 0, 0);
        });
    }

    @Test
    void acceptsAKerberosClient() throws Exception
    {
        Path work = Files.createTempDirectory("kdc");
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(work.toFile());
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm(REALM);
        kdc.setAllowUdp(false);
        // Binding port 0 picks a free port, and the socket closes at the end of the block so the
        // KDC can bind that port.
        try (ServerSocket s = new ServerSocket(0))
        {
            kdc.setKdcTcpPort(s.getLocalPort());
        }
        kdc.init();
        kdc.start();
        try
        {
            // Both principals are exported to keytabs so that neither side needs a password at
            // login.
            kdc.createPrincipal(SERVICE, "service-secret");
            kdc.createPrincipal(USER, "user-secret");
            File serverKeytab = work.resolve("server.keytab").toFile();
            File clientKeytab = work.resolve("client.keytab").toFile();
            kdc.exportPrincipal(SERVICE, serverKeytab);
            kdc.exportPrincipal(USER, clientKeytab);

            SpnegoNegotiator negotiator = new SpnegoNegotiator();
            assertNull(negotiator.negotiate("localhost", new byte[] { 1 }), "not initialized");
            negotiator.setKerberosConfigFileName(work.resolve("krb5.conf").toString());
            negotiator.setServerKeytabFileName(serverKeytab.getAbsolutePath());
            negotiator.setServerPrincipalName(SERVICE);
            negotiator.setTempFolder(work.resolve("tmp"));
            negotiator.init();

            // A single client token is expected to establish the context and to name the user
            // principal.
            SpnegoNegotiationStatus status = negotiator.negotiate("localhost", clientToken(clientKeytab));
            assertNull(status.getError());
            assertTrue(status.isEstablished());
            assertEquals(USER, status.getPrincipal().getName());

            // A malformed token is expected to give a status that carries an error, not to throw
            // an exception.
            SpnegoNegotiationStatus bad = negotiator.negotiate("localhost", new byte[] { 0x60, 0x01, 0x00 });
            assertFalse(bad.isEstablished());
            assertNotNull(bad.getError());
            negotiator.deinit();
            assertNull(negotiator.negotiate("localhost", new byte[] { 1 }));
        }
        finally
        {
            // Stops the KDC even when an assertion fails.
            kdc.stop();
        }
    }
}
