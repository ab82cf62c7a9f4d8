/*
 * Enumerates the index kinds and converts them to and from the lower-case names used in
 * applications.
 */
package com.melnodor.sb.runtime;

/**
 * The kinds of query table index: an ordered tree (range queries, ordered scans) or a hash
 * (equality lookups only).
 */
public enum IndexType {
    BTREE,
    HASH;

    /** @return the name of the type as written in applications ("btree", "hash") */
    public String getDisplayString() {
        return name().toLowerCase();
    }

    /** @return whether the index returns rows in key order */
    public boolean isOrdered() {
        return this == BTREE;
    }

    /**
     * @param name "btree", "hash" (any case), or null/empty for the default (BTREE)
     * @return the index type, or null when the name is unknown
     */
    public static IndexType fromString(String name) {
        // Null or blank falls back to BTREE, while a non-blank unknown name gives null, so callers
        // must check for null.
        if (name == null || name.trim().isEmpty()) {
            return BTREE;
        }
        for (IndexType t : values()) {
            // Surrounding blanks are ignored and case does not matter, so " Hash " gives HASH.
            if (t.name().equalsIgnoreCase(name.trim())) {
                return t;
            }
        }
        return null;
    }
}
