/*
 * Loads security configurations written in HOCON through the configuration service and checks the
 * realms and rules they leave in the shared realm registry. A one-time setup installs the engine's
 * parser, a permission mapper and the configuration notifier, then loads the base configuration
 * whose realm local-test several tests reuse. Every test after that either reads that realm or
 * loads its own configuration under its own names, because active configurations and registered
 * realms stay in process-wide state between tests. The LDAP tests run a directory in memory on the
 * loopback interface and point a realm at it.
 */
package com.tibco.ep.dtm.configuration.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.lanbeto.platform.switchconfig.SwitchConfig;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.dtm.admin.DTMAdminAuthenticator;
import com.tibco.ep.security.dtm.realm.local.CredentialHasher;
import com.tibco.ep.security.dtm.realm.local.LocalPrincipal;
import com.tibco.ep.security.dtm.realm.local.LocalRealm;
import com.tibco.ep.security.realm.ConfigManagedRealm;
import com.tibco.ep.security.realm.FallbackUsingRealm;
import com.tibco.ep.security.realm.ShiroRealmRegistry;
import com.tibco.ep.security.realm.ldmtest.LDMTestRealmConfig;
import com.tibco.ep.security.trustedhosts.TrustedCache;
import com.tibco.ep.security.trustedhosts.TrustedHostsManager;

import java.lang.reflect.Constructor;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.cert.ManageCertificates;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.realm.AuthorizingRealm;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A security configuration loaded through the configuration service and activated through its
 * configuration notifier: the local realm it defines authenticates its users, refuses wrong
 * passwords, and maps roles to privileges; a realm name already taken is refused.
 */
class SecurityConfigurationTest
{
    /**
     * One local realm, local-test, with a single initial user alice in role writer, and a mapping
     * of writer to StreamEnqueue on resource orders; the tests expect that mapping to show up as
     * the permission enqueue:orders and as nothing else.
     */
    private static final String CONFIG = String.join("\n",
        "name = \"security\"",
        "version = \"1.0\"",
        "type = \"com.tibco.ep.dtm.configuration.security\"",
        "configuration = {",
        "  LocalAuthenticationRealm = {",
        "    name = \"local-test\"",
        "    initialPrincipals = [",
        "      { userName = \"alice\", password = \"a-secret\", roles = [ \"writer\" ] }",
        "    ]",
        "  }",
        "  RoleToPrivilegeMappings = {",
        "    privileges = {",
        "      writer = [ { privilege = \"StreamEnqueue\", resource = \"orders\" } ]",
        "    }",
        "  }",
        "}");

    /**
     * Runs once for the whole class, so CONFIG is loaded a single time and every test reading
     * local-test sees the same realm, including any users an earlier test added or removed.
     */
    @BeforeAll
    static void installParserAndNotifiers() throws Exception
    {
        // this process plays the administration engine, which local realms notify of user changes
        System.setProperty("com.lanbeto.platform.engine.name", "System::administration");
        // The engine's HOCON loader (package-private, installed by the engine's component notifier)
        Constructor<?> c = Class.forName("com.tibco.ep.dtm.configuration.hocon.parser.HoconParser")
            .getDeclaredConstructor();
        // The constructor is not public, so reflection has to open it before the call.
        c.setAccessible(true);
        // The new instance is thrown away; only what constructing it does is needed here.
        c.newInstance();
        // Without this mapper on the registry's role manager, the role-to-privilege mappings of
        // loaded configurations would not be turned into permissions the realms check.
        ShiroRealmRegistry.getInstance().getRoleManager().setPermissionMapper(new ConfigPermissionMapper());
        // Kept in no variable; building it is all that is needed before configurations are loaded
        // below.
        new ConfigurationNotifier();
        // Last step, so the parser, mapper and notifier above are all in place when CONFIG is
        // parsed and activated.
        SwitchConfig.load(CONFIG, "");
    }

