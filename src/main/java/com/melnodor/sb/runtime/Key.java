/*
 * A property key that is purely name-based: equality, hash code, ordering and toString all use
 * only the name, so keys work in both hashed and sorted maps.
 */
package com.melnodor.sb.runtime;

/**
 * The key of a property stored on an {@link Item} (see {@link ItemImpl#setProperty}). Keys are
 * ordered and compared by name, so two keys with the same name address the same property.
 */
public final class Key implements Comparable<Key> {
    private final String name;

    public Key(String name) {
        // Checked only when assertions are enabled.
        assert name != null;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int compareTo(Key o) {
        return name.compareTo(o.name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Key && ((Key) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
