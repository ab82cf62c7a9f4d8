/*
 * Implementations must give equal hash codes to objects they call equal.
 */
package com.melnodor.sb.collections;

/**
 * Hashing and equality of objects by some of their contents (e.g. the key fields of table rows),
 * in place of the objects' own hashCode and equals.
 */
public interface Hasher<T> {
    int hashCode(T o);

    boolean equals(T a, T b);
}
