/*
 * A sorted buffer backed by a TreeSet: push wraps each element in an Entry with a rising sequence
 * number, and the set's first and last entries give the smallest and largest elements.
 */
package com.melnodor.sb.runtime;

import java.util.TreeSet;

/**
 * The buffer of a BSort operator that sorts by value: holds any number of elements (tuple
 * holders, which are Comparable by their sort value), giving access to the smallest
 * ({@link #getTop()}, {@link #pop()}) and the largest ({@link #getBottom()}). Equal elements
 * leave in the order they came.
 */
public class VariableSizedHeap {
    /**
     * Orders by value, then by arrival; the sequence tie-break keeps equal values as distinct set
     * members, since a TreeSet drops an entry that compares equal to one it holds.
     */
    private static final class Entry implements Comparable<Entry> {
        final Object value;
        final long seq;

        Entry(Object value, long seq) {
            this.value = value;
            this.seq = seq;
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        public int compareTo(Entry o) {
            // Values must be mutually Comparable, otherwise compareTo throws ClassCastException
            // when the entry is added.
            int c = ((Comparable) value).compareTo(o.value);
            return c != 0 ? c : Long.compare(seq, o.seq);
        }
    }

    private final TreeSet<Entry> entries = new TreeSet<Entry>();
    private long seq;

    /** @param initialSize a hint of how many elements the heap will hold */
    public VariableSizedHeap(int initialSize) {
    }

    /** Adds an element; @return null (the heap never overflows) */
    public Object push(Object value) {
        // Pushing b1 then b2 with equal values gives them sequence 0 and 1, so pop returns b1
        // first.
        entries.add(new Entry(value, seq++));
        return null;
    }

    /** @return the smallest element, or null when empty */
    public Object getTop() {
        return entries.isEmpty() ? null : entries.first().value;
    }

    /** @return the largest element, or null when empty */
    public Object getBottom() {
        return entries.isEmpty() ? null : entries.last().value;
    }

    /** Removes and returns the smallest element, or null when empty. */
    public Object pop() {
        Entry e = entries.pollFirst();
        return e == null ? null : e.value;
    }

    public int size() {
        return entries.size();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public void clear() {
        entries.clear();
    }
}
