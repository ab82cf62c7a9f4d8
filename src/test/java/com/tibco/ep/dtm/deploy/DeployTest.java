/*
 * Exercises Deploy's two steps in order. processApplicationParameters reads the target's
 * parameters, and mergeVMProperties then merges the command-line VM arguments with what the engine
 * configuration supplies. The first test shows the resulting order, the substitution applied, and
 * two java.library.path values joined. The others show that a Java target keeps its command line
 * and that some parameter combinations are refused as usage errors.
 */
package com.tibco.ep.dtm.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanbeto.platform.management.ProductDeploy;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The deployment tool part of the product: a target's application parameters and its engine
 * configuration turned into the engine's VM arguments.
 */
public class DeployTest
{
    /**
     * A fresh directory for each test, holding the configuration file it writes.
     */
    @TempDir
    Path m_dir;

    @Test
    void configurationAndCommandLineBecomeVMArguments() throws Exception
    {
        Path conf = Files.writeString(m_dir.resolve("engine.conf"), String.join("\n",
            "name = \"engine\"",
            "version = \"1.0\"",
            "type = \"com.tibco.ep.streambase.configuration.sbengine\"",
            "configuration = {",
            "  StreamBaseEngine = {",
            "    jvmArgs = [ \"-Xmx${HEAP}\" ]",
            "    systemProperties = { \"b.prop\" = \"2\", \"a.prop\" = \"1\", \"java.library.path\" = \"/sys\" }",
            "  }",
            "}"));
        Deploy deploy = new Deploy();
        // The substitution HEAP=512m turns -Xmx${HEAP} into -Xmx512m.
        ArrayList<String> parameters = new ArrayList<>(List.of("configuration=" + conf, "substitution=\"HEAP=512m\""));
        deploy.processApplicationParameters("app.sbapp", parameters);

        List<String> vm = deploy.mergeVMProperties("app.sbapp", List.of("-Dcmd=1", "-Djava.library.path=/cmd"));

        // System properties come first, in the order written (b before a, not sorted), then
        // jvmArgs, then the command line. The two java.library.path values merge into one, the
        // command-line value first and the configuration's after the platform path separator, and
        // the fragment type comes last.
        assertEquals(List.of("-Db.prop=2", "-Da.prop=1", "-Xmx512m", "-Dcmd=1",
            "-Djava.library.path=/cmd" + File.pathSeparator + "/sys",
            "-Dcom.tibco.ep.dtm.fragment.type=ep-eventflow-fragment"), vm);
        // The configuration file is the only entry listed for path stripping.
        assertEquals(List.of(conf.toString()), deploy.getStripPathTargetFileList());
    }

    @Test
    void javaTargetWithoutConfigurationKeepsCommandLine()
    {
        Deploy deploy = new Deploy();
        // For a non-.sbapp target, configuration=x.conf is accepted although the file doesn't
        // exist. The command-line argument passes through unchanged, with the Java fragment type
        // appended.
        deploy.processApplicationParameters("com.example.Main", new ArrayList<>(List.of("configuration=x.conf")));
        assertEquals(List.of("-Xss1m", "-Dcom.tibco.ep.dtm.fragment.type=ep-java-fragment"),
            deploy.mergeVMProperties("com.example.Main", List.of("-Xss1m")));
    }

    @Test
    void badParametersAreUsageErrors()
    {
        // A configuration file ending in .txt is refused.
        assertThrows(ProductDeploy.UsageException.class, () -> new Deploy()
            .processApplicationParameters("app.sbapp", new ArrayList<>(List.of("configuration=a.txt"))));
        // Mixing .sbconf and .conf files is refused with its own message.
        ProductDeploy.UsageException mixed = assertThrows(ProductDeploy.UsageException.class, () -> new Deploy()
            .processApplicationParameters("app.sbapp", new ArrayList<>(List.of("configuration=a.sbconf", "configuration=b.conf"))));
        assertEquals(Deploy.USAGE_MIXED_CONFIGURATION_FILES, mixed.getMessage());
        // suspend takes no value such as maybe.
        assertThrows(ProductDeploy.UsageException.class, () -> new Deploy()
            .processApplicationParameters("app.sbapp", new ArrayList<>(List.of("suspend=maybe"))));
        // substitution and substitutionfile are refused together.
        assertThrows(ProductDeploy.UsageException.class, () -> new Deploy()
            .processApplicationParameters("app.sbapp", new ArrayList<>(List.of("substitution=\"a=1\"", "substitutionfile=s.txt"))));
    }
}
