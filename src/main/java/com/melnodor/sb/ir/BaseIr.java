/*
 * Base class for IR tree nodes whose structural behaviour is driven entirely by the ordered child
 * list each subclass returns from getChildren: copying, ordering, equality, hashing and printing
 * all walk that list. set and deepSet copy another node into this one child by child, bracketed by
 * pre-set and post-set listener notifications. clone builds a fresh instance through the
 * subclass's public LocatedItem constructor and deep-copies into it. Listeners are kept per node
 * in a lazily created copy-on-write set, and hierarchical listeners are also asked to attach to
 * sub-nodes.
 */
package com.melnodor.sb.ir;

import com.google.common.base.Joiner;
import com.melnodor.sb.ir.event.IrHierarchicalListener;
import com.melnodor.sb.ir.event.IrListener;
import com.melnodor.sb.ir.metadata.Attr;
import com.melnodor.sb.ir.visitor.BaseVisitorIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.w3c.dom.Element;

public abstract class BaseIr implements IrObj
{
    /**
     * Source of this node's location; getLocation delegates to it on each call.
     */
    protected LocatedItem location;
    /**
     * Stays null until the first listener is added, so every fire method and doRemoveListener
     * checks for null first.
     */
    protected CopyOnWriteArraySet<IrListener> listeners;

    public BaseIr(LocatedItem locatedItem)
    {
        this.location = locatedItem;
    }

    /**
     * Returns an empty name by default; subclasses may override it.
     */
    public String getParamName()
    {
        return "";
    }

    @Override
    public Location getLocation()
    {
        return this.location.getLocation();
    }

    /**
     * The non-null check runs only when assertions are enabled.
     */
    public void setLocation(LocatedItem value)
    {
        assert value != null;
        location = value;
    }

    /**
     * Keeps this node's own located item by passing this; final, so subclasses customise cloning
     * through clone(LocatedItem) instead.
     */
    @Override
    // From Cloneable
    final public BaseIr clone() throws CloneNotSupportedException
    {
        return clone(this);
    }

    // Default impl of clone, override if need be
    @SuppressWarnings("unchecked")
    @Override
    public BaseIr clone(LocatedItem newLocatedItem) throws CloneNotSupportedException
    {
        // Needs a public constructor taking a single LocatedItem on the concrete class; without
        // one getConstructor fails and the failure becomes a CloneNotSupportedException below.
        try
        {
            Constructor<? extends BaseIr> constructor = getClass().getConstructor(LocatedItem.class);
            // The location handed to the constructor and to the cloned children is whichever
            // LocUtil.coalesce picks from the argument and this node.
            newLocatedItem = LocUtil.coalesce(newLocatedItem, this);
            BaseIr clone = (BaseIr)constructor.newInstance(newLocatedItem);
            // DEEP makes each of this node's children be cloned before being set into the new
            // instance, so the two trees end up holding separate child objects.
            clone.setImpl(this, newLocatedItem, DeepOrShallowCopy.DEEP);
            return clone;
        }
        catch (CloneNotSupportedException e)
        {
            // A clone failure from a child is rethrown unchanged rather than wrapped by the
            // generic handler below.
            throw e;
        }
        catch (Exception e)
        {
            // Reflective failures, such as a missing constructor or an abstract class, are
            // reported as CloneNotSupportedException carrying only the message.
            throw new CloneNotSupportedException("Could not clone object " + e.getMessage());
        }
    }

    @Override
    // From IrObj
    public final void set(IrObj other)
    {
        set(other, DeepOrShallowCopy.SHALLOW);
    }

    public final void deepSet(IrObj other)
    {
        set(other, DeepOrShallowCopy.DEEP);        
    }

    /**
     * postSet runs in finally, so listeners that received the pre-set event also get post-set and
     * changed even if the copy throws; clone failures are wrapped because set is not declared to
     * throw.
     */
    private void set(IrObj other, DeepOrShallowCopy deepOrShallow)
    {
        firePreSet(other);
        try
        {
            setImpl(other, this, deepOrShallow);
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            postSet(other);            
        }
    }

    /**
     * Overridable hook; fires post-set, then a changed event with both instances null.
     */
    protected void postSet(IrObj other)
    {
        firePostSet(other);
        fireChanged(null, null);        
    }

