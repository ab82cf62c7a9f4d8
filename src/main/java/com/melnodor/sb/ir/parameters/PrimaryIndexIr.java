/*
 * Adds to the shared index model only its own visitor hook and the "primary-index" element name
 * given by the annotation, so visitors and readers can tell it from other indexes.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IndexIr;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

/**
 * The primary index of a table (btree by default).
 */
@ElementDescriptor(name = "primary-index")
public class PrimaryIndexIr extends IndexIr
{
    public PrimaryIndexIr(LocatedItem location)
    {
        super(location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptPrimaryIndex(this);
    }
}
