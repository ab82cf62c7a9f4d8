/*
 * Models an output port as a BasePortIr that dispatches to acceptOutputPort and names its
 * parameter "output".
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

/**
 * An output port, connected to the stream its tuples go to.
 */
@ElementDescriptor(name = "output")
public class OutputPortIr extends BasePortIr
{
    public OutputPortIr(LocatedItem location)
    {
        super(location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptOutputPort(this);
    }

    @Override
    public String getParamName()
    {
        // Every output port returns this same constant, whatever its own name.
        return "output";
    }
}