    public enum DeepOrShallowCopy
    {
        DEEP,
        SHALLOW
    }

    /**
     * other must be a BaseIr with the same number of children, matched by position, so both sides
     * must list children in the same order. Each child's own set does the copying, which recurses
     * down the tree. Example: children [type, params] become this.type.set(other.type) then
     * this.params.set(other.params).
     */
    protected void setImpl(IrObj other, LocatedItem newLocatedItem, DeepOrShallowCopy deepOrShallow) throws CloneNotSupportedException
    {
        BaseIr rhs = (BaseIr)other;
        List<? extends IrObj> lhsChildren = getChildren();
        List<? extends IrObj> rhsChildren = rhs.getChildren();
        if (lhsChildren.size() != rhsChildren.size())
        {
            throw new RuntimeException("Could not set from other, number of children are different");
        }
        for (int i = 0; i < lhsChildren.size(); i++)
        {
            IrObj lhsChild = lhsChildren.get(i);
            IrObj rhsChild = rhsChildren.get(i);

            // Deep mode sets the local child from a fresh copy instead of from other's own child
            // object.
            if (deepOrShallow == DeepOrShallowCopy.DEEP)
            {
                rhsChild = rhsChild.clone(newLocatedItem);
            }
            lhsChild.set(rhsChild);
        }
    }

    /**
     * Must return children in a stable order; copying, compareTo, equals, hashCode and toString
     * all pair children by index.
     */
    public abstract List<? extends IrObj> getChildren();

    /**
     * Orders first by child count, then by the first differing child; e.g. 2 children against 3
     * gives -1. Any rhs that is not a BaseIr compares as -1.
     */
    @Override
    public int compareTo(IrObj rhs)
    {
        if (rhs instanceof BaseIr)
        {
            List<? extends IrObj> composedParams = getChildren();
            List<? extends IrObj> rhsComposedParams = ((BaseIr) rhs).getChildren();
            int ret = composedParams.size() - rhsComposedParams.size();
            for (int i = 0; ret == 0 && i < composedParams.size(); i++)
            {
                IrObj obj = composedParams.get(i);
                IrObj rhsObj = rhsComposedParams.get(i);
                ret = obj.compareTo(rhsObj);
            }
            return ret;
        }
        else
            return -1;
    }

    /**
     * Requires the exact same runtime class and pairwise equal children; location and listeners
     * are not compared, and hashCode hashes the same child list, keeping the two consistent.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        else if (o == null || !getClass().equals(o.getClass()))
        {
            return false;
        }
        BaseIr rhs = (BaseIr)o;
        List<? extends IrObj> lhsChildren = getChildren();
        List<? extends IrObj> rhsChildren = rhs.getChildren();
        boolean ret = lhsChildren.size() == rhsChildren.size();
        for (int i = 0; ret && i < lhsChildren.size(); i++)
        {
            IrObj lhsComposed = lhsChildren.get(i);
            IrObj rhsComposed = rhsChildren.get(i);
            ret = lhsComposed.equals(rhsComposed);
        }
        return ret;
    }

    @Override
    public int hashCode()
    {
        return getChildren().hashCode();
    }

    @Override
    public String toString()
    {
        // Two children printing as a and b give "{a,b}" followed by a newline.
        return "{" + Joiner.on(",").join(getChildren()) + "}\n";
    }

    public void appendXmlTo(Element element)
    {
        // XML output is delegated to XmlVisitorIr.Out with a null name.
        XmlVisitorIr.Out.visit(element, (String)null, this);
    }

    protected static List<? extends IrObj> childrenWithSuper(List<? extends IrObj> base, IrObj... params)
    {
        // Starts from a copy of base, so the superclass list is left untouched and the
        // superclass's children stay ahead of the params added here.
        ArrayList<IrObj> ret = new ArrayList<IrObj>(base);
        Util.addAll(ret, params);
        return ret;
    }

    protected static List<? extends IrObj> children(IrObj... params)
    {
        return childrenWithSuper(Collections.<IrObj>emptyList(), params);
    }
    
    /**
     * These overloads write a line only when the value is non-empty, so unset attributes and empty
     * lists or maps are left out of the text.
     */
    protected void toStringAppend(StringBuilder sb, String label, ListIrObjs<?> list)
    {
        if (!list.isEmpty())
        {
            toStringAppendWithLabel(sb, label, list);
        }
    }

