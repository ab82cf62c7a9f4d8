// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform;

/** Order of the results of a query over an ordered key. */
public enum KeyOrderedBy {
    ASCENDING, DESCENDING
}
