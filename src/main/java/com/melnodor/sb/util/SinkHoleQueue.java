package com.melnodor.sb.util;

import java.util.AbstractQueue;
import java.util.Collections;
import java.util.Iterator;

/** A queue that keeps nothing: offers are refused and it is always empty (a pool that pools nothing). */
public class SinkHoleQueue<E> extends AbstractQueue<E> {

    public boolean offer(E e) {
        return false;
    }

    public E poll() {
        return null;
    }

    public E peek() {
        return null;
    }

    public Iterator<E> iterator() {
        return Collections.<E>emptyIterator();
    }

    public int size() {
        return 0;
    }
}
