/*
 * Static helpers that copy IR objects through their clone method and search a visit stack for the
 * first object of a given class. The two clone overloads differ only in the location they pass to
 * IrObj.clone: either the object itself or one the caller supplies. The two stack searches share
 * find and differ only in the direction they walk the deque.
 */
package com.melnodor.sb.ir.util;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.util.LocatedItem;

import java.util.Deque;
import java.util.Iterator;

/**
 * Helpers for IR objects and visit stacks.
 */
public final class IrUtil
{
    private IrUtil()
    {
    }

    /**
     * A deep copy of obj, with its own location; null gives null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends IrObj> T clone(T obj) throws CloneNotSupportedException
    {
        // Passes the object itself as the location, so the copy keeps obj's position.
        return obj == null ? null : (T) obj.clone(obj);
    }

    /**
     * A deep copy of obj placed at location (obj's own location when null); null gives null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends IrObj> T clone(T obj, LocatedItem location) throws CloneNotSupportedException
    {
        if (obj == null)
            return null;
        return (T) obj.clone(location != null ? location : obj);
    }

    /**
     * The oldest (outermost) item of the given class on a push-based visit stack, or null.
     */
    public static <T> T topItemOfType(Class<T> clazz, Deque<? extends IrObj> stack)
    {
        // When the deque is filled with push, its head holds the newest item, so
        // descendingIterator starts at the oldest; bottomItemOfType walks from the head instead.
        return find(clazz, stack.descendingIterator());
    }

    /**
     * The newest (innermost) item of the given class on a push-based visit stack, or null.
     */
    public static <T> T bottomItemOfType(Class<T> clazz, Deque<? extends IrObj> stack)
    {
        return find(clazz, stack.iterator());
    }

    private static <T> T find(Class<T> clazz, Iterator<? extends IrObj> it)
    {
        while (it.hasNext())
        {
            IrObj item = it.next();
            // isInstance also matches subclasses, and the first match in iteration order wins. An
            // empty stack or no match gives null.
            if (clazz.isInstance(item))
                return clazz.cast(item);
        }
        return null;
    }
}