    @Test
    void localRealmAuthenticatesAndRefuses() throws Exception
    {
        // Looked up by the realm name CONFIG declares, not by the configuration name security.
        AuthorizingRealm realm = ShiroRealmRegistry.getInstance().getRealm("local-test");
        assertNotNull(realm);
        // The right password returns info whose primary principal is the plain user name.
        AuthenticationInfo info = realm.getAuthenticationInfo(new UsernamePasswordToken("alice", "a-secret"));
        assertEquals("alice", info.getPrincipals().getPrimaryPrincipal());
        assertThrows(AuthenticationException.class,
            () -> realm.getAuthenticationInfo(new UsernamePasswordToken("alice", "wrong")));

        // a user added at run time is kept (hashed) in shared memory; a second one of that name is refused
        LocalRealm local = (LocalRealm) realm;
        // Added at run time, after the configuration was loaded, so it is not among the initial
        // principals.
        local.addUser("bob", "b-secret", 0, false, new String[] { "writer" });
        LocalPrincipal bob = local.getUserReadOnly("bob");
        assertNotNull(bob);
        // Only the hash is stored, so the plain password must not appear in it.
        assertFalse(bob.hashedPassword.contains("b-secret"));
        // A fresh hasher can check the stored value, so verifying needs only the hash string and
        // the candidate password.
        assertTrue(new CredentialHasher().verifyCredential("b-secret".toCharArray(), bob.hashedPassword));
        assertFalse(new CredentialHasher().verifyCredential("wrong".toCharArray(), bob.hashedPassword));
        // A second add under the same name throws even with another password and no roles.
        assertThrows(SecurityRuntimeException.class, () -> local.addUser("bob", "x", 0, false, new String[0]));
        assertEquals("bob", realm.getAuthenticationInfo(new UsernamePasswordToken("bob", "b-secret"))
            .getPrincipals().getPrimaryPrincipal());

        // an update locks the user and changes the roles; a removed user is gone, and can't be removed twice
        local.updateUser("bob", 0, true, new String[] { "reader" });
        // The update with true in that position shows up as a locked user.
        assertTrue(local.getUserReadOnly("bob").locked);
        // The roles are replaced, not merged: writer is gone and only reader is left.
        assertArrayEquals(new String[] { "reader" }, local.getUserReadOnly("bob").roles);
        local.removeUser("bob");
        assertNull(local.getUserReadOnly("bob"));
        // Removing a user that no longer exists throws instead of being ignored.
        assertThrows(SecurityRuntimeException.class, () -> local.removeUser("bob"));

        // an unknown user has no account: Shiro's authenticator turns that into a refusal
        assertNull(realm.getAuthenticationInfo(new UsernamePasswordToken("carol", "b-secret")));
    }

    @Test
    void roleIsMappedToPrivileges() throws Exception
    {
        AuthorizingRealm realm = ShiroRealmRegistry.getInstance().getRealm("local-test");
        AuthenticationInfo info = realm.getAuthenticationInfo(new UsernamePasswordToken("alice", "a-secret"));
        // Permissions read action:resource, so alice's writer role grants only enqueue on orders.
        assertTrue(realm.isPermitted(info.getPrincipals(), "enqueue:orders"));
        assertFalse(realm.isPermitted(info.getPrincipals(), "dequeue:orders"));
        // The same action on another resource is refused as well, so the mapping is bound to its
        // resource.
        assertFalse(realm.isPermitted(info.getPrincipals(), "enqueue:payments"));
    }

    @Test
    void realmNameTakenByAnotherConfigurationIsRefused()
    {
        // Keeps the realm name local-test but renames the configuration to security2 and swaps the
        // mappings for a trusted-hosts block. Because privileges = { becomes hosts = [ "localhost"
        // ] and the writer entry is dropped, the brace that closed privileges has no partner any
        // more; the last replace removes it, turning four-space, two-space and outer closing
        // braces into two-space and outer ones.
        String second = CONFIG.replace("name = \"security\"", "name = \"security2\"")
            .replace("RoleToPrivilegeMappings", "TrustedHosts").replace("privileges = {", "hosts = [ \"localhost\" ]")
            .replace("writer = [ { privilege = \"StreamEnqueue\", resource = \"orders\" } ]", "").replace("    }\n  }\n}", "  }\n}");
        // The load is refused because local-test already belongs to the configuration security.
        ConfigurationException e = assertThrows(ConfigurationException.class, () -> SwitchConfig.load(second, ""));
        // The message names the clashing realm, which is what a user needs to find the conflict.
        assertTrue(e.getMessage().contains("local-test"), e.getMessage());
        // A refused load leaves no active configuration under the new name.
        assertNull(SwitchConfig.active("security2"));
    }

