// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.tibco.ep.dtm.configuration.hocon.parser.hoconloader;

/** Outcome of a configuration load or export. */
public enum Status {
    Success, Failure, ClassNotFound
}
