/*
 * Builds the line from the exception's own message, then walks the cause chain, appending ": " and
 * each cause's message unless that text already appears in the last message kept. message() takes
 * the located message from the package's own exception type and falls back to the simple class
 * name when an exception has no text.
 */
package com.melnodor.sb.util;

/**
 * Turns an exception into a one-line message for logs and clients: its message, then the messages
 * of its causes that add something, as "message: cause message".
 */
public final class ErrorFormatter {

    private ErrorFormatter() {
    }

    public static String format(Throwable t) {
        return format(t, Integer.MAX_VALUE);
    }

    /** Like format(t), following at most maxDepth levels of causes (0: the exception alone). */
    public static String format(Throwable t, int maxDepth) {
        if (t == null)
            return "";
        StringBuilder sb = new StringBuilder(message(t));
        String last = sb.toString();
        Throwable c = t.getCause();
        // Every cause visited counts toward maxDepth, including skipped ones, and c != t stops at
        // a cause that is the exception itself.
        for (int depth = 0; c != null && c != t && depth < maxDepth; ++depth, c = c.getCause()) {
            String m = message(c);
            String plain = c instanceof com.melnodor.sb.StreamBaseException
                ? ((com.melnodor.sb.StreamBaseException) c).getBaseMessage() : c.getLocalizedMessage();
            // a wrapper often repeats its cause's text (at another location): keep each text once
            if (last.contains(m) || (plain != null && !plain.isEmpty() && last.contains(plain)))
                continue;
            // A cause is appended only when neither its full message nor its plain message occurs
            // in the last text kept. For example, if t says "load failed: bad header" and its
            // cause says "bad header", the cause is skipped.
            sb.append(": ").append(m);
            last = m;
        }
        return sb.toString();
    }

    private static String message(Throwable t) {
        // where in the user's source the problem is (e.g. a type error in an application)
        String m = t.getLocalizedMessage();
        if (m != null && t instanceof com.melnodor.sb.StreamBaseException)
            m = ((com.melnodor.sb.StreamBaseException) t).getLocatedMessage();
        // An exception with no text is named by its simple class name, e.g. NullPointerException.
        if (m == null || m.isEmpty())
            return t.getClass().getSimpleName();
        // A runtime exception whose class name lacks this package prefix gets its class name in
        // front, as in "IllegalStateException: closed".
        if (t instanceof RuntimeException && !(t.getClass().getName().startsWith("com.melnodor")))
            return t.getClass().getSimpleName() + ": " + m;
        return m;
    }
}
