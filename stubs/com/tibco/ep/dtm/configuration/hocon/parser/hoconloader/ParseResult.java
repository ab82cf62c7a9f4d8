// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.tibco.ep.dtm.configuration.hocon.parser.hoconloader;

import com.lanbeto.platform.switchconfig.Config;

/** What a {@link Parser} made of a configuration text. */
public class ParseResult {
    public Status status;
    public String errorReason;
    public String groupId;
    public String groupKind;
    public String versionId;
    public Config[] configList;
}
