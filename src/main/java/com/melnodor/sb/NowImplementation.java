/*
 * Names the two sources now() can use, each paired with the string a configuration gives for it;
 * isLegacyNameEqual matches such strings loosely.
 */
package com.melnodor.sb;

/**
 * Where now() takes its time from: the system clock, or the server's {@link TimeService}. The
 * legacy name is the value of the configuration setting runtime/now-implementation.
 */
public enum NowImplementation {
    IMPL_SYSTEM("system"),
    IMPL_TIME_SERVICE("thread");

    private final String legacyName;

    NowImplementation(String legacyName) {
        this.legacyName = legacyName;
    }

    public String getLegacyName() {
        return legacyName;
    }

    /**
     * Whether s names this implementation: its legacy name, or its constant name with or without
     * the IMPL_ prefix ("TIME_SERVICE", "timeService"), in any case.
     */
    public boolean isLegacyNameEqual(String s) {
        if (s == null)
            return false;
        // Example: "time-service" becomes "timeservice", which equals IMPL_TIME_SERVICE's name
        // without IMPL_ and underscores, ignoring case. The legacy name is compared only with the
        // trimmed text, so " thread " matches but "th-read" does not.
        String n = s.trim().replace("_", "").replace("-", "");
        return legacyName.equalsIgnoreCase(s.trim()) || name().replace("_", "").equalsIgnoreCase(n)
            || name().substring(5).replace("_", "").equalsIgnoreCase(n);
    }
}
