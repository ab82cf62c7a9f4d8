/*
 * Holds a static helper that rebuilds a client's argument list as one space-separated string with
 * any file-name option taken out.
 */
package com.melnodor.sb.internal;

/**
 * Helpers for handling the options that clients send to the server.
 */
public final class ClientUtils {
    private ClientUtils() {
    }

    /**
     * The options as one line for messages, with the file-name option ("-f name", "-fname" or
     * "--file name"/"--file=name") left out: the file is on the client, so its name means nothing
     * to the reader of a server message.
     */
    public static String removeFileNameOption(String[] args) {
        StringBuilder sb = new StringBuilder();
        // A null array gives an empty string, and null entries are skipped.
        for (int i = 0; args != null && i < args.length; i++) {
            String a = args[i];
            if (a == null)
                continue;
            if (a.equals("-f") || a.equals("--file")) {
                // The separate-value form also skips the next argument. If the option is last, the
                // loop simply ends.
                i++;
                continue;
            }
            // Any single-dash argument starting with -f, such as "-fx.sbapp", is dropped.
            // Double-dash arguments are kept unless they start with "--file=".
            if ((a.startsWith("-f") && !a.startsWith("--")) || a.startsWith("--file="))
                continue;
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(a);
        }
        return sb.toString();
    }
}
