/*
 * Keeps an ordered list of arbitrary values for an IR node and implements java.util.List over a
 * private ArrayList. Each public mutator runs a protected pair of hooks in a fixed order. First a
 * do* method changes the backing list, then an on* method reports the change. Subclasses override
 * either side to change how items are stored or to add notifications. The base on* hooks end in
 * fireListChanged, which notifies each registered IrListener. Reads go straight to the backing
 * list, and the descriptor's name serves as both the parameter name and the GUID segment.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.ir.event.IrListener;
import com.melnodor.sb.ir.metadata.GuidSegmentProvider;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * An IR Object representing a list of values. The contents of the list can be any Java
 * class.
 */
public abstract class ListIr<T> extends BaseIr implements GuidSegmentProvider, List<T> {
    /**
     * Descriptor fixed at construction; it supplies the list's name and its item class.
     */
    private final ListDesc<T> desc;
    /**
     * Backing storage; it is not final because doSet replaces it with a fresh ArrayList, so a
     * reference to the old list held elsewhere would stop reflecting this object.
     */
    private       List<T>     list;

    public ListIr(final ListDesc<T> desc, final LocatedItem location) {
        super(location);
        this.desc = desc;
        this.list = new ArrayList<T>();
    }

    @Override
    public <Ex extends Exception> void visit(final IrVisitor<Ex> visitor) throws Ex {
        visitor.acceptList(this);
    }

    /**
     * Items here are plain values, not IR children, so traversal sees none; ListIrObjs overrides
     * this to expose its elements.
     */
    @Override
    public List<? extends IrObj> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public String getGuidSegment() {
        return desc.getName();
    }

    @Override
    public String getParamName() {
        return desc.getName();
    }

    public String getName() {
        return getParamName();
    }

    public ListDesc<T> getDesc() {
        return desc;
    }

    /**
     * First tries to build the runtime class from the descriptor and location, then from the
     * location alone; if both attempts throw StreamBaseException, it reports
     * CloneNotSupportedException.
     */
    @SuppressWarnings("unchecked")
    @Override
    public ListIr<T> clone(final LocatedItem location) throws CloneNotSupportedException {
        ListIr<T> ret;
        try {
            ret = (ListIr<T>) Util.newInstanceForClass(getClass(), getDesc(), location);
        } catch (final StreamBaseException e1) {
            try {
                ret = (ListIr<T>) Util.newInstanceForClass(getClass(), location);
            } catch (final StreamBaseException e) {
                throw new CloneNotSupportedException();
            }
        }

        // Fills the new instance from this one; ListIr's own setImpl ignores the DEEP flag and
        // shares element references.
        ret.setImpl(this, location, DeepOrShallowCopy.DEEP);

        return ret;
    }

    /**
     * Ignores both location and copy mode: the other list's elements are copied by reference
     * through set, which also fires onSet.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void setImpl(final IrObj other, final LocatedItem location,
            final DeepOrShallowCopy deepOrShallow) throws CloneNotSupportedException {
        final ListIr<T> list = (ListIr<T>) other;
        set(list);
    }

    public final void set(final List<T> value) {
        // Snapshot taken before doSet replaces the contents, so onSet can still see and report the
        // old values.
        final Collection<? extends T> oldValues = new ArrayList<T>(this);
        doSet(value);
        onSet(oldValues);
    }

    /**
     * Reads the other list's backing storage directly; both doSet versions shown copy it into this
     * list's own storage, so the two do not share a list afterwards.
     */
    public final void set(final ListIr<T> list) {
        set(list.list);
    }

    public Class<T> getItemClass() {
        return desc.getItemClass();
    }

    /**
     * Equal only for the exact same runtime class, BaseIr equality, the same parameter name and
     * element-wise equal contents.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        final ListIr<?> listParam = (ListIr<?>) o;

        return Util.equals(getParamName(), listParam.getParamName()) && Util.equals(list, listParam.list);
    }

    @Override
    public String toString() {
        return list.toString();
    }

    /**
     * Removes only the first equal occurrence, and fires onRemove only if one was found.
     */
    public void removeItem(final T item) {
        remove(item);
    }

    public void removeAllItems(final Collection<T> items) {
        removeAll(items);
    }

    @Override
    public final boolean add(final T item) {
        add(size(), item);
        return true;
    }

    @Override
    public final void add(final int index, final T item) {
        doAdd(index, item);
        onAdd(item);
    }

    @Override
    public final boolean addAll(final Collection<? extends T> items) {
        doAddAll(size(), items);
        onAddAll(items);
        return true;
    }

    @Override
    public int size() {
        return list.size();
    }

    /**
     * The cast is unchecked; onRemove runs only when doRemove actually found and removed an equal
     * element.
     */
    @Override
    public final boolean remove(final Object value) {
        @SuppressWarnings("unchecked")
        final boolean ret = doRemove((T) value);
        if (ret) {
            @SuppressWarnings("unchecked")
            final T t = (T) value;
            onRemove(t);
        }
        return ret;
    }

    /**
     * An out-of-range index throws from the backing list before onRemove can run.
     */
    @Override
    public final T remove(final int index) {
        final T ret = doRemove(index);
        onRemove(ret);
        return ret;
    }

    @Override
    public boolean removeAll(final Collection<?> items) {
        boolean ret = false;
        for (final Object item : items) {
            @SuppressWarnings("unchecked")
            final boolean thisRet = doRemove((T) item);
            ret = ret || thisRet;
        }

        if (ret) {
            @SuppressWarnings("unchecked")
            final Collection<? extends T> t = (Collection<? extends T>) items;
            onRemoveAll(t);
        }

        return ret;
    }

