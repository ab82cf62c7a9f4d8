/*
 * Models a query table's delta-stream port as a model node that is always built on port 1.
 * Visitors reach it through acceptDeltaStreamPort, and it reports its parameter name as
 * "delta-stream".
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

/**
 * The port of a query table on which every change to the table is emitted.
 */
@ElementDescriptor(name = "delta-stream")
public class DeltaStreamPortIr extends BasePortIr
{
    /**
     * Every instance is built with this descriptor, so the port number is the default 1 and no
     * caller supplies it.
     */
    private static final Desc<Integer> SINGLE_PORT = new Desc<Integer>("port", 1).noSerializeDefault().xmlAttr();

    public DeltaStreamPortIr(LocatedItem location)
    {
        super(SINGLE_PORT, location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptDeltaStreamPort(this);
    }

    @Override
    public String getParamName()
    {
        return "delta-stream";
    }
}
