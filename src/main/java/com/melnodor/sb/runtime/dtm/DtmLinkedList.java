/*
 * Stores a LinkedList and an element class in a managed object keyed by path and partition;
 * getOrCreate and get look it up, the instance methods forward to the list with LinkedList's own
 * semantics, and delete empties the list before deleting the object.
 */
package com.melnodor.sb.runtime.dtm;

import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.annotation.ByReference;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.Managed;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Optional;

/**
 * A list kept in transactional memory under a path (the managed counterpart of the
 * {@link LinkedList} an operator's state uses on the heap), with the LinkedList operations
 * operators use.
 */
@Managed
public class DtmLinkedList extends TransactionalMemory implements Iterable<Object> {
    /**
     * Recorded for callers through getElementClass; the list does not check elements against it.
     */
    @ByReference private Class<?> elementClass;
    /**
     * Initialized here and made again in getOrCreate when found null, so the forwarding methods
     * always have a list.
     */
    private LinkedList<Object> elements = new LinkedList<Object>();

    protected DtmLinkedList(@KeyField(fieldName = "primaryNode") String primaryNode,
                            @KeyField(fieldName = "engine") String engine,
                            @KeyField(fieldName = "path") String path,
                            @KeyField(fieldName = "partition") String partition) {
        super(primaryNode, engine, path, partition);
    }

    /** @return the list stored under path, made (in partition) when there is none */
    public static DtmLinkedList getOrCreate(Class<?> elementClass, String path, String partition) {
        DtmLinkedList list = TransactionalMemory.getOrCreateMemory(DtmLinkedList.class, path, partition);
        // Overwritten on every call, so the last caller's class is the one kept.
        list.elementClass = elementClass;
        if (list.elements == null) {
            list.elements = new LinkedList<Object>();
        }
        return list;
    }

    /** @return the list stored under path, if any */
    public static Optional<DtmLinkedList> get(String path) {
        // Takes a read lock; the Optional is empty when nothing is stored under path.
        return TransactionalMemory.getMemory(DtmLinkedList.class, path, LockMode.READLOCK);
    }

    public static void delete(DtmLinkedList list) {
        if (list != null) {
            list.elements.clear();
            TransactionalMemory.delete(list);
        }
    }

    public Class<?> getElementClass() {
        return elementClass;
    }

    public boolean add(Object o) {
        return elements.add(o);
    }

    public void addFirst(Object o) {
        elements.addFirst(o);
    }

    public void addLast(Object o) {
        elements.addLast(o);
    }

    public Object getFirst() {
        // Throws NoSuchElementException on an empty list, as removeFirst and removeLast do; peek
        // and poll return null instead.
        return elements.getFirst();
    }

    public Object getLast() {
        return elements.getLast();
    }

    public Object peek() {
        return elements.peek();
    }

    public Object removeFirst() {
        return elements.removeFirst();
    }

    public Object removeLast() {
        return elements.removeLast();
    }

    public Object poll() {
        return elements.poll();
    }

    public boolean remove(Object o) {
        // Removes only the first element equal to o by equals.
        return elements.remove(o);
    }

    public boolean contains(Object o) {
        // Linear scan using equals.
        return elements.contains(o);
    }

    public int size() {
        return elements.size();
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    public void clear() {
        elements.clear();
    }

    public Iterator<Object> iterator() {
        // The iterator works on the stored list directly, so its remove changes the stored list.
        return elements.iterator();
    }
}
