/*
 * Tests HOCON configuration end to end. parse takes the text and substitution variables and checks
 * the name, version and type envelope. It validates the configuration against its type's JSON
 * schema and returns the built objects in a ParseResult; exportData turns objects back into HOCON
 * that parses again. The valid helper calls the schema Validator directly to show that keywords
 * follow the draft a schema names. The last test loads engine configurations through SwitchConfig
 * with notifiers registered, and its finally block undoes every piece of global state it sets.
 */
package com.tibco.ep.dtm.configuration.hocon.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.StandIn;
import com.lanbeto.platform.ktvmadmin.engine.EngineRecord;
import com.lanbeto.platform.switchconfig.Config;
import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.lanbeto.platform.switchconfig.ConfigurationListener;
import com.lanbeto.platform.switchconfig.SwitchConfig;
import com.tibco.ep.dtm.configuration.hocon.parser.hoconloader.ExportResult;
import com.tibco.ep.dtm.configuration.hocon.parser.hoconloader.ParseResult;
import com.tibco.ep.dtm.configuration.hocon.parser.hoconloader.Status;
import com.tibco.ep.dtm.configuration.hocon.schema.JSONSchemaSpecification;
import com.tibco.ep.dtm.configuration.hocon.schema.JSONSchemaSpecificationFactory;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaReference;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.tunable.EngineAPI;
import com.tibco.ep.security.dtm.realm.local.LocalRealmConfig;
import com.tibco.ep.security.dtm.realm.local.PrincipalConfig;
import com.tibco.ep.streambase.configuration.sbengine.StreamBaseEngineConfigurationNotifier;
import com.tibco.ep.streambase.configuration.sbengine.StreamBaseSpecific;
import com.typesafe.config.ConfigFactory;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own parser.
     */
    private final HoconParser parser = new HoconParser();

    @Test
    void parsesValidatesAndBuildsObjects()
    {
        // The second argument supplies USER as a NAME=value pair; the third is empty in every call
        // here.
        ParseResult r = parser.parse(String.format(REALM, "3"), "USER=alice", "");
        // errorReason is passed as the assertion message, so a failing run shows why parsing
        // failed.
        assertEquals(Status.Success, r.status, r.errorReason);
        assertEquals("users", r.groupId);
        assertEquals("1.0", r.versionId);
        assertEquals("com.tibco.ep.dtm.configuration.security", r.groupKind);
        // The envelope's name, version and type come back as groupId, versionId and groupKind, and
        // the one realm under configuration yields one object.
        assertEquals(1, r.configList.length);
        LocalRealmConfig realm = (LocalRealmConfig) r.configList[0];
        assertEquals("local", realm.getName());
        assertEquals(3, realm.getFailedLoginLockoutThreshold());
        PrincipalConfig[] principals = realm.getInitialPrincipals();
        assertEquals(1, principals.length);
        assertEquals("alice", principals[0].getUserName());
        assertEquals("admin", principals[0].getRoles()[0]);

        // The export is checked only for the realm key and the substituted user name in its text.
        ExportResult e = parser.exportData(new Config[] { (Config) realm });
        assertEquals(Status.Success, e.status, e.errorReason);
        assertTrue(e.data.contains("LocalAuthenticationRealm"), e.data);
        assertTrue(e.data.contains("alice"), e.data);

        // a map key with a dot stays one key in the export, so the export loads again
        r = parser.parse("name = \"je\", version = \"1.0\", type = \"com.tibco.ep.dtm.configuration.javaengine\"\n"
            + "configuration = { JavaEngine = { systemProperties = { \"a.b\" = \"c\" } } }", "", "");
        e = parser.exportData(r.configList);
        // Parsing the export must succeed; in HOCON an unquoted a.b would be read as a path to b
        // inside a, not as the one key.
        assertEquals(Status.Success, parser.parse(e.data, "", "").status, e.data);

        // a variable's default keeps a backslash that escapes nothing, e.g. a Windows domain user
        r = parser.parse(String.format(REALM, "3").replace("\"${USER}\"", "\"\"\"${NOUSER:-corp\\alice}\"\"\""), "", "");
        assertEquals(Status.Success, r.status, r.errorReason);
        assertEquals("corp\\alice", ((LocalRealmConfig) r.configList[0]).getInitialPrincipals()[0].getUserName());
    }

    @Test
    void refusesSchemaViolationsWithTheirLocation()
    {
        ParseResult r = parser.parse(String.format(REALM, "\"many\""), "USER=alice", "");
        assertEquals(Status.Failure, r.status);
        assertTrue(r.errorReason.contains("configuration.LocalAuthenticationRealm.failedLoginLockoutThreshold"),
            r.errorReason);
        assertTrue(r.errorReason.contains(": 7:"), r.errorReason);

        // The unknown property colour in a principal is refused, and the path names the array
        // element by index as initialPrincipals[0].
        r = parser.parse(String.format(REALM, "3").replace("roles = [ \"admin\" ]", "roles = [ \"admin\" ], colour = red"),
            "USER=alice", "");
        assertEquals(Status.Failure, r.status);
        assertTrue(r.errorReason.contains("colour"), r.errorReason);
        assertTrue(r.errorReason.contains("initialPrincipals[0]"), r.errorReason);

        // Removing the realm's name leaves a required property missing, which is reported by its
        // quoted name.
        r = parser.parse(String.format(REALM, "3").replace("name = \"local\"", ""), "USER=alice", "");
        assertEquals(Status.Failure, r.status);
        assertTrue(r.errorReason.contains("\"name\""), r.errorReason);
    }

    @Test
    void refusesUnknownVariableAndMissingEnvelope()
    {
        // No USER variable is given, so ${USER} cannot be resolved; the test requires only a
        // status other than Success.
        ParseResult r = parser.parse(String.format(REALM, "3"), "", "");
        assertTrue(r.status != Status.Success, "unknown substitution variable must fail");

        // Text with only a configuration block lacks the envelope, and the reason names the
        // missing version.
        r = parser.parse("configuration = { TrustedHosts = { hosts = [ \"localhost\" ] } }", "", "");
        assertEquals(Status.Failure, r.status);
        assertTrue(r.errorReason.contains("\"version\""), r.errorReason);
    }

    /** A value checked against a one-line schema of a draft: true when valid. */
    private static boolean valid(String draft, String schema, String value) throws Exception
    {
        // The draft digit is spliced into that draft's standard schema reference, so "4" picks
        // draft 4 and "7" draft 7, and the factory returns the specification whose keyword rules
        // apply.
        JSONSchemaSpecification spec = JSONSchemaSpecificationFactory.getSpecification(
            new SchemaReference("http://json-schema.org/draft-0" + draft + "/schema#"));
        ValidationProblemList problems = new ValidationProblemList();
        // Value and schema are each parsed as a one-key HOCON document and the value under that
        // key is taken, so both can be written as short HOCON text. problems collects the errors,
        // and the helper returns true when there are none.
        new Validator().validate("v", ConfigFactory.parseString("v = " + value).root().get("v"),
            spec.createSchema(ConfigFactory.parseString("s = " + schema).root().get("s"),
                new SchemaReference("classpath:/test.schema")), problems);
        return !problems.hasErrors();
    }

    @Test
    void keywordsFollowTheDraftOfTheSchema() throws Exception
    {
        // In draft 4, exclusiveMaximum is a boolean that makes maximum strict, so 5 fails and 4
        // passes; in draft 7 it is the bound itself, so 5 fails.
        assertFalse(valid("4", "{ maximum = 5, exclusiveMaximum = true }", "5"));
        assertTrue(valid("4", "{ maximum = 5, exclusiveMaximum = true }", "4"));
        assertFalse(valid("7", "{ exclusiveMaximum = 5 }", "5"));
        // Draft 4 dependencies require b whenever a is present.
        assertFalse(valid("4", "{ type = object, dependencies = { a = [ b ] } }", "{ a = 1 }"));
        assertTrue(valid("4", "{ type = object, dependencies = { a = [ b ] } }", "{ a = 1, b = 2 }"));
        // const is ignored under draft 4, so 4 passes, while draft 6 rejects 4 for not being 3.
        assertTrue(valid("4", "{ const = 3 }", "4"));
        assertFalse(valid("6", "{ const = 3 }", "4"));
        // contains fails because no element reaches 10.
        assertFalse(valid("6", "{ type = array, contains = { minimum = 10 } }", "[ 1, 2 ]"));
        // if and then are ignored under draft 6, so 2 passes. Draft 7 applies then to an integer
        // and rejects 2, and a string goes to else.
        assertTrue(valid("6", "{ if = { type = integer }, then = { minimum = 3 } }", "2"));
        assertFalse(valid("7", "{ if = { type = integer }, then = { minimum = 3 } }", "2"));
        assertTrue(valid("7", "{ if = { type = integer }, then = { minimum = 3 }, else = { type = string } }", "\"x\""));
    }

    /**
     * JUnit creates a fresh temporary directory for this test, which serves as the engine data
     * area.
     */
    @TempDir
    Path m_dataArea;

    @Test
    void engineConfigurationsGoThroughTheirNotifiers() throws Exception
    {
        // The previous engine name is kept so that finally can restore it, or clear it if it was
        // unset.
        String engine = System.getProperty("com.lanbeto.platform.engine.name");
        System.setProperty("com.lanbeto.platform.engine.name", "sbengine");
        System.setProperty("com.tibco.ep.dtm.engine.data.area", m_dataArea.toString());
        // An engine record with the same name the property now holds is registered here and
        // deleted in finally.
        EngineRecord record = new EngineRecord("sbengine");
        StandIn.register(record);
        // These notifiers receive the loads below for the engine, JDBC data source and adapter
        // configuration types, and each is unregistered in finally.
        ConfigurationListener[] notifiers = {
            new StreamBaseEngineConfigurationNotifier(),
            new com.tibco.ep.streambase.configuration.jdbcdatasource.ConfigurationNotifier(),
            new com.tibco.ep.streambase.configuration.adapter.ConfigurationNotifier() };
        try
        {
            // HEAP=64m fills the JVM argument. The checks then read the engine.kds file written
            // into the data area, the tuning value through EngineAPI, and the recompile behavior
            // and data area path that the notifier keeps statically.
            SwitchConfig.load(String.join("\n",
                "name = \"engine\", version = \"1.0\", type = \"com.tibco.ep.streambase.configuration.sbengine\"",
                "configuration = { StreamBaseEngine = {",
                "  jvmArgs = [ \"-Xmx${HEAP}\" ], jvmTuning = { maximumDispatchThreads = 8 }",
                "  streamBase = { recompileBehavior = FAIL } } }"), "HEAP=64m");
            String kds = Files.readString(m_dataArea.resolve("engine.kds"));
            assertTrue(kds.contains("jvmArg.0=-Xmx64m"), kds);
            assertEquals(8, EngineAPI.get("application::sbengine", "maximumDispatchThreads").intValue());
            assertEquals(StreamBaseSpecific.RecompileBehavior.FAIL, StreamBaseEngineConfigurationNotifier.getRecompileBehavior());
            assertEquals(m_dataArea, StreamBaseEngineConfigurationNotifier.getEngineDataAreaPath());

            String jdbc = String.join("\n",
                "name = \"sources\", version = \"1.0\", type = \"com.tibco.ep.streambase.configuration.jdbcdatasource\"",
                "configuration = { JDBCDataSourceGroup = { jdbcDataSources = { db = {",
                "  serverURL = \"jdbc:postgresql://localhost/db\", driverClassName = \"org.postgresql.Driver\"",
                "  minimumNumberOfConnections = %d, maximumNumberOfConnections = 2 } } } }");
            // A minimum of 3 connections above a maximum of 2 is refused, naming the data source
            // db; with 1 the load succeeds and stays active until finally.
            ConfigurationException e = assertThrows(ConfigurationException.class,
                () -> SwitchConfig.load(String.format(jdbc, 3), ""));
            assertTrue(e.getMessage().contains("\"db\""), e.getMessage());
            SwitchConfig.load(String.format(jdbc, 1), "");
            // a replacing version is checked as its own data sources, not the ones it replaces
            assertThrows(ConfigurationException.class, () -> SwitchConfig.load(String.format(jdbc, 3).replace("1.0", "2.0"), ""));

            String adapters = String.join("\n",
                "name = \"%s\", version = \"1.0\", type = \"com.tibco.ep.streambase.configuration.adapter\"",
                "configuration = { AdapterGroup = { adapters = { csv = { properties = { Delimiter = \",\" } } } } }");
            // The first adapter group holds csv. A second group declaring csv again is refused and
            // names it, and a group with no adapters is refused too.
            SwitchConfig.load(String.format(adapters, "adapters1"), "");
            e = assertThrows(ConfigurationException.class, () -> SwitchConfig.load(String.format(adapters, "adapters2"), ""));
            assertTrue(e.getMessage().contains("\"csv\""), e.getMessage());
            assertThrows(ConfigurationException.class, () -> SwitchConfig.load(String.format(adapters, "adapters3")
                .replace("adapters = { csv = { properties = { Delimiter = \",\" } } }", ""), ""));

            // an include is not found in the version being replaced
            String psg = "name = \"psg\", version = \"%s\", type = \"com.tibco.ep.streambase.configuration.sbengine\"\n"
                + "configuration = { ParameterSettingsGroup = { parameterSettings = { more = { includes = [ base ] }%s } } }";
            SwitchConfig.load(String.format(psg, "1.0", ", base = { }"), "");
            // Version 2.0 drops base, so the include in more has nothing to resolve against, and
            // the load fails naming base.
            e = assertThrows(ConfigurationException.class, () -> SwitchConfig.load(String.format(psg, "2.0", ""), ""));
            assertTrue(e.getMessage().contains("named base"), e.getMessage());

            // a new version that does not set the recompile behavior goes back to the default
            SwitchConfig.load("name = \"engine\", version = \"2.0\", type = \"com.tibco.ep.streambase.configuration.sbengine\"\n"
                + "configuration = { StreamBaseEngine = { jvmArgs = [] } }", "");
            assertEquals(StreamBaseSpecific.RecompileBehavior.RECOMPILE, StreamBaseEngineConfigurationNotifier.getRecompileBehavior());
            // Deactivating the engine configuration leaves the behavior at the default RECOMPILE.
            SwitchConfig.deactivate("engine");
            assertEquals(StreamBaseSpecific.RecompileBehavior.RECOMPILE, StreamBaseEngineConfigurationNotifier.getRecompileBehavior());
        }
        finally
        {
            // Configurations left active are deactivated by name. engine was deactivated in the
            // try, and adapters2 and adapters3 never loaded.
            for (String name : new String[] { "sources", "adapters1", "psg" })
            {
                SwitchConfig.deactivate(name);
            }
            for (ConfigurationListener n : notifiers)
            {
                n.unregister();
            }
            ManagedObject.delete(record);
            // the engine data area the server reads goes back to unset, as before this engine's configuration
            java.lang.reflect.Field area = Class.forName(StreamBaseEngineConfigurationNotifier.class.getName() + "$EngineDataArea")
                .getDeclaredField("engineDataAreaPath");
            // setAccessible lets the test write the field even if it is private, and the null
            // target works because the field is static.
            area.setAccessible(true);
            area.set(null, null);
            System.clearProperty("com.tibco.ep.dtm.engine.data.area");
            // Restores the engine name saved at the start, so later tests see the property as it
            // was.
            if (engine == null)
            {
                System.clearProperty("com.lanbeto.platform.engine.name");
            }
            else
            {
                System.setProperty("com.lanbeto.platform.engine.name", engine);
            }
        }
    }
}