    protected void toStringAppend(StringBuilder sb, String label, ObjPtrIr<?> ptr)
    {
        if (!ptr.isEmpty())
        {
            toStringAppendWithLabel(sb, label, ptr);
        }
    }

    protected void toStringAppend(StringBuilder sb, String label, Map<?,?> map)
    {
        if (!map.isEmpty())
        {
            toStringAppendWithLabel(sb, label, map);
        }
    }

    protected void toStringAppend(StringBuilder sb, String label, Attr<?> attr)
    {
        if (!attr.isEmpty())
        {
            toStringAppendWithLabel(sb, label, attr);
        }
    }
    
    protected void toStringAppendWithLabel(StringBuilder sb, String label, Object o)
    {
        // Writes "label value" and a newline, e.g. "type btree".
        sb.append(label);
        sb.append(" ");
        sb.append(o);
        sb.append("\n");
    }

    // This only fires to IrListeners "attached" to this
    public void fireChanged(LocatedItem newInstance, LocatedItem oldInstance)
    {
        // Each fire method is a no-op until a listener is added; iteration runs over the set's
        // snapshot, so a listener may remove itself from inside its callback.
        if (listeners != null)
        {
            for (IrListener irListener : listeners)
            {
                irListener.irChanged(this, newInstance, oldInstance);
            }
        }
    }

    // This only fires to IrListeners "attached" to this
    public void fireAdded(IrObj added)
    {
        if (listeners != null)
            for (IrListener irListener: listeners)
                irListener.irChildAdded(this, added);
    }
    
    // This only fires to IrListeners "attached" to this
    public void fireRemoved(IrObj removed)
    {
        if (listeners != null)
        {
            for (IrListener irListener: listeners)
            {
                irListener.irChildRemoved(this, removed);
            }
        }
    }

    // This only fires to IrListeners "attached" to this
    public void firePreSet(IrObj objectBeingSetTo)
    {
        if (listeners != null)
        {
            for (final IrListener irListener : listeners)
            {
                irListener.irPreSet(this, objectBeingSetTo);            
            }
        }
    }

    // This only fires to IrListeners "attached" to this
    public void firePostSet(IrObj objectBeingSetTo)
    {
        if (listeners != null)
        {
            for (final IrListener irListener : listeners)
            {
                irListener.irPostSet(this, objectBeingSetTo);            
            }
        }
    }

    @Override
    public void addListener(IrListener listener)
    {
        // Registers on this node only, then lets a hierarchical listener attach itself to the
        // sub-nodes.
        doAddListener(listener);
        if (listener instanceof IrHierarchicalListener)
        {
            ((IrHierarchicalListener) listener).addSubListeners(this);
        }
    }

    @Override
    public void doAddListener(IrListener listener)
    {
        // Created on first use; adding the same listener twice keeps one entry because it is a
        // set.
        if (listeners == null)
        {
            this.listeners = new CopyOnWriteArraySet<IrListener>();
        }
        listeners.add(listener);
    }

    @Override
    public void removeListener(IrListener listener)
    {
        // Mirrors addListener: removes from this node, then lets a hierarchical listener detach
        // from sub-nodes.
        doRemoveListener(listener);
        if (listener instanceof IrHierarchicalListener)
        {
            ((IrHierarchicalListener) listener).removeSubListeners(this);
        }
    }

    @Override
    public void doRemoveListener(IrListener listener)
    {
        if (listeners != null)
        {
            listeners.remove(listener);
        }
    }

    public void removeAllListenersFromTree()
    {
        // Clears the listener set of each node the visitor reaches and then calls super.acceptBase
        // to carry on the default traversal; removeSubListeners is not invoked.
        BaseVisitorIr<RuntimeException> visitor = new BaseVisitorIr<RuntimeException>()
        {
            @Override
            public void acceptBase(BaseIr irObj)
            {
                if (irObj.listeners != null)
                {
                    irObj.listeners.clear();
                }
                super.acceptBase(irObj);
            }
        };
        visit(visitor);
    }

}
