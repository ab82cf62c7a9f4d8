// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.tibco.ep.dtm.configuration.hocon.parser.hoconloader;

import com.lanbeto.platform.StandIn;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.switchconfig.Config;

/**
 * The configuration loader of an engine: the node's configuration service hands it the text of
 * a configuration file and gets configuration objects back (and the reverse for export).
 */
@Managed
@Key(name = "ByEngineName", fields = {"engineName"}, unique = true)
public abstract class Parser {
    /** Name of the engine this loader serves. */
    protected String engineName;

    protected Parser() {
        StandIn.register(this);
    }

    public String getEngineName() {
        return engineName;
    }

    /**
     * @param data configuration text
     * @param substitutions comma-separated name=value substitution variables
     * @param substitutiondata substitution variables in properties format
     */
    public abstract ParseResult parse(String data, String substitutions, String substitutiondata);

    public abstract ExportResult exportData(Config[] configList);
}
