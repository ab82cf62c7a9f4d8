// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform;

/** A managed object that is told when it is deleted. */
public interface DeleteTrigger {
    void uponDelete();
}
