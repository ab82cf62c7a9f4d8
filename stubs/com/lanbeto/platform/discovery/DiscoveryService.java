// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.discovery;

/** The node's service discovery. */
public final class DiscoveryService {
    private DiscoveryService() {
    }

    /** A discovery operation failed. */
    public static class DiscoveryException extends Exception {
        private static final long serialVersionUID = 1L;

        public DiscoveryException(String message) {
            super(message);
        }
    }
}
