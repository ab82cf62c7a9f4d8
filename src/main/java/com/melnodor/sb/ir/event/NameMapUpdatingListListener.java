package com.melnodor.sb.ir.event;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.NamedIrObj;
import com.melnodor.sb.util.LocatedItem;

import java.util.Map;

/**
 * Keeps a name-to-member map in step with a list of named IR objects: members added, removed or
 * renamed update the map. A change anywhere inside a member is reported through
 * listMemberChanged. Add it to the list itself (it follows the members as a tree listener).
 */
public abstract class NameMapUpdatingListListener extends IrTreeListener
{
    private final Map<String, ? super NamedIrObj> nameMap;

    @SuppressWarnings("unchecked")
    public NameMapUpdatingListListener(Map<String, ?> nameMap)
    {
        this.nameMap = (Map<String, ? super NamedIrObj>) nameMap;
    }

    /**
     * Something inside member (offspringOfMember, possibly the member itself) changed.
     */
    public abstract void listMemberChanged(ListIrObjs<?> list, IrObj member, IrObj offspringOfMember,
            LocatedItem offspringNewValue, LocatedItem offspringOldValue);

    @Override
    public void irChildAdded(IrObj parent, IrObj added)
    {
        super.irChildAdded(parent, added);
        if (parent instanceof ListIrObjs && added instanceof NamedIrObj)
        {
            NamedIrObj named = (NamedIrObj) added;
            if (named.getName() != null)
                nameMap.put(named.getName(), named);
        }
    }

    @Override
    public void irChildRemoved(IrObj parent, IrObj removed)
    {
        super.irChildRemoved(parent, removed);
        if (parent instanceof ListIrObjs && removed instanceof NamedIrObj)
        {
            NamedIrObj named = (NamedIrObj) removed;
            if (named.getName() != null && nameMap.get(named.getName()) == named)
                nameMap.remove(named.getName());
        }
    }

    @Override
    public void irChanged(IrObj changed, LocatedItem newValue, LocatedItem oldValue)
    {
        IrObj member = changed;
        IrObj parent = memberParent(member);
        while (parent != null && !(parent instanceof ListIrObjs))
        {
            member = parent;
            parent = memberParent(member);
        }
        if (!(parent instanceof ListIrObjs))
            return;
        if (member instanceof NamedIrObj && changed == ((NamedIrObj) member).name())
        {
            // A rename: move the map entry.
            if (oldValue != null && nameMap.get(oldValue.toString()) == member)
                nameMap.remove(oldValue.toString());
            if (newValue != null)
                nameMap.put(newValue.toString(), (NamedIrObj) member);
        }
        listMemberChanged((ListIrObjs<?>) parent, member, changed, newValue, oldValue);
    }

    private IrObj memberParent(IrObj obj)
    {
        return parentOf(obj);
    }
}
