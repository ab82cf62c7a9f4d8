/*
 * Names the entity kinds that clients can ask a server to list or describe, and parses a request
 * word back into a kind.
 */
package com.melnodor.sb;

import java.util.Locale;

/**
 * The kinds of things a server can list and describe; the name is what clients ask for.
 */
public enum EntityType {
    STREAM("stream"),
    INPUT_STREAM("input-stream"),
    OUTPUT_STREAM("output-stream"),
    SCHEMA("schema"),
    OPERATOR("operator"),
    TABLE("table"),
    TABLE_CONCRETE("tableconcrete"),
    WINDOW_SPEC("window-spec"),
    CONTAINER("container");

    private final String name;

    EntityType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The type of the given name, in any case, singular or plural, or the constant name
     * ("TABLE_CONCRETE"); null when none matches.
     */
    public static EntityType forName(String s) {
        if (s == null)
            return null;
        String n = s.trim().toLowerCase(Locale.ROOT);
        for (EntityType t : values()) {
            // Each kind matches three spellings after trimming and lower-casing: its name, its
            // name plus "s", or its constant name. So "Tables", "input-streams" and "window_spec"
            // all resolve, and anything else yields null.
            if (t.name.equals(n) || (t.name + "s").equals(n) || t.name().toLowerCase(Locale.ROOT).equals(n))
                return t;
        }
        return null;
    }
}
