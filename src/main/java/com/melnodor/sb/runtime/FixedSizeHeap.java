/*
 * A bounded heap that keeps the largest elements seen: each push adds to the underlying heap and,
 * once more than capacity elements are held, pops and returns the smallest.
 */
package com.melnodor.sb.runtime;

/**
 * The buffer of a BSort operator that sorts over a fixed number of tuples: it holds at most
 * {@code size} elements; pushing one more pushes the smallest out.
 */
public class FixedSizeHeap extends VariableSizedHeap {
    private final int capacity;

    /** @param size the number of elements held before the smallest is given up */
    public FixedSizeHeap(int size) {
        super(size);
        // A negative size counts as 0, so every push then gives an element straight back.
        this.capacity = Math.max(0, size);
    }

    /** Adds an element; @return the smallest element when the heap was full, else null */
    @Override
    public Object push(Object value) {
        super.push(value);
        return size() > capacity ? pop() : null;
    }

    public int getCapacity() {
        return capacity;
    }
}
