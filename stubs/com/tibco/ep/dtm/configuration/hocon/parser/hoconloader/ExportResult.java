// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.tibco.ep.dtm.configuration.hocon.parser.hoconloader;

/** The configuration text a {@link Parser} rendered from configuration objects. */
public class ExportResult {
    public Status status;
    public String errorReason;
    public String data;
}
