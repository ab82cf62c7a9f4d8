/*
 * Records that a module implements an interface, named by a required "module-reference" attribute.
 * The reference is the only child added after the inherited name, and visitors reach the node
 * through acceptImplementsInterface.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * States that this module implements an interface (an .sbint file), named by "module-reference".
 */
@ElementDescriptor(name = "implements")
public class ImplementsInterfaceIr extends NamedIrObj
{
    /**
     * The attribute is marked required, so an "implements" element must always carry a
     * module-reference.
     */
    private static final Desc<String> MODULE_REFERENCE = new Desc<String>("module-reference").xmlAttr().required();

    private final AttrString moduleRef;

    public ImplementsInterfaceIr(LocatedItem location)
    {
        super(location);
        moduleRef = new AttrString(MODULE_REFERENCE, location);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        // The reference follows the inherited name in the child order that copies and diffs rely
        // on.
        return childrenWithSuper(super.getChildren(), moduleRef);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptImplementsInterface(this);
    }

    public AttrString moduleRef()
    {
        return moduleRef;
    }
}
