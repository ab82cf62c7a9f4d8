/*
 * Holds two final values and serves as an immutable Map.Entry whose key is first and whose value
 * is second. Equality and hashing follow the Map.Entry rules, and compareTo orders by first, then
 * by second.
 */
package com.melnodor.sb.util;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * An immutable pair of two values; equal when both values are equal. It is also a map entry (first
 * is the key, second the value) that cannot be changed. Pairs of comparable values order by first,
 * then second (a pair can key a TreeMap).
 */
public class Pair<A, B> implements Map.Entry<A, B>, Serializable, Comparable<Pair<A, B>> {

    private static final long serialVersionUID = 1L;

    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> create(A first, B second) {
        return new Pair<A, B>(first, second);
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public A getKey() {
        return first;
    }

    public B getValue() {
        return second;
    }

    public B setValue(B value) {
        // Always throws, as both values are final.
        throw new UnsupportedOperationException("a Pair cannot be changed");
    }

    /** Equal to any map entry with equal key and value (the Map.Entry contract). */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Map.Entry))
            return false;
        Map.Entry<?, ?> p = (Map.Entry<?, ?>) o;
        // Any Map.Entry counts, so a Pair equals a HashMap entry holding the same key and value,
        // and a null value matches only null.
        return Objects.equals(first, p.getKey()) && Objects.equals(second, p.getValue());
    }

    @Override
    public int hashCode() {
        // Key hash XOR value hash is the formula Map.Entry requires, which gives equal entries of
        // other classes the same hash.
        return Objects.hashCode(first) ^ Objects.hashCode(second);
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public int compareTo(Pair<A, B> o) {
        // Both values must be Comparable and non-null, or this throws ClassCastException or
        // NullPointerException. Example: (1, "b") against (1, "a") has equal firsts, so it
        // compares the seconds and returns a positive number.
        int c = ((Comparable) first).compareTo(o.first);
        return c != 0 ? c : ((Comparable) second).compareTo(o.second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
