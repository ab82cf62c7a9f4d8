/*
 * Attaches one listener instance to every object of an IR tree and keeps an identity map from each
 * object to its parent. The map both records which objects belong to the tree and lets getRoot
 * walk up from any changed object. Child-added, child-removed and post-set events keep the map and
 * the attachments in step as the tree changes. addSubListeners attaches below root but not to root
 * itself, so the caller must also add the listener to root for root's own events to arrive.
 */
package com.melnodor.sb.ir.event;

import com.melnodor.sb.ir.IrObj;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A listener attached to every object of a tree: adding it to a root attaches it to all
 * descendants, and children added later are followed. getRoot tells which tree a changed object
 * belongs to. Override irChanged (and the other events) to react.
 */
public class IrTreeListener extends BaseIrListener implements IrHierarchicalListener
{
    /** Parent of each object the listener is attached to; roots map to null. */
    private final Map<IrObj, IrObj> parents = new IdentityHashMap<IrObj, IrObj>();

    @Override
    public void addSubListeners(IrObj root)
    {
        // A root that is already known, for example as a child of an earlier root, keeps its
        // parent.
        if (!parents.containsKey(root))
            parents.put(root, null);
        attachChildren(root);
    }

    private void attachChildren(IrObj parent)
    {
        for (IrObj child : parent.getChildren())
        {
            // Known objects are skipped, so an object is attached only once even when it is
            // reached twice, and the recursion stops there.
            if (child != null && !parents.containsKey(child))
            {
                parents.put(child, parent);
                child.doAddListener(this);
                attachChildren(child);
            }
        }
    }

    @Override
    public void removeSubListeners(IrObj root)
    {
        detachChildren(root);
        parents.remove(root);
    }

    private void detachChildren(IrObj parent)
    {
        // Loops over a copy of the keys because matching entries are removed during the loop.
        for (IrObj child : new ArrayList<IrObj>(parents.keySet()))
        {
            if (child != null && parents.get(child) == parent)
            {
                // Depth first: grandchildren are detached while their parent's entry still exists
                // to find them by.
                detachChildren(child);
                child.doRemoveListener(this);
                parents.remove(child);
            }
        }
    }

    /**
     * The object obj hangs below, or null for a root or an unknown object.
     */
    protected IrObj parentOf(IrObj obj)
    {
        return parents.get(obj);
    }

    /**
     * The outermost object this listener was added to that contains obj (obj itself when it is
     * not known).
     */
    public IrObj getRoot(IrObj obj)
    {
        IrObj cur = obj;
        // Example: c under b under root a gives a; the climb stops at an entry that maps to null
        // or is missing.
        while (parents.get(cur) != null)
            cur = parents.get(cur);
        return cur;
    }

    @Override
    public void irChildAdded(IrObj parent, IrObj added)
    {
        // Ignored unless the parent is already tracked, so additions outside the tree attach
        // nothing.
        if (added != null && parents.containsKey(parent) && !parents.containsKey(added))
        {
            parents.put(added, parent);
            added.doAddListener(this);
            attachChildren(added);
        }
    }

    @Override
    public void irChildRemoved(IrObj parent, IrObj removed)
    {
        // Only a child recorded under this very parent is detached.
        if (removed != null && parents.get(removed) == parent)
        {
            detachChildren(removed);
            removed.doRemoveListener(this);
            parents.remove(removed);
        }
    }

    /**
     * After a set the children may be different objects: re-attach below the object.
     */
    @Override
    public void irPostSet(IrObj objectBeingSet, IrObj objectBeingSetTo)
    {
        if (parents.containsKey(objectBeingSet))
        {
            // Detaching and then attaching again takes the listener off children that were
            // replaced and puts it on the new ones.
            detachChildren(objectBeingSet);
            attachChildren(objectBeingSet);
        }
    }
}
