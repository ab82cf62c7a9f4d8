/*
 * Holds the enums for the leadership and container states the server reports. Each state's code in
 * a control tuple's id field is its declaration position, so reordering or inserting constants
 * changes the codes sent.
 */
package com.melnodor.sb;

/**
 * States that the server reports on its control stream and to clients.
 */
public final class Constants {
    private Constants() {
    }

    /** Whether this server leads its high-availability group. */
    public enum LeadershipStatus {
        NON_LEADER,
        LEADER;

        /** The status of the given name (case-insensitive); "leader" or "non_leader"/"non-leader". */
        public static LeadershipStatus decode(String s) {
            if (s == null)
                throw new IllegalArgumentException("No leadership status given");
            // Trimming, upper-casing and turning hyphens into underscores lets " non-leader",
            // "Non_Leader" and "NON_LEADER" all match the constant name NON_LEADER.
            String n = s.trim().toUpperCase().replace('-', '_');
            for (LeadershipStatus l : values())
                if (l.name().equals(n))
                    return l;
            throw new IllegalArgumentException("Unknown leadership status \"" + s + "\": expected LEADER or NON_LEADER");
        }

        /** The code sent in the id field of control tuples. */
        public int toInt() {
            return ordinal();
        }
    }

    /** The life cycle of a container, as announced on the control stream. */
    public enum ContainerState {
        STARTING,
        START,
        STOPPING,
        STOPPED;

        /** The code sent in the id field of control tuples. */
        public int toInt() {
            return ordinal();
        }
    }
}
