/*
 * Reads the release version and an optional build label once, when the class loads, from a
 * version.properties resource in this class's package, and exposes them as constants. The nested
 * enum maps each release to the protocol number it speaks, so a release can be looked up from a
 * received number.
 */
package com.melnodor.sb.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The release of this build, read from version.properties beside this class, and the network
 * protocol versions of the releases that clients may speak.
 */
public final class Version {

    /** The version text when none is known (no version.properties). */
    private static final String UNDEFINED = "no.version.defined";

    /** The release, "major.minor.patch". */
    public static final String VERSION;

    /** The release as shown to users (same as {@link #VERSION}). */
    public static final String VERSION_STRING;

    /** One line for "--version" output. */
    public static final String INFO_LINE;

    static {
        String v = null, build = null;
        // The resource is resolved relative to this class's package. If it is missing, in is null;
        // if reading fails, the exception is swallowed. Either way v and build stay null.
        try (InputStream in = Version.class.getResourceAsStream("version.properties")) {
            if (in != null) {
                Properties p = new Properties();
                p.load(in);
                v = p.getProperty("version");
                build = p.getProperty("build");
            }
        } catch (IOException e) {
            // no version information
        }
        // Whenever Util.isEmpty(v) holds, UNDEFINED is used; otherwise the value is trimmed, so "
        // 1.2.3 " becomes "1.2.3".
        VERSION = Util.isEmpty(v) ? UNDEFINED : v.trim();
        VERSION_STRING = VERSION;
        // Example: version 1.2.3 and build 42 give "sb 1.2.3 (build 42)". When the build is not
        // usable, the parenthesis is left out.
        INFO_LINE = "sb " + VERSION + (Util.isEmpty(build) ? "" : " (build " + build.trim() + ")");
    }

    /** The releases, oldest first, with the protocol version number each one speaks. */
    public enum VersionEnum {
        KENMORE(3),
        FENWAY(4),
        LONGWOOD(5),
        BROOKLINE(6),
        ROXBURY(7),
        RUGGLES(8),
        MASSAVE(9);

        private final int networkVersion;

        VersionEnum(int networkVersion) {
            this.networkVersion = networkVersion;
        }

        public int getNetworkVersion() {
            return networkVersion;
        }

        /** The decimal text of the network version, as the "protocol" header carries it. */
        public String getNetworkVersionString() {
            return String.valueOf(networkVersion);
        }

        /** The release speaking the network version, or null. */
        public static VersionEnum forNetworkVersion(int v) {
            // Scans values() in order. A number no release speaks, such as 2 or 10, returns null,
            // so callers must check.
            for (VersionEnum e : values())
                if (e.networkVersion == v)
                    return e;
            return null;
        }
    }

    private Version() {
    }
}
