/*
 * Marks the stream on which a module receives its operators' errors. The node holds no state
 * beyond its location, dispatches to acceptErrorInputStream and sorts with the input streams.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

/**
 * The stream on which a module receives the errors of its operators.
 */
@ElementDescriptor(name = "error-input-stream")
public class ErrorInputStreamIr extends BoxIr
{
    public ErrorInputStreamIr(LocatedItem location)
    {
        super(location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptErrorInputStream(this);
    }

    @Override
    public SortPriority getSortPriority()
    {
        // This is the same priority InputStreamIr returns, so ordering by priority puts error
        // input streams among the ordinary input streams.
        return SortPriority.INPUT_STREAM;
    }
}
