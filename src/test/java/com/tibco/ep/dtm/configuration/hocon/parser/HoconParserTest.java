package com.tibco.ep.dtm.configuration.hocon.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbeto.platform.switchconfig.Config;
import com.tibco.ep.dtm.configuration.hocon.parser.hoconloader.ExportResult;
import com.tibco.ep.dtm.configuration.hocon.parser.hoconloader.ParseResult;
import com.tibco.ep.dtm.configuration.hocon.parser.hoconloader.Status;
import com.tibco.ep.security.dtm.realm.local.LocalRealmConfig;
import com.tibco.ep.security.dtm.realm.local.PrincipalConfig;

import org.junit.jupiter.api.Test;

/**
 * A HOCON configuration parsed, validated against the schema of its class and turned into
 * configuration objects; wrong ones refused with the path and line of the fault.
 */
class HoconParserTest
{
    private static final String REALM = String.join("\n",
        "name = \"users\"",
        "version = \"1.0\"",
        "type = \"com.tibco.ep.dtm.configuration.security\"",
        "configuration = {",
        "  LocalAuthenticationRealm = {",
        "    name = \"local\"",
        "    failedLoginLockoutThreshold = %s",
        "    initialPrincipals = [",
        "      { userName = \"${USER}\", password = \"secret\", roles = [ \"admin\" ] }",
        "    ]",
        "  }",
        "}");

    private final HoconParser parser = new HoconParser();

    @Test
    void parsesValidatesAndBuildsObjects()
    {
        ParseResult r = parser.parse(String.format(REALM, "3"), "USER=alice", "");
        assertEquals(Status.Success, r.status, r.errorReason);
        assertEquals("users", r.groupId);
        assertEquals("1.0", r.versionId);
        assertEquals("com.tibco.ep.dtm.configuration.security", r.groupKind);
        assertEquals(1, r.configList.length);
        LocalRealmConfig realm = (LocalRealmConfig) r.configList[0];
        assertEquals("local", realm.getName());
        assertEquals(3, realm.getFailedLoginLockoutThreshold());
        PrincipalConfig[] principals = realm.getInitialPrincipals();
        assertEquals(1, principals.length);
        assertEquals("alice", principals[0].getUserName());
        assertEquals("admin", principals[0].getRoles()[0]);

        ExportResult e = parser.exportData(new Config[] { (Config) realm });
        assertEquals(Status.Success, e.status, e.errorReason);
        assertTrue(e.data.contains("LocalAuthenticationRealm"), e.data);
        assertTrue(e.data.contains("alice"), e.data);
    }

    @Test
    void refusesSchemaViolationsWithTheirLocation()
    {
        ParseResult r = parser.parse(String.format(REALM, "\"many\""), "USER=alice", "");
        assertEquals(Status.Failure, r.status);
        assertTrue(r.errorReason.contains("configuration.LocalAuthenticationRealm.failedLoginLockoutThreshold"),
            r.errorReason);
        assertTrue(r.errorReason.contains(": 7:"), r.errorReason);

        r = parser.parse(String.format(REALM, "3").replace("roles = [ \"admin\" ]", "roles = [ \"admin\" ], colour = red"),
            "USER=alice", "");
        assertEquals(Status.Failure, r.status);
        assertTrue(r.errorReason.contains("colour"), r.errorReason);
        assertTrue(r.errorReason.contains("initialPrincipals[0]"), r.errorReason);

        r = parser.parse(String.format(REALM, "3").replace("name = \"local\"", ""), "USER=alice", "");
        assertEquals(Status.Failure, r.status);
        assertTrue(r.errorReason.contains("\"name\""), r.errorReason);
    }

    @Test
    void refusesUnknownVariableAndMissingEnvelope()
    {
        ParseResult r = parser.parse(String.format(REALM, "3"), "", "");
        assertTrue(r.status != Status.Success, "unknown substitution variable must fail");

        r = parser.parse("configuration = { TrustedHosts = { hosts = [ \"localhost\" ] } }", "", "");
        assertEquals(Status.Failure, r.status);
        assertTrue(r.errorReason.contains("\"version\""), r.errorReason);
    }
}