    /** Settings two others both include are no include cycle; settings another configuration includes stay active. */
    @Test
    void sharedPrivilegeSettingsAreIncludedAndKeptWhileReferenced() throws Exception
    {
        // A diamond: top reaches base once through left and once through right. Reaching the same
        // settings along two paths must not count as a cycle, so this load is expected to succeed.
        SwitchConfig.load(String.join("\n",
            "name = \"privilege-sets\"", "version = \"1.0\"", "type = \"com.tibco.ep.dtm.configuration.security\"",
            "configuration = { PrivilegeSettingsGroup = { privilegeSettings = {",
            "  base = { privileges = [ { privilege = \"StreamEnqueue\", resource = \"orders\" } ] }",
            "  left = { includes = [ \"base\" ] }",
            "  right = { includes = [ \"base\" ] }",
            "  top = { includes = [ \"left\", \"right\" ] }",
            "} } }"), "");
        assertNotNull(SwitchConfig.active("privilege-sets"));
        // A role in a second configuration includes top, so privilege-sets is now referenced from
        // outside.
        SwitchConfig.load(String.join("\n",
            "name = \"privilege-roles\"", "version = \"1.0\"", "type = \"com.tibco.ep.dtm.configuration.security\"",
            "configuration = { RoleToPrivilegeMappings = { roles = { auditor = { includes = [ \"top\" ] } } } }"), "");
        // Deactivation is refused while privilege-sets is still referenced.
        assertThrows(ConfigurationException.class, () -> SwitchConfig.deactivate("privilege-sets"));
        assertNotNull(SwitchConfig.active("privilege-sets"));
    }

    /** The node's administration logins: the default realm, its trusted hosts, and run-command privileges. */
    @Test
    void adminAuthenticatorUsesTrustedHostsAndPrivileges(@TempDir Path nodeDirectory) throws Exception
    {
        // Set before the load and cleared at the end, so the directory points at a temporary
        // folder only for this test.
        System.setProperty("com.tibco.ep.dtm.nodeInstallDirectory", nodeDirectory.toString());
        // default-realm needs the client to be on a trusted host but needs no password, and role
        // ops may run only the command partition display.
        SwitchConfig.load(String.join("\n",
            "name = \"node-security\"",
            "version = \"1.0\"",
            "type = \"com.tibco.ep.dtm.configuration.security\"",
            "configuration = {",
            "  LocalAuthenticationRealm = {",
            "    name = \"default-realm\"",
            "    requireTrustedHostMembership = true",
            "    requirePassword = false",
            "    initialPrincipals = [ { userName = \"operator\", password = \"o-secret\", roles = [ \"ops\" ] } ]",
            "  }",
            "  TrustedHosts = { hosts = [ \"localhost\" ] }",
            "  RoleToPrivilegeMappings = {",
            "    privileges = { ops = [ { privilege = \"AdminRunCommand\", resource = \"partition.display\" } ] }",
            "  }",
            "}"), "");
        // The loopback address as a string, the client host the trusted hosts entry localhost is
        // expected to cover.
        String local = InetAddress.getLoopbackAddress().getHostAddress();
        // An anonymous class can't assign to locals, so run stores its answers here and the
        // assertions read them after execute returns.
        boolean[] results = new boolean[6];
        // The authenticator calls run inside a transaction, so the checks sit in run, which
        // execute invokes.
        new Transaction("administration request") // as the node's administration service calls it
        {
            @Override
            protected void run()
            {
                DTMAdminAuthenticator auth = DTMAdminAuthenticator.getOrCreate();
                // Right password from a trusted host.
                results[0] = auth.authenticate("operator", "o-secret", local);
                results[1] = auth.authenticate("operator", "wrong", local);
                // Empty password from a trusted host; with requirePassword false this is expected
                // to pass.
                results[2] = auth.authenticate("operator", "", local);
                // A host not on the trusted list, refused before the password matters.
                results[3] = auth.authenticate("operator", "o-secret", "untrusted.invalid");
                // The command partition display matches the privilege resource partition.display.
                results[4] = auth.isPermittedToExecute("operator", "partition", "display");
                results[5] = auth.isPermittedToExecute("operator", "partition", "enable");
            }
        }.execute();
        assertTrue(results[0]);
        // A wrong password still fails even though none is required.
        assertFalse(results[1]);
        assertTrue(results[2], "a trusted host needs no password");
        assertFalse(results[3], "the realm requires a trusted host");
        assertTrue(results[4]);
        assertFalse(results[5]);
        System.clearProperty("com.tibco.ep.dtm.nodeInstallDirectory");
    }

