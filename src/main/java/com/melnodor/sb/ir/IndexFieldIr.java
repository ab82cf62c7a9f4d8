/*
 * Models one key field or key expression of an index as a bare named node, which visitors see
 * through acceptBase.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

/**
 * One key field (or key expression) of an index.
 */
@ElementDescriptor(name = "field")
public class IndexFieldIr extends NamedIrObj
{
    public IndexFieldIr(LocatedItem location)
    {
        super(location);
    }

    public IndexFieldIr(LocatedString name)
    {
        // The name string serves as the node's location, so diagnostics point where the name was
        // written.
        super(name);
        // The name value is set on top of the location, so a node built this way already carries
        // its name.
        name().set(name);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptBase(this);
    }
}
