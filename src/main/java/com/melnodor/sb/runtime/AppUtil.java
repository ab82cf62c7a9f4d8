/*
 * Holds static naming helpers and cannot be instantiated. One helper builds the alias-qualified
 * field names used when several streams' fields share a schema. The other tells server-made names
 * from names the user gave.
 */
package com.melnodor.sb.runtime;

/**
 * Naming rules shared by the code that rewrites applications.
 */
public final class AppUtil {
    /** The separator between a stream alias and a field name in a mangled field name. */
    public static final String ALIAS_SEPARATOR = "__";

    private AppUtil() {
    }

    /**
     * @return the name under which field fieldName of the stream known as streamAlias appears in
     * a schema that joins several streams' fields (it ends with fieldName)
     */
    public static String mangleFieldName(String streamAlias, String fieldName) {
        // For example, alias "s1" and field "price" give "s1__price". An empty alias gives
        // "__price", which isInternalNameOnly treats as internal.
        return streamAlias + ALIAS_SEPARATOR + fieldName;
    }

    /**
     * @return whether the name was made up by the server (it starts with "__") rather than given
     * by the user, so it should not appear in messages
     */
    public static boolean isInternalNameOnly(CharSequence name) {
        // Null and empty names count as internal, so they are never shown.
        if (name == null) {
            return true;
        }
        String s = name.toString();
        return s.isEmpty() || s.startsWith("__");
    }
}