    /** An address a trusted-hosts block lets in is recorded in the cache the node put in use. */
    @Test
    void trustedHostsBlockIsRecordedInTheCacheInUse()
    {
        // This manager trusts one address block; the cache it reports to is set below.
        TrustedHostsManager hosts = new TrustedHostsManager();
        hosts.onActivate("hosts", new String[] { "192.0.2.0/24" });
        // Taken from another manager, so the cache is a separate instance from any the first
        // manager holds.
        TrustedCache cache = new TrustedHostsManager().getCurrentTrustedCacheInstance(); // a fresh in-process cache
        hosts.setTrustedCache(Optional.of(cache));
        // Shiro's three-argument token carries the client host, here an address inside the
        // configured block, with an empty password.
        assertEquals(TrustedHostsManager.TrustStatus.TRUSTED, hosts.checkTrustStatus(true, false, false,
            new UsernamePasswordToken("operator", "", "192.0.2.7"), "r"));
        // The cache records which configured block let the address in, not just that it was
        // trusted.
        assertEquals("192.0.2.0/24", cache.getSource("192.0.2.7"));
    }

    /** An OIDC realm whose fallback local realm is in the same configuration falls back on it, also in a new version. */
    @Test
    void oidcRealmFallsBackOnALocalRealmOfItsConfiguration() throws Exception
    {
        // The OIDC realm names its fallback, and the local realm with that name sits in the same
        // configuration.
        String config = String.join("\n",
            "name = \"oidc-security\"",
            "version = \"1.0\"",
            "type = \"com.tibco.ep.dtm.configuration.security\"",
            "configuration = {",
            "  OIDCAuthenticationRealm = {",
            "    name = \"oidc-test\"",
            "    fallbackAuthenticationRealmName = \"oidc-fallback\"",
            "    identityProviders = { idp = { documentDiscoveryURL = \"http://localhost/\", clientID = \"c\",",
            "      clientSecret = \"s\", identityAttributeName = \"sub\" } }",
            "  }",
            "  LocalAuthenticationRealm = {",
            "    name = \"oidc-fallback\"",
            "    initialPrincipals = [ { userName = \"erin\", password = \"e-secret\", roles = [ \"writer\" ] } ]",
            "  }",
            "}");
        // the second load replaces the configuration with one whose fallback realm has a new name
        for (String fallback : new String[] { "oidc-fallback", "oidc-fallback2" })
        {
            // Both the fallback reference and the local realm's name are replaced, so they stay
            // equal; on the second pass every oidc-fallback becomes oidc-fallback2 in a new
            // version of oidc-security.
            SwitchConfig.load(config.replace("oidc-fallback", fallback), "");
            FallbackUsingRealm realm = (FallbackUsingRealm) ShiroRealmRegistry.getInstance().getRealm("oidc-test");
            // assertSame: after each load the fallback must be the registry's current realm under
            // the new name, not a stale one.
            assertSame(ShiroRealmRegistry.getInstance().getRealm(fallback), realm.getFallbackAuthenticationRealm());
            // A filter must exist even when no argument is given.
            assertNotNull(((ConfigManagedRealm) realm).getFilter(null));
        }
    }

