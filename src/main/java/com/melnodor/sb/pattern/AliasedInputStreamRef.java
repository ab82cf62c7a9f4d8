/*
 * Serves as a key that pairs an input stream with an alias. NotTemplate, for example, uses it to
 * look up a stream cache. Because equality includes the alias, one stream under two aliases gives
 * two distinct keys.
 */
package com.melnodor.sb.pattern;

import java.util.Objects;

/**
 * An input of a pattern under one of its aliases ("A" in "A THEN B"): the same stream may be
 * matched under several aliases, each with its own copy of the events.
 */
public class AliasedInputStreamRef {

    private final InputStreamRef ref;
    private final String alias;

    public AliasedInputStreamRef(InputStreamRef ref, String alias) {
        this.ref = ref;
        this.alias = alias;
    }

    public InputStreamRef getInputStreamRef() {
        return ref;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AliasedInputStreamRef))
            return false;
        AliasedInputStreamRef that = (AliasedInputStreamRef) o;
        // ref must be non-null, while alias may be null; two null aliases are equal.
        return ref.equals(that.ref) && Objects.equals(alias, that.alias);
    }

    @Override
    public int hashCode() {
        // The hash combines the same two parts that equals compares, so equal keys hash alike.
        return ref.hashCode() * 31 + Objects.hashCode(alias);
    }

    @Override
    public String toString() {
        return ref + " as " + alias;
    }
}
