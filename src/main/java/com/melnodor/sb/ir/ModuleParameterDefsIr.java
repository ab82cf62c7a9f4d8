/*
 * Keeps the parameter definitions a module declares as a NamedListIr of ModuleParameterDefIr and
 * hands itself to an IrVisitor through acceptModuleParameterDefs.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

/**
 * The parameters a module declares, in a "parameters" element.
 */
@ElementDescriptor(name = "parameters")
public class ModuleParameterDefsIr extends NamedListIr<ModuleParameterDefIr>
{
    /**
     * The item descriptor for this list: every entry is a ModuleParameterDefIr. The one-argument
     * constructor uses it.
     */
    private static final ListDesc<ModuleParameterDefIr> PARAMETERS = ListDesc.create(ModuleParameterDefIr.class);

    public ModuleParameterDefsIr(LocatedItem location)
    {
        super(PARAMETERS, location);
    }

    /**
     * Lets a caller supply a list descriptor other than PARAMETERS.
     */
    public ModuleParameterDefsIr(ListDesc<ModuleParameterDefIr> desc, LocatedItem location)
    {
        super(desc, location);
    }

    @Override
    public <E extends Exception> void visit(IrVisitor<E> visitor) throws E
    {
        visitor.acceptModuleParameterDefs(this);
    }
}
