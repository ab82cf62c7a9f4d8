/*
 * Implements every IrListener event as a no-op, so subclasses override only the events they need;
 * IrTreeListener builds on it.
 */
package com.melnodor.sb.ir.event;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.util.LocatedItem;

/**
 * Listener with empty handlers; override the events of interest.
 */
public class BaseIrListener implements IrListener
{
    @Override
    public void irChanged(IrObj changed, LocatedItem newValue, LocatedItem oldValue)
    {
    }

    @Override
    public void irChildAdded(IrObj parent, IrObj added)
    {
    }

    @Override
    public void irChildRemoved(IrObj parent, IrObj removed)
    {
    }

    /**
     * Both set hooks ignore their arguments here; IrTreeListener overrides irPostSet.
     */
    @Override
    public void irPreSet(IrObj objectBeingSet, IrObj objectBeingSetTo)
    {
    }

    @Override
    public void irPostSet(IrObj objectBeingSet, IrObj objectBeingSetTo)
    {
    }
}
