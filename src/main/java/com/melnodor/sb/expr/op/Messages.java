/*
 * Forwards message lookups for this package to the message bundle of package expr.
 */
package com.melnodor.sb.expr.op;

/**
 * The user-visible messages of the operator and function classes; they live in the bundle of
 * package expr (com/melnodor/sb/expr/messages.properties).
 */
final class Messages {

    private Messages() {
    }

    /** @return the message, or "!key!" when the bundle lacks it */
    static String getString(String key) {
        // Both overloads only delegate, so missing keys and formatting behave exactly as in the
        // expr Messages class.
        return com.melnodor.sb.expr.Messages.getString(key);
    }

    /** @return the message formatted with the arguments */
    static String getString(String key, Object... args) {
        return com.melnodor.sb.expr.Messages.getString(key, args);
    }
}
