/*
 * Builds, in a JUnit temporary directory, an application archive and a node deploy file. The
 * archive's app.conf has a description containing a comma and a node type "big" with 2G of shared
 * memory. The deploy file gives node A.cluster that type and an administration port from a ${PORT}
 * substitution. The first test parses options with BootstrapCommand, verifies them, loads both
 * files through the config managers with the command's parsed values, and checks the lines resolve
 * produces. The second checks that verify rejects an unknown property name and a missing
 * -application.
 */
package com.tibco.ep.dtm.nodeinstall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The bootstrap command reads an application archive and a node deploy configuration and answers
 * the requested bootstrap properties of one node.
 */
public class BootstrapCommandTest
{
    /**
     * An instance field, so JUnit gives each test a fresh directory and the archive and node.conf
     * are written anew each time.
     */
    @TempDir
    Path m_dir;

    private Path archive() throws Exception
    {
        Path zip = m_dir.resolve("app.zip");
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream z = new ZipOutputStream(out))
        {
            z.putNextEntry(new ZipEntry("app.conf"));
            // The lines are joined with newlines and written as UTF-8 into the single entry
            // app.conf; the comma inside description reappears escaped in the resolved output.
            z.write(String.join("\n",
                "name = \"trading\"",
                "version = \"2.0\"",
                "type = \"com.tibco.ep.dtm.configuration.application\"",
                "configuration = {",
                "  ApplicationDefinition = {",
                "    description = \"a, b\"",
                "    execution = { nodeTypes = { big = { sharedMemory = { memorySizeBytes = 2G } } } }",
                "  }",
                "}").getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        return zip;
    }

    private Path nodeDeploy() throws Exception
    {
        // ${PORT} stays unresolved in the file; the -substitutions option PORT=5555 supplies it
        // when the configuration is loaded.
        return Files.writeString(m_dir.resolve("node.conf"), String.join("\n",
            "name = \"nodes\"",
            "version = \"1.0\"",
            "type = \"com.tibco.ep.dtm.configuration.node\"",
            "configuration = {",
            "  NodeDeploy = {",
            "    nodes = {",
            "      \"A.cluster\" = {",
            "        nodeType = big",
            "        communication = { administration = { transportPort = ${PORT} } }",
            "      }",
            "    }",
            "  }",
            "}"));
    }

    @Test
    void requestedPropertiesComeFromArchiveAndNodeDeploy() throws Exception
    {
        BootstrapCommand command = new BootstrapCommand("-application", archive().toString(), "-nodedeploy",
            nodeDeploy().toString(), "-nodename", "A.cluster", "-substitutions", "PORT=5555",
            "-requestedproperties", "adminport,memorysize,description,webport");
        command.verify();

        // Built from the command's own parsed values, so the loaders read the same archive, deploy
        // file, substitutions and node name that were verified.
        AppFileSystemParams params = new AppFileSystemParams(null, command.getApplicationFile(),
            command.getNodeDeployFile(), null, command.getSubstitutionVariables(), command.getNodeName(), true);
        ConfigManager.LoadResult result = new ConfigManager(params).loadConfigsFromAppArchiveAndNodeDeploy(
            new AppArchiveManager(params).initAndLoadConfigs(), new DeployManager(params).initAndLoadConfigs(), null);

        // adminport 5555 comes from the substitution and memorysize 2048 from 2G in megabytes. The
        // comma in description comes back escaped with a backslash, and webport, configured
        // nowhere, resolves to an empty value.
        assertEquals(List.of("adminport = 5555", "memorysize = 2048", "description = a\\, b", "webport = "),
            command.resolve(result));
    }

    @Test
    void unknownPropertyOrMissingArchiveIsRejected() throws Exception
    {
        // "colour" is not a known property name; the second call names a property but no
        // -application archive.
        assertThrows(ValidationException.class,
            () -> new BootstrapCommand("-application", archive().toString(), "-requestedproperties", "colour").verify());
        assertThrows(ValidationException.class,
            () -> new BootstrapCommand("-requestedproperties", "adminport").verify());
    }
}
