/*
 * Constants for the bits of a module's application flags, plus a formatter that names the set bits
 * for messages.
 */
package com.melnodor.sb.runtime;

/**
 * The bits of the application flags a module is parsed with (see {@link ModuleParseContext}):
 * a container's main module is {@code MAIN | PARALLEL} (6), the system container's is
 * {@code SYSTEM | MAIN | PARALLEL} (14), a module reference running in its own parallel region
 * is {@code PARALLEL} (2), and any other module reference 0.
 */
public final class Flags {
    private Flags() {
    }

    /** Bit 1 is not used. */
    public static final int UNUSED = 1;
    /** The module runs in its own parallel region (on its own threads). */
    public static final int PARALLEL = 2;
    /** The module is the top module of a container. */
    public static final int MAIN = 4;
    /** The module is the system container's module. */
    public static final int SYSTEM = 8;

    /** @return the flags as names joined by '|' (e.g. "MAIN|PARALLEL"), "NONE" for 0 */
    public static String toString(int flags) {
        StringBuilder sb = new StringBuilder();
        // Indexed by bit position, so names[bit] names the constant equal to 1 << bit.
        String[] names = { "UNUSED", "PARALLEL", "MAIN", "SYSTEM" };
        // Walks from the highest bit down, so 6 prints as "MAIN|PARALLEL" and 14 as
        // "SYSTEM|MAIN|PARALLEL".
        for (int bit = 3; bit >= 0; bit--) {
            if ((flags & (1 << bit)) != 0) {
                if (sb.length() > 0) {
                    sb.append('|');
                }
                sb.append(names[bit]);
            }
        }
        // Bits above the four known ones are shown together as one hex value, e.g. 0x16 gives
        // "MAIN|PARALLEL|0x10".
        int unknown = flags & ~0xF;
        if (unknown != 0) {
            if (sb.length() > 0) {
                sb.append('|');
            }
            sb.append("0x").append(Integer.toHexString(unknown));
        }
        return sb.length() == 0 ? "NONE" : sb.toString();
    }
}
