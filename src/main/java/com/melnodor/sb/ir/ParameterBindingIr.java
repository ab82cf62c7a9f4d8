/*
 * Models one binding from a module reference: the name of a module parameter and the value it
 * receives. Both are XML attributes reachable through getChildren.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * The value a module reference gives to one parameter of the module.
 */
@ElementDescriptor(name = "binding")
public class ParameterBindingIr extends NamedIrObj
{
    /**
     * Uses the same attribute name as NamedIrObj's default but is marked required(), so a
     * binding's name is required where a plain named object's is not.
     */
    private static final Desc<String> NAME = new Desc<String>("name").xmlAttr().required();
    private static final Desc<String> VALUE = new Desc<String>("value").xmlAttr();

    private final AttrString value;

    public ParameterBindingIr(LocatedItem location)
    {
        super(location, NAME);
        value = new AttrString(VALUE, location);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        // The value follows the name among the children.
        return childrenWithSuper(super.getChildren(), value);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptParameterBinding(this);
    }

    public AttrString value()
    {
        return value;
    }
}
