/*
 * Receives change events from the IR objects it is attached to: values replaced, children added or
 * removed, and a pair of events around a set.
 */
package com.melnodor.sb.ir.event;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.util.LocatedItem;

/**
 * Told about changes of the IR object it is attached to.
 */
public interface IrListener
{
    /**
     * A value of changed was replaced; for attributes the new and old located values, for
     * references the new and old referenced objects, otherwise null.
     */
    void irChanged(IrObj changed, LocatedItem newValue, LocatedItem oldValue);

    void irChildAdded(IrObj parent, IrObj added);

    void irChildRemoved(IrObj parent, IrObj removed);

    /**
     * irPreSet and irPostSet both carry the object being set and the object it is set to.
     */
    void irPreSet(IrObj objectBeingSet, IrObj objectBeingSetTo);

    void irPostSet(IrObj objectBeingSet, IrObj objectBeingSetTo);
}
