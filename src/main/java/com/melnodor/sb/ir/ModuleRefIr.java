/*
 * Models a reference to a module file as a BaseReferenceIr with an added list of ConstantIr
 * entries that override the module's constants. Visitors reach it through acceptModuleRef.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * A reference to a module file, run as part of this application. Constants of the module can be
 * overridden.
 */
@ElementDescriptor(name = "module-reference")
public class ModuleRefIr extends BaseReferenceIr
{
    /**
     * The item descriptor for the override list: its entries are ConstantIr objects.
     */
    private static final ListDesc<ConstantIr> CONSTANT_OVERRIDES = ListDesc.create(ConstantIr.class);

    private final ListIrObjs<ConstantIr> constantOverrides;

    public ModuleRefIr(LocatedItem location)
    {
        super(location);
        constantOverrides = new ListIrObjs<ConstantIr>(CONSTANT_OVERRIDES, location);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        // The overrides come after whatever BaseReferenceIr lists as children, so walkers see the
        // reference's own data first.
        return childrenWithSuper(super.getChildren(), constantOverrides);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptModuleRef(this);
    }

    public ListIrObjs<ConstantIr> constantOverrides()
    {
        return constantOverrides;
    }
}
