/*
 * Groups the differences found below one pair of compared values, current and old, under a name.
 * Whoever builds the diff fills the children list through getChildren, which returns the live
 * list. findElement walks a dotted path of object names down through nested containers, and
 * toString prints the tree with two more spaces of indentation per level.
 */
package com.melnodor.sb.ir.diff;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.NamedIrObj;
import com.melnodor.sb.ir.metadata.GuidSegmentProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The changes found below one object (compared with its old counterpart).
 */
public class ChangeContainer<T> implements IChangeContainer<T>
{
    private final String name;
    private final T currentValue;
    private final T oldValue;
    /**
     * Mutable and handed out directly; callers add the nested changes to it.
     */
    private final List<IChangeElement<?>> children = new ArrayList<IChangeElement<?>>();

    public ChangeContainer(String name, T currentValue, T oldValue)
    {
        this.name = name;
        this.currentValue = currentValue;
        this.oldValue = oldValue;
    }

    @Override
    public ChangeType getChange()
    {
        // Always MODIFICATION, whatever the children hold.
        return ChangeType.MODIFICATION;
    }

    @Override
    public String getName()
    {
        return name;
    }

    /**
     * The current object, or null when it is not an IR object (e.g. a plain map).
     */
    @Override
    public IrObj getCurrentValue()
    {
        return currentValue instanceof IrObj ? (IrObj) currentValue : null;
    }

    @Override
    public IrObj getOldValue()
    {
        return oldValue instanceof IrObj ? (IrObj) oldValue : null;
    }

    public T getCurrent()
    {
        return currentValue;
    }

    public T getOld()
    {
        return oldValue;
    }

    @Override
    public String getCurrentGuid()
    {
        // A container has no guid of its own; getGuidSegment takes its segment from the values
        // instead.
        return null;
    }

    @Override
    public String getOldGuid()
    {
        return null;
    }

    @Override
    public List<IChangeElement<?>> getChildren()
    {
        return children;
    }

    @Override
    public boolean hasChildren()
    {
        return !children.isEmpty();
    }

    @Override
    public String getGuidSegment()
    {
        // The current value wins, and the old one is used only when the current one provides no
        // segment, for example when it is null.
        if (currentValue instanceof GuidSegmentProvider)
            return ((GuidSegmentProvider) currentValue).getGuidSegment();
        if (oldValue instanceof GuidSegmentProvider)
            return ((GuidSegmentProvider) oldValue).getGuidSegment();
        return null;
    }

    /**
     * Matches the first path segment against this container when its object is named, and the
     * rest against the children; containers of unnamed objects are passed through.
     */
    @Override
    public IChangeElement findElement(String path, ChangeSide side)
    {
        Object value = side == ChangeSide.OLD ? oldValue : currentValue;
        // Only a NamedIrObj adds a path segment; for any other value the whole path is passed on
        // to the children.
        String segment = value instanceof NamedIrObj ? ((NamedIrObj) value).getName() : null;
        String rest = path;
        if (segment != null)
        {
            if (path.equals(segment))
                return this;
            // The dot is required so that box1 does not match box10.x.
            if (!path.startsWith(segment + "."))
                return null;
            // Example: with the segment box1, the path box1.f.g leaves f.g for the children.
            rest = path.substring(segment.length() + 1);
        }
        for (IChangeElement<?> child : children)
        {
            // The first match in child order wins.
            IChangeElement found = child.findElement(rest, side);
            if (found != null)
                return found;
        }
        return null;
    }

    @Override
    public String toString()
    {
        // A null name prints as an empty string.
        StringBuilder sb = new StringBuilder(name == null ? "" : name);
        sb.append(" {");
        for (IChangeElement<?> child : children)
            sb.append("\n  ").append(child.toString().replace("\n", "\n  "));
        sb.append("\n}");
        return sb.toString();
    }
}
