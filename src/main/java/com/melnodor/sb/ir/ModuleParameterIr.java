/*
 * Models one parameter value set on a single module instance. It holds a name inherited from
 * NamedIrObj and a "value" XML attribute, and tree walkers reach both as children.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * A parameter value given to one module instance of a multiplicity.
 */
@ElementDescriptor(name = "parameter")
public class ModuleParameterIr extends NamedIrObj
{
    /**
     * The descriptor for the "value" XML attribute, shared by every instance.
     */
    private static final Desc<String> VALUE = new Desc<String>("value").xmlAttr();

    private final AttrString value;

    public ModuleParameterIr(LocatedItem location)
    {
        super(location);
        value = new AttrString(VALUE, location);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        // The children are the inherited name followed by value, so walkers that use getChildren
        // visit both.
        return childrenWithSuper(super.getChildren(), value);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptModuleParameter(this);
    }

    public AttrString value()
    {
        return value;
    }
}
