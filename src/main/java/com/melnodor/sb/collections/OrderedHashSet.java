/*
 * A LinkedHashSet under its own name; adding an element again keeps its first position.
 */
package com.melnodor.sb.collections;

import java.util.LinkedHashSet;

/**
 * A hash set that iterates in the order its elements were added.
 */
public class OrderedHashSet<T> extends LinkedHashSet<T> {
    private static final long serialVersionUID = 1L;

    public OrderedHashSet() {
    }
}
