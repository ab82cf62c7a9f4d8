/*
 * Describes one node of a difference tree between two IR trees, either a single change or, when
 * hasChildren is true, a container of further changes. Every element also provides a guid segment,
 * and findElement looks elements up by a path of names on either side.
 */
package com.melnodor.sb.ir.diff;

import com.melnodor.sb.ir.metadata.GuidSegmentProvider;

/**
 * One difference between two IR trees: its name, kind, the values and guids on both sides.
 */
public interface IChangeElement<T> extends GuidSegmentProvider
{
    enum ChangeType
    {
        ADDITION,
        DELETION,
        MODIFICATION,
        NONE
    }

    ChangeType getChange();

    String getName();

    /**
     * Values are typed as Object here; IChangeContainer narrows them to IrObj.
     */
    Object getCurrentValue();

    Object getOldValue();

    String getCurrentGuid();

    String getOldGuid();

    /**
     * The element (this or a descendant) at the given '.'-separated path of names on the given
     * side, or null.
     */
    IChangeElement findElement(String path, ChangeSide side);

    /**
     * True when this element holds nested changes.
     */
    default boolean hasChildren()
    {
        return false;
    }
}
