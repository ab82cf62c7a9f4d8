/*
 * Names the folder where an installed node keeps its engines: the fixed name "engines" under the
 * given install area, so /node/app becomes /node/app/engines.
 */
package com.tibco.ep.dtm.nodeinstall;

import java.nio.file.Path;

/**
 * Layout of the engines of an installed node.
 */
public final class EngineCreator
{
    static final String ENGINES_FOLDER = "engines";

    private EngineCreator()
    {
    }

    /**
     * @param installAreaDir the application or system area of the node directory
     * @return the folder holding one folder per engine
     */
    public static Path getEnginesFolder(Path installAreaDir)
    {
        return installAreaDir.resolve(ENGINES_FOLDER);
    }
}
