/*
 * Holds the packet header constants and turns network version numbers into release names by
 * scanning Version.VersionEnum. PROTOCOL_VERSION is read from that enum when the class is
 * initialised.
 */
package com.melnodor.sb.client.packet;

import com.melnodor.sb.util.Version;

/**
 * Constants of the binary X-SB protocol and the names of its versions.
 * Packets are length prefixed: int length (including itself), short type, short flags.
 */
public class Protocol {
    /** The network version this client speaks (the current release). */
    public static final int PROTOCOL_VERSION = Version.VersionEnum.MASSAVE.getNetworkVersion();

    /** Packet types. */
    public static final short HELLO_PACKET = 1;
    public static final short PACKED_TUPLES_PACKET = 5;

    /** Flag bit 1: more packets of the same batch follow. */
    public static final int MORE_PACKETS_FLAG = 1;

    /** Bytes of the packet header: length, type and flags. */
    public static final int HEADER_SIZE = 8;

    private Protocol() {
    }

    /**
     * @param id a network version
     * @return the release name of that version with its number, e.g. "MASSAVE(9)", or the number
     *         alone when it is no known version
     */
    public static String idToName(int id) {
        // Linear scan; if two releases shared a number, the first declared would be named.
        for (Version.VersionEnum v : Version.VersionEnum.values()) {
            if (v.getNetworkVersion() == id) {
                return v.name() + "(" + id + ")";
            }
        }
        // An unknown number such as 42 comes back as "42".
        return String.valueOf(id);
    }

    /**
     * @param id a network version as decimal text, as the protocol header carries it
     * @return the release name, or the text itself when it is no number
     */
    public static String idToName(String id) {
        if (id == null) {
            // Null yields "none". Other text is trimmed before parsing, so " 7 " is treated like
            // "7".
            return "none";
        }
        try {
            return idToName(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            return id;
        }
    }
}
