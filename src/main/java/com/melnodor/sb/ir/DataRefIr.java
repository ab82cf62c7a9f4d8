/*
 * An operator's use of a data construct: the inherited name names the construct and the id
 * attribute is the operator's local name for it.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * A use of a data construct (query table, window, lock set) by an operator: "name" is the data
 * construct, "id" the name the operator knows it by.
 */
@ElementDescriptor(name = "dataref")
public class DataRefIr extends NamedIrObj
{
    private static final Desc<String> ID = new Desc<String>("id").xmlAttr();

    private final AttrString id;

    public DataRefIr(LocatedItem location)
    {
        super(location);
        // The id shares the reference's location.
        id = new AttrString(ID, location);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        // Inherited children, then the id.
        return childrenWithSuper(super.getChildren(), id);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptDataRef(this);
    }

    public AttrString id()
    {
        return id;
    }
}
