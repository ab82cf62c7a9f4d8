/*
 * Models an input port that can also say how tuples are spread over the instances of a module
 * reference. It adds a dispatch kind and a key expression after the base port's children. Both are
 * attribute nodes, and visitors reach the port through acceptInputPort.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor.DispatchType;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * An input port. For a module reference running several instances, dispatch tells how tuples are
 * spread over the instances (e.g. broadcast, round robin, numeric or name key) and key is the
 * dispatch expression.
 */
@ElementDescriptor(name = "input")
public class InputPortIr extends BasePortIr
{
    /**
     * The descriptor is created without a default value, unlike the scope and storage descriptors
     * elsewhere that pass one.
     */
    private static final EnumDesc<DispatchType> DISPATCH = EnumDesc.create("dispatch", DispatchType.class).xmlAttr();
    /**
     * The key is flagged as an expression (expr), so it holds expression text to evaluate rather
     * than a literal name.
     */
    private static final Desc<String> KEY = new Desc<String>("key").xmlAttr().expr();

    private final AttrEnum<DispatchType> dispatch;
    private final AttrString key;

    public InputPortIr(LocatedItem location)
    {
        // This uses the base constructor that takes no port descriptor, so the fixed port-1
        // descriptor of the error and delta-stream ports does not apply here.
        super(location);
        dispatch = new AttrEnum<DispatchType>(DISPATCH, location);
        key = new AttrString(KEY, location);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        // The order is the base children, then dispatch, then key; copies and diffs pair children
        // by this position.
        return childrenWithSuper(super.getChildren(), dispatch, key);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptInputPort(this);
    }

    @Override
    public String getParamName()
    {
        return "input";
    }

    public AttrEnum<DispatchType> dispatch()
    {
        return dispatch;
    }

    public AttrString key()
    {
        return key;
    }
}
