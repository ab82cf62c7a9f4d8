/*
 * Common base for every box of an application. It requires a name and adds a description and
 * disabled flag as children. It keeps a GUI layout outside the children, so that copying has to
 * carry the layout over on its own.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.parameters.BoxLayoutIr;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * A component of an application drawn as a box: streams, operators, data constructs, module
 * references. Each has a name, an optional description, a disabled flag and a GUI layout. The
 * layout is not a child (it is written beside the box's params and never compared).
 */
public abstract class BoxIr extends NamedIrObj
{
    private static final Desc<String> DESCRIPTION = new Desc<String>("description").property();
    /**
     * Disabled defaults to false.
     */
    private static final Desc<Boolean> DISABLED = new Desc<Boolean>("disabled", false).noSerializeDefault().xmlAttr();

    private final AttrString description;
    private final AttrBool disabled;
    private final BoxLayoutIr boxLayout;

    public BoxIr(LocatedItem location)
    {
        // Boxes give their own name descriptor, which is a required XML attribute.
        super(location, new Desc<String>("name").xmlAttr().required());
        description = new AttrString(DESCRIPTION, location);
        disabled = new AttrBool(DISABLED, location);
        // Layout is built here but left out of getChildren.
        boxLayout = new BoxLayoutIr(location);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        // Disabled is listed before description.
        return childrenWithSuper(super.getChildren(), disabled, description);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptBox(this);
    }

    @Override
    protected void setImpl(IrObj other, LocatedItem newLocatedItem, DeepOrShallowCopy deepOrShallow)
        throws CloneNotSupportedException
    {
        // The parent copies the children; the layout is not among them, so it is copied here
        // afterwards.
        super.setImpl(other, newLocatedItem, deepOrShallow);
        // Only a BoxIr source has a layout; for any other source the layout stays as it was.
        if (other instanceof BoxIr)
            boxLayout.set(((BoxIr) other).boxLayout());
    }

    /**
     * Subclasses choose the group a box sorts into.
     */
    public abstract SortPriority getSortPriority();

    public AttrString description()
    {
        return description;
    }

    public AttrBool disabled()
    {
        return disabled;
    }

    public BoxLayoutIr boxLayout()
    {
        return boxLayout;
    }
}
