/*
 * Marks a stream whose tuples are raised as module errors. The node holds nothing but its
 * location, dispatches to acceptErrorOutputStream and sorts under its own ERROR_STREAM priority.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

/**
 * A stream whose tuples are raised as errors of the module (to the enclosing error handling).
 */
@ElementDescriptor(name = "error-output-stream")
public class ErrorOutputStreamIr extends BoxIr
{
    public ErrorOutputStreamIr(LocatedItem location)
    {
        super(location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptErrorOutputStream(this);
    }

    @Override
    public SortPriority getSortPriority()
    {
        // This differs from the INPUT_STREAM priority that both input stream kinds return, so
        // ordering by priority keeps error output streams apart from input streams.
        return SortPriority.ERROR_STREAM;
    }
}
