/*
 * Collects the local files an administration command will send. Each file is checked when added,
 * and a file that is not a regular file ends the tool through the context's output handler.
 * getFiles returns a read-only view that still shows files added later.
 */
package com.lanbeto.platform.management;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The local files an administration command sends to its target nodes.
 */
class TargetFiles
{
    private final GlobalContext m_context;
    private final List<Path> m_files = new ArrayList<>();

    TargetFiles(GlobalContext context)
    {
        m_context = context;
    }

    /**
     * Adds a file; a file that does not exist ends the tool.
     */
    void add(Path file)
    {
        if (!Files.isRegularFile(file))
        {
            m_context.getOutputHandler().die("File " + file + " does not exist");
        }
        m_files.add(file);
    }

    List<Path> getFiles()
    {
        return Collections.unmodifiableList(m_files);
    }
}