    /** A Tropos realm without its JWKS URL is refused as a missing field, not with a raw exception. */
    @Test
    void troposRealmWithoutJWKSURLIsRefused()
    {
        // The fallback names local-test, which the setup loaded, so the missing URL is the only
        // fault in this configuration.
        ConfigurationException e = assertThrows(ConfigurationException.class, () -> SwitchConfig.load(String.join("\n",
            "name = \"tropos-security\"", "version = \"1.0\"", "type = \"com.tibco.ep.dtm.configuration.security\"",
            "configuration = { TroposAuthenticationRealm = { name = \"tropos\", fallbackAuthenticationRealmName = \"local-test\" } }"), ""));
        // The message names the missing field instead of carrying a raw exception.
        assertTrue(e.getMessage().contains("jwtVerificationJWKSURL"), e.getMessage());
    }

    /** The LDM test realm: users, roles and permissions from a properties file. */
    @Test
    void ldmTestRealmReadsItsUsersFile(@TempDir Path dir) throws Exception
    {
        // Each user line gives a password then roles; each role line gives its permissions.
        Path users = Files.writeString(dir.resolve("users.properties"),
            "user.lee = l-secret, writer\nrole.writer = enqueue:orders\n");
        // Registered straight with the registry, without going through a configuration load.
        ShiroRealmRegistry.getInstance().addRealm(new LDMTestRealmConfig()
        {
            @Override
            public String getAuthResourcePath()
            {
                // The file: prefix makes the path point at the file written above.
                return "file:" + users;
            }

            @Override
            public String getName()
            {
                return "ldm-test";
            }

            @Override
            public boolean isRequireTrustedHostMembership()
            {
                // Off, so no trusted-host check stands between the user and the password check.
                return false;
            }
        });
        AuthorizingRealm realm = ShiroRealmRegistry.getInstance().getRealm("ldm-test");
        AuthenticationInfo info = realm.getAuthenticationInfo(new UsernamePasswordToken("lee", "l-secret"));
        assertTrue(realm.isPermitted(info.getPrincipals(), "enqueue:orders"));
        // Only the permission listed for writer is granted.
        assertFalse(realm.isPermitted(info.getPrincipals(), "dequeue:orders"));
        assertThrows(AuthenticationException.class,
            () -> realm.getAuthenticationInfo(new UsernamePasswordToken("lee", "wrong")));
    }

    @Test
    void ldapRealmAuthenticatesAgainstTheDirectory() throws Exception
    {
        // Port 0 lets the system pick a free port, which ldapRealm reads back from the running
        // server; no profile and no extra configuration mean plain LDAP.
        ldapRealm("ldap-test", null, "", InMemoryListenerConfig.createLDAPConfig("test", InetAddress.getLoopbackAddress(), 0, null));
    }

