package io.fabric8.kubernetes.client;

/*
 * Get client version.
 */
@SuppressWarnings("TypeName")
public final class Version {

    /**
     * Returns a fixed literal, so the reported version changes only when this file is edited and
     * rebuilt.
     */
    public static String clientVersion() {
        return "5.12.1";
    }

    // Prevent utility class from being constructed.
    private Version() {
    }
}
