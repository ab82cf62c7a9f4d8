/*
 * Prepares the on-disk store of a query table. The table's directory,
 * dataArea/querytables/module/table, is created, and a HOCON store.conf describing the table is
 * written into it. The directory is then recorded in a static, process-wide map, so getDirectory
 * can find it later. The map is written only after the directory and file writes succeed. An empty
 * or null module path becomes "default" in both the setup and the lookup.
 */
package com.tibco.ep.dtm.store.file.querytable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sets up the file store of a disk-based query table: the table's directory under the engine's
 * data area and its store configuration (a HOCON file "store.conf" in that directory naming the
 * table, its module and its directory).
 */
public final class QueryTableConfigHelper
{
    /** Configuration type of the generated store configuration. */
    static final String CONFIGURATION_TYPE = "com.tibco.ep.dtm.configuration.store.querytable";

    /**
     * Keyed by "module.tableName" after module normalization. A ConcurrentHashMap lets threads set
     * up tables at the same time, and setting up the same table again replaces the recorded path.
     */
    private static final Map<String, Path> DIRECTORIES = new ConcurrentHashMap<>();

    private QueryTableConfigHelper()
    {
    }

    /**
     * Sets up the store of a table under the current directory's data area
     * (system property com.tibco.ep.dtm.dataArea, default "./data").
     *
     * @param tableName table name
     * @param modulePath path of the module holding the table
     * @return the table's directory
     */
    public static Path generateAndLoadConfiguration(String tableName, String modulePath)
    {
        // The default "data" is relative, so the table directory lands under the process's working
        // directory once toAbsolutePath resolves it.
        return generateAndLoadConfiguration(tableName, modulePath,
            System.getProperty("com.tibco.ep.dtm.dataArea", "data"));
    }

    /**
     * Sets up the store of a table: creates its directory
     * {@code dataAreaPath/querytables/modulePath/tableName} and writes its store configuration.
     *
     * @param tableName table name
     * @param modulePath path of the module holding the table ("" for the top module)
     * @param dataAreaPath the engine's data area
     * @return the table's directory
     * @throws UncheckedIOException if the directory or configuration cannot be written
     */
    public static Path generateAndLoadConfiguration(String tableName, String modulePath, String dataAreaPath)
    {
        // getDirectory applies the same rule, so setup and lookup produce the same key.
        String module = modulePath == null || modulePath.isEmpty() ? "default" : modulePath;
        // Example: dataAreaPath "data", module "" and table "T" give <working
        // dir>/data/querytables/default/T.
        Path dir = Paths.get(dataAreaPath, "querytables", module, tableName).toAbsolutePath();
        try
        {
            Files.createDirectories(dir);
            // Files.write creates or overwrites store.conf, so running setup again replaces the
            // configuration; createDirectories does nothing for a directory that already exists.
            Files.write(dir.resolve("store.conf"), generateConfiguration(tableName, module, dir)
                .getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            // The IOException is wrapped unchecked, so callers see no checked exception; the
            // message names the table and its directory.
            throw new UncheckedIOException("cannot set up the store of table " + tableName + " in " + dir, e);
        }
        // Reached only when both writes succeeded, so a failed setup leaves any earlier
        // registration in place.
        DIRECTORIES.put(module + "." + tableName, dir);
        return dir;
    }

    /**
     * @return the directory set up for a table, or null
     */
    public static Path getDirectory(String tableName, String modulePath)
    {
        String module = modulePath == null || modulePath.isEmpty() ? "default" : modulePath;
        return DIRECTORIES.get(module + "." + tableName);
    }

    /**
     * @return the HOCON store configuration of a table
     */
    static String generateConfiguration(String tableName, String modulePath, Path directory)
    {
        // The configuration is named "module.table", for example "default.T". The table and module
        // names are placed into quoted HOCON strings unchanged, while backslashes in the directory
        // are doubled, so a Windows path such as C:\d survives HOCON string unescaping.
        return "name = \"" + modulePath + "." + tableName + "\"\n"
            + "version = \"1.0.0\"\n"
            + "type = \"" + CONFIGURATION_TYPE + "\"\n"
            + "configuration = {\n"
            + "  QueryTable = {\n"
            + "    tableName = \"" + tableName + "\"\n"
            + "    modulePath = \"" + modulePath + "\"\n"
            + "    directory = \"" + directory.toString().replace("\\", "\\\\") + "\"\n"
            + "  }\n"
            + "}\n";
    }
}
