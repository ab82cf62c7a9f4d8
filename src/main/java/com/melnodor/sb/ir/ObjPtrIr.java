/*
 * Holds an optional single child of a fixed class and keeps it in the IR tree. getChildren exposes
 * the child, clone copies it deeply, and compareTo orders pointers by their contents. The content
 * can change in two ways: setImpl, used by clone, swaps it without notifying anyone, while
 * setReference notifies listeners.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.util.IrUtil;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.Collections;
import java.util.List;

/**
 * Holds at most one child object of a given class. set() takes either another pointer (whose
 * content is copied) or the object itself (null empties the pointer).
 */
public class ObjPtrIr<Ir extends IrObj> extends BaseIr
{
    /**
     * Recorded at construction and returned by getItemClass.
     */
    private final Class<Ir> itemClass;
    private Ir obj;

    public ObjPtrIr(LocatedItem location, Class<Ir> itemClass)
    {
        super(location);
        this.itemClass = itemClass;
    }

    public static <Ir extends IrObj> ObjPtrIr<Ir> create(LocatedItem location, Class<Ir> itemClass)
    {
        return new ObjPtrIr<Ir>(location, itemClass);
    }

    @Override
    public ObjPtrIr<Ir> clone(LocatedItem newLocatedItem) throws CloneNotSupportedException
    {
        // With no new location, the copy uses this pointer as its location; its content is then
        // deep-cloned at newLocatedItem.
        ObjPtrIr<Ir> ret = new ObjPtrIr<Ir>(newLocatedItem == null ? this : newLocatedItem, itemClass);
        ret.setImpl(this, newLocatedItem, DeepOrShallowCopy.DEEP);
        return ret;
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptObjPtr(this);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        if (obj == null)
            return Collections.emptyList();
        return Collections.singletonList(obj);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void setImpl(IrObj other, LocatedItem newLocatedItem, DeepOrShallowCopy deepOrShallow)
        throws CloneNotSupportedException
    {
        // Another pointer gives its content; anything else is the object to point at.
        Ir value;
        // Copying from another pointer takes that pointer's target, so copying an empty pointer
        // leaves this one empty.
        if (other instanceof ObjPtrIr)
            value = ((ObjPtrIr<Ir>) other).get();
        else
            value = (Ir) other;
        // A deep copy clones the target, while a shallow copy shares the same object. No listeners
        // are notified on this path.
        if (value != null && deepOrShallow == DeepOrShallowCopy.DEEP)
            value = IrUtil.clone(value, newLocatedItem);
        obj = value;
    }

    public Class<Ir> getItemClass()
    {
        return itemClass;
    }

    public Ir get()
    {
        return obj;
    }

    public boolean isEmpty()
    {
        return obj == null;
    }

    /**
     * Points at the given object (not a copy); listeners see a change.
     */
    public void setReference(Ir value)
    {
        IrObj old = obj;
        // Listeners get pre-set before the swap and post-set after it, then removal of the old
        // object and addition of the new one. Setting the current object again fires removed and
        // then added for that same object.
        firePreSet(value);
        obj = value;
        firePostSet(value);
        if (old != null)
            fireRemoved(old);
        if (value != null)
            fireAdded(value);
        fireChanged(null, null);
    }

    public void clear()
    {
        setReference(null);
    }

    @Override
    public int compareTo(IrObj rhs)
    {
        if (rhs instanceof ObjPtrIr)
        {
            IrObj other = ((ObjPtrIr<?>) rhs).get();
            if (obj == null || other == null)
                return (obj == null ? 0 : 1) - (other == null ? 0 : 1);
            return obj.compareTo(other);
        }
        return super.compareTo(rhs);
    }

    @Override
    public String toString()
    {
        return obj == null ? "<empty>" : obj.toString();
    }
}
