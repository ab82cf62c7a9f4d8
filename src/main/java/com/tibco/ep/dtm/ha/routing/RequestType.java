package com.tibco.ep.dtm.ha.routing;

/**
 * How a routed request is delivered.
 */
public enum RequestType
{
    /** The sender waits until the request has been processed. */
    SYNCHRONOUS,
    /** The request is queued and processed later, in its own transaction. */
    ASYNCHRONOUS
}
