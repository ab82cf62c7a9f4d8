/*
 * Models a table's secondary index as an IndexIr created with IndexType.HASH and dispatched to
 * visitors through acceptSecondaryIndex.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.util.LocatedItem;

/**
 * A secondary index of a table (hash by default).
 */
@ElementDescriptor(name = "secondary-index")
public class SecondaryIndexIr extends IndexIr
{
    public SecondaryIndexIr(LocatedItem location)
    {
        // IndexType.HASH is the starting type passed to IndexIr.
        super(IndexType.HASH, location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptSecondaryIndex(this);
    }
}
