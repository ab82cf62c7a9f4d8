/*
 * Restricts elements to IR objects, so the list's own elements become its traversal children. The
 * notification hooks are extended to fire fireAdded or fireRemoved for each element before the
 * base list-changed event. A shallow copy shares the other list's element references. A deep copy
 * reconciles this list with the other in place, reusing elements that can take on the other's
 * state and cloning the rest.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.Attr;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.util.IrUtil;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A ListIr subclass which guarantees that the data elements of this list must be an IrObj
 * subclass.
 */
public class ListIrObjs<T extends IrObj> extends ListIr<T> {

    public ListIrObjs(final ListDesc<T> desc, final LocatedItem location) {
        super(desc, location);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // The list itself is its children list, so traversal visits each element.
        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void setImpl(final IrObj other, final LocatedItem location,
            final DeepOrShallowCopy deepOrShallow) throws CloneNotSupportedException {
        // Deep mode keeps this list's existing element objects wherever it can. For example, with
        // 1 element here and 3 in rhs, index 0 is reconciled and indices 1 and 2 are appended as
        // clones.
        final ListIrObjs<T> rhs = (ListIrObjs<T>) other;

        if (deepOrShallow == DeepOrShallowCopy.SHALLOW) {
            // Shallow copy references to other elements
            clear();
            // clear fires removal events for the old elements, but doAddAll bypasses onAddAll, so
            // the shared elements get no add events.
            doAddAll(0, rhs);
        } else {
            // Deep copy other elements
            while (size() > rhs.size()) {
                // Trailing extras are trimmed without events until sizes match or this list is
                // shorter; for example, 5 elements against 3 removes indices 4 and then 3.
                doRemove(size() - 1);
            }
            for (int i = 0; i < rhs.size(); ++i) {
                final T rhsElement = rhs.get(i);
                if (size() > i) {
                    final T lhsElement = get(i);
                    // The existing element is reused when it is a different object of the same
                    // class and, for Attr or ListIr elements, has the same descriptor; an element
                    // identical to the source falls to the clone branch.
                    if ((lhsElement != rhsElement) && (lhsElement.getClass() == rhsElement.getClass())
                            && (!(lhsElement instanceof Attr) || (((Attr) lhsElement).getDesc() == ((Attr) rhsElement)
                                    .getDesc()))
                            && (!(lhsElement instanceof ListIr) || (((ListIr) lhsElement).getDesc() == ((ListIr) rhsElement)
                                    .getDesc()))) {
                        lhsElement.set(rhsElement);
                    } else {
                        // The slot is replaced through doSet, so the displaced element gets no
                        // removal event.
                        doSet(i, IrUtil.clone(rhsElement, location));
                    }
                } else {
                    // Positions past the current end are appended as clones.
                    doAdd(i, IrUtil.clone(rhsElement, location));
                }
            }
        }
    }

    @Override
    public <E extends Exception> void visit(final IrVisitor<E> visitor) throws E {
        visitor.acceptListIrObjs(this);
    }

    private void fireRemove(final Collection<? extends T> removed) {
        for (final T t : removed) {
            fireRemoved(t);
        }
    }

    private void fireAdd(final Collection<? extends T> items) {
        for (final T t : items) {
            // The warning does not stop the null element from being passed to fireAdded.
            if (t == null) {
                Msg.warn(Msg.format("Adding a null item to a ListIr {0}", getDesc()));
            }

            fireAdded(t);
        }
    }

    @Override
    protected void onSet(final Collection<? extends T> oldValues) {
        fireRemove(oldValues);
        // The new contents are copied after doSet and reported as additions, after the old values
        // are reported as removals.
        fireAdd(new ArrayList<T>(this));
        super.onSet(oldValues);
    }

    @Override
    protected void onAdd(final T item) {
        fireAdded(item);
        if (item == null) {
            Msg.warn(Msg.format("Adding a null item to a ListIr {0}", getDesc()));
        }
        super.onAdd(item);
    }

    @Override
    protected void onAddAll(final Collection<? extends T> items) {
        fireAdd(items);
        super.onAddAll(items);
    }

    @Override
    protected void onRemove(final T item) {
        fireRemoved(item);
        super.onRemove(item);
    }

    @Override
    protected void onRemoveAll(final Collection<? extends T> items) {
        fireRemove(items);
        super.onRemoveAll(items);
    }
}
