/*
 * Models a table passed into a referenced module. The inherited name is the module's placeholder
 * table and "table" is the local table. The table attribute follows the base children, and
 * visitors reach the node through acceptInputDataRef.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * A table of this application passed into a referenced module: "name" is the placeholder table
 * in the module, "table" the table here.
 */
@ElementDescriptor(name = "input-dataref")
public class InputDataRefIr extends DataRefIr
{
    private static final Desc<String> TABLE = new Desc<String>("table").xmlAttr();

    private final AttrString table;

    public InputDataRefIr(LocatedItem location)
    {
        super(location);
        // The attribute has no required flag and no default.
        table = new AttrString(TABLE, location);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        // The table follows the base data-ref children in the child order used for copies and
        // diffs.
        return childrenWithSuper(super.getChildren(), table);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptInputDataRef(this);
    }

    public AttrString table()
    {
        return table;
    }
}