    /**
     * Returns the item's former index, or -1 if it is absent, in which case nothing changes. The
     * target index applies after removal: in [a,b,c], move(2, a) gives [b,c,a] and returns 0.
     */
    public int move(final int index, final T item) {
        final int ret = indexOf(item);
        if (doRemove(item)) {
            doAdd(index, item);
            onMove();
        }
        return ret;
    }

    /**
     * For the last item idx+1 equals size(), so swap rejects it and returns false; an absent item
     * gives idx -1, which also fails.
     */
    public boolean movePlus(final T item) {
        final int idx = indexOf(item);
        return swap(idx, idx + 1);
    }

    /**
     * For the first item idx-1 is -1, and for an absent item both indices are negative, so swap
     * returns false in each case.
     */
    public boolean moveMinus(final T item) {
        final int idx = indexOf(item);
        return swap(idx, idx - 1);
    }

    /**
     * Works on the backing list directly and fires only onMove; equal or out-of-range indices
     * leave the list untouched and return false.
     */
    public boolean swap(final int idx1, final int idx2) {
        if ((idx1 != idx2) && checkIndex(idx1) && checkIndex(idx2)) {
            Collections.swap(list, idx1, idx2);
            onMove();
            return true;
        }
        return false;
    }

    public boolean checkIndex(final int idx) {
        return (idx >= 0) && (idx < size());
    }

    @Override
    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public final void clear() {
        // Snapshot taken before doClear so onRemoveAll can report every element that was cleared.
        final Collection<T> snapshot = new ArrayList<T>(list.size());
        snapshot.addAll(list);
        doClear();
        onRemoveAll(snapshot);
    }

    @Override
    public boolean contains(final Object item) {
        return list.contains(item);
    }

    /**
     * Wraps the backing iterator so removal through it still fires onRemove, passing the element
     * last returned by next.
     */
    @Override
    public Iterator<T> iterator() {
        final java.util.Iterator<T> iter = list.iterator();

        return new Iterator<T>() {
            private T current;

            @Override
            public boolean hasNext() {
                return iter.hasNext();
            }

            @Override
            public T next() {
                current = iter.next();
                return current;
            }

            @Override
            public void remove() {
                iter.remove();
                onRemove(current);
            }
        };
    }

    @Override
    public Object[] toArray() {
        return list.toArray();
    }

    @Override
    public <T> T[] toArray(final T[] ts) {
        return list.toArray(ts);
    }

    @Override
    public boolean containsAll(final Collection<?> objects) {
        return list.containsAll(objects);
    }

    @Override
    public boolean addAll(final int i, final Collection<? extends T> items) {
        doAddAll(i, items);
        onAddAll(items);
        return true;
    }

    @Override
    public boolean retainAll(final Collection<?> objects) {
        // Keeps a copy so that, after retaining, the copy minus the survivors is exactly what was
        // dropped. For example, [a,b,c] retaining {b} reports [a,c] to onRemoveAll.
        final ArrayList<T> original = new ArrayList<T>(list);
        if (list.retainAll(objects)) {
            original.removeAll(list);
            onRemoveAll(original);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public T get(final int i) {
        return list.get(i);
    }

    /**
     * Writes the backing list directly rather than through doSet, and fires only fireListChanged;
     * no onAdd or onRemove hook runs for the old or new element.
     */
    @Override
    public T set(final int i, final T t) {
        final T set = list.set(i, t);
        fireListChanged();
        return set;
    }

    @Override
    public int indexOf(final Object o) {
        return list.indexOf(o);
    }

    /**
     * Matches by reference identity, unlike indexOf, which uses equals; returns -1 when absent.
     */
    public int indexOfObject(final Object obj) {
        for (int i = 0; i < size(); i++) {
            if (obj == get(i)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int lastIndexOf(final Object o) {
        return list.lastIndexOf(o);
    }

    /**
     * The list iterators and subList are live views of the backing list; changes made through them
     * skip the do/on hooks and fire no events.
     */
    @Override
    public ListIterator<T> listIterator() {
        return list.listIterator();
    }

    @Override
    public ListIterator<T> listIterator(final int i) {
        return list.listIterator(i);
    }

    @Override
    public List<T> subList(final int fromIndex, final int toIndex) {
        return list.subList(fromIndex, toIndex);
    }

    /**
     * Replaces the backing reference with a copy of value, so later changes to the caller's list
     * do not reach this one.
     */
    protected void doSet(final List<T> value) {
        list = new ArrayList<T>(value);
    }

    protected void onSet(final Collection<? extends T> oldValues) {
        fireListChanged();
    }

    protected void doAdd(final int index, final T t) {
        list.add(index, t);
    }

    protected void onMove() {
        fireListChanged();
    }

    protected void onAdd(final T item) {
        fireListChanged();
    }

    protected void doAddAll(final int i, final Collection<? extends T> items) {
        list.addAll(i, items);
    }

    protected void onAddAll(final Collection<? extends T> items) {
        fireListChanged();
    }

    protected boolean doRemove(final T value) {
        return list.remove(value);
    }

    protected T doRemove(final int i) {
        return list.remove(i);
    }

    protected T doSet(final int i, final T item) {
        return list.set(i, item);
    }

    protected void onRemove(final T item) {
        fireListChanged();
    }

    protected void onRemoveAll(final Collection<? extends T> items) {
        fireListChanged();
    }

    protected void doClear() {
        list.clear();
    }

    /**
     * The inherited listeners field may be null; each listener receives this list, with null for
     * the two remaining arguments.
     */
    public void fireListChanged() {
        if (this.listeners != null) {
            for (final IrListener irListener : this.listeners) {
                irListener.irChanged(this, null, null);
            }
        }
    }
}
