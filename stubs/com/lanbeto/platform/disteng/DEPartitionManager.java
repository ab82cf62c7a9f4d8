// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.disteng;

/** Settings of the node's distribution engine. */
public class DEPartitionManager {
    public DEPartitionManager() {
    }

    /** @return the number of distribution (search) ports: system property com.lanbeto.platform.distribution.searchPorts, default 1 */
    public int getNumSearchPorts() {
        return Integer.getInteger("com.lanbeto.platform.distribution.searchPorts", 1);
    }
}
