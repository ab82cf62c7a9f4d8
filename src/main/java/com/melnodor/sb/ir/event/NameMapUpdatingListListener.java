/*
 * Extends IrTreeListener for a list of named IR objects: the list is the root, its direct children
 * are the members, and the caller's map holds each member under its name. Additions to and
 * removals from the list itself add and drop entries, and a change to a member's name attribute
 * moves its entry. Every change below a member is passed to listMemberChanged together with the
 * member it belongs to. The map is only ever updated here and never cleared.
 */
package com.melnodor.sb.ir.event;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.NamedIrObj;
import com.melnodor.sb.util.LocatedItem;

import java.util.Map;

/**
 * Keeps a name-to-member map in step with a list of named IR objects: add it to the list, and
 * members present, added, removed or renamed update the map. A change anywhere inside a member is
 * reported through listMemberChanged (the member itself is the offspring when it changed
 * directly).
 */
public abstract class NameMapUpdatingListListener extends IrTreeListener
{
    private final Map<String, ? super NamedIrObj> nameMap;

    @SuppressWarnings("unchecked")
    public NameMapUpdatingListListener(Map<String, ?> nameMap)
    {
        // The cast is unchecked; only NamedIrObj values are ever put into the map.
        this.nameMap = (Map<String, ? super NamedIrObj>) nameMap;
    }

    /**
     * Something inside member (offspringOfMember, possibly the member itself) changed.
     */
    public abstract void listMemberChanged(ListIrObjs<?> list, IrObj member, IrObj offspringOfMember,
            LocatedItem offspringNewValue, LocatedItem offspringOldValue);

    @Override
    public void addSubListeners(IrObj root)
    {
        // Existing members are entered after the tree is attached; a member without a name gets no
        // entry.
        super.addSubListeners(root);
        if (root instanceof ListIrObjs)
            for (IrObj member : ((ListIrObjs<?>) root))
                putName(member);
    }

    @Override
    public void irChildAdded(IrObj parent, IrObj added)
    {
        super.irChildAdded(parent, added);
        IrObj root = getRoot(parent);
        // An addition directly to the list is a new member, while one deeper down counts as a
        // change of the member that contains parent, reported with no values.
        if (parent == root)
            putName(added);
        else
            memberChanged(root, parent, parent, null, null);
    }

    @Override
    public void irChildRemoved(IrObj parent, IrObj removed)
    {
        // The root is looked up before super detaches the removed object.
        IrObj root = getRoot(parent);
        super.irChildRemoved(parent, removed);
        if (parent == root)
        {
            if (removed instanceof NamedIrObj)
            {
                NamedIrObj named = (NamedIrObj) removed;
                // The entry is removed only if it maps to this very object, so another member with
                // the same name keeps its entry.
                if (named.getName() != null && nameMap.get(named.getName()) == named)
                    nameMap.remove(named.getName());
            }
        }
        else
        {
            memberChanged(root, parent, parent, null, null);
        }
    }

    @Override
    public void irChanged(IrObj changed, LocatedItem newValue, LocatedItem oldValue)
    {
        IrObj root = getRoot(changed);
        // Changes to the list object itself are not member changes and are ignored.
        if (changed == root)
            return;
        IrObj member = memberOf(root, changed);
        // Only a change to the member's own name attribute counts as a rename, not any other
        // string inside the member.
        if (member instanceof NamedIrObj && changed == ((NamedIrObj) member).name())
        {
            // A rename: the entry moves to the new name.
            if (oldValue != null && nameMap.get(oldValue.toString()) == member)
                nameMap.remove(oldValue.toString());
            // Example: renaming a member from a to b removes a, puts b, and still reports the
            // change through listMemberChanged.
            if (newValue != null)
                nameMap.put(newValue.toString(), (NamedIrObj) member);
        }
        memberChanged(root, member, changed, newValue, oldValue);
    }

    private void memberChanged(IrObj root, IrObj offspring, IrObj changed, LocatedItem newValue, LocatedItem oldValue)
    {
        // Nothing is reported when the root is not a ListIrObjs.
        if (root instanceof ListIrObjs)
            listMemberChanged((ListIrObjs<?>) root, memberOf(root, offspring), changed, newValue, oldValue);
    }

    /**
     * The member of the list (a direct child of root) that obj is, or is inside of.
     */
    private IrObj memberOf(IrObj root, IrObj obj)
    {
        IrObj cur = obj;
        // Climbs until the parent is root; an untracked object is returned unchanged.
        while (parentOf(cur) != null && parentOf(cur) != root)
            cur = parentOf(cur);
        return cur;
    }

    private void putName(IrObj member)
    {
        // With duplicate names, the member put last owns the entry.
        if (member instanceof NamedIrObj && ((NamedIrObj) member).getName() != null)
            nameMap.put(((NamedIrObj) member).getName(), (NamedIrObj) member);
    }
}