    /** The directory over TLS: the realm's server names a client profile whose trust store holds the server's certificate. */
    @Test
    void ldapRealmUsesATLSClientProfile(@TempDir Path dir) throws Exception
    {
        String keyStore = dir.resolve("server.p12").toString();
        // Generates a self-signed certificate whose alternative name is the loopback IP, so the
        // realm's hostname verification passes when it connects by that IP; the tool's output is
        // discarded.
        assertEquals(ResultCode.SUCCESS, ManageCertificates.main(InputStream.nullInputStream(),
            OutputStream.nullOutputStream(), OutputStream.nullOutputStream(), "generate-self-signed-certificate",
            "--keystore", keyStore, "--keystore-password", "changeit", "--keystore-type", "PKCS12", "--alias", "server",
            "--subject-dn", "CN=localhost", "--subject-alternative-name-ip-address",
            InetAddress.getLoopbackAddress().getHostAddress()));
        // The server presents this key, and the same store serves below as the client profile's
        // trust store, so the client trusts exactly that certificate.
        SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keyStore, "changeit".toCharArray(), "PKCS12", "server"), null);
        ldapRealm("ldaps-test", "ldaps", String.join("\n",
            "  SecureCommunicationClientProfile = {",
            "    name = \"ldaps\"",
            "    trustStore = \"" + keyStore + "\"",
            "    trustStorePassword = \"changeit\"",
            "    trustStoreType = \"PKCS12\"",
            "    requireServerHostnameVerification = true",
            "  }"),
            InMemoryListenerConfig.createLDAPSConfig("test", InetAddress.getLoopbackAddress(), 0,
                ssl.createSSLServerSocketFactory(), null));
    }

    /**
     * Starts a directory in memory, loads a configuration defining the LDAP realm name against it,
     * checks login and permission, and always shuts the directory down.
     */
    private static void ldapRealm(String name, String profile, String profileConfig, InMemoryListenerConfig listener)
        throws Exception
    {
        InMemoryDirectoryServerConfig dc = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // These bind credentials are the system principal and password the realm logs in with.
        dc.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "admin-secret");
        dc.setListenerConfigs(listener);
        // No schema, so the server does not check the entries below against one.
        dc.setSchema(null);
        InMemoryDirectoryServer ds = new InMemoryDirectoryServer(dc);
        ds.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        ds.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        ds.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
        // dave's password is stored in plain form, which the realm's bind with d-secret must
        // match.
        ds.add("dn: uid=dave,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: dave", "cn: dave",
            "sn: D", "userPassword: d-secret");
        // The writer group lists dave's DN as member; its cn becomes his role name.
        ds.add("dn: cn=writer,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: writer",
            "member: uid=dave,ou=people,dc=example,dc=com");
        // Listening starts before the load so the listen port is known and the realm can reach the
        // server.
        ds.startListening();
        try
        {
            // uid={0} finds the user by login name; the role search must match member against
            // dave's DN for writer to be found.
            SwitchConfig.load(String.join("\n",
                "name = \"directory-" + name + "\"",
                "version = \"1.0\"",
                "type = \"com.tibco.ep.dtm.configuration.security\"",
                "configuration = {",
                profileConfig,
                "  LDAPAuthenticationRealm = {",
                "    name = \"" + name + "\"",
                "    servers = [ {",
                profile == null ? "" : "      secureCommunicationProfileName = \"" + profile + "\"",
                "      host = \"" + InetAddress.getLoopbackAddress().getHostAddress() + "\"",
                "      portNumber = " + ds.getListenPort(),
                "      systemPrincipal = \"cn=admin,dc=example,dc=com\"",
                "      systemPassword = \"admin-secret\"",
                "      principalSearchRoots = [ \"ou=people,dc=example,dc=com\" ]",
                "      principalSearchFilter = \"uid={0}\"",
                "      roleSearchRoots = [ \"ou=groups,dc=example,dc=com\" ]",
                "      roleSearchFilter = \"member={1}\"",
                "      roleNameAttribute = \"cn\"",
                "    } ]",
                "  }",
                "}"), "");
            AuthorizingRealm realm = ShiroRealmRegistry.getInstance().getRealm(name);
            assertNotNull(realm);
            AuthenticationInfo info = realm.getAuthenticationInfo(new UsernamePasswordToken("dave", "d-secret"));
            assertNotNull(info);
            assertThrows(AuthenticationException.class,
                () -> realm.getAuthenticationInfo(new UsernamePasswordToken("dave", "wrong")));
            // This configuration has no mappings of its own, so the permission comes from writer's
            // mapping in CONFIG.
            assertTrue(realm.isPermitted(info.getPrincipals(), "enqueue:orders"));
        }
        finally
        {
            // In finally so the listener stops even if an assertion fails; true also closes open
            // client connections.
            ds.shutDown(true);
        }
    }
}
