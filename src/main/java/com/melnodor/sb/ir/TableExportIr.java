/*
 * Models one table made visible from a referenced module, using the inherited name and an "alias"
 * XML attribute. Both are children for walkers, and visitors reach it through acceptTableExport.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * A table of a referenced module made visible here: "name" in the module, "alias" here.
 */
@ElementDescriptor(name = "table-export")
public class TableExportIr extends NamedIrObj
{
    /**
     * A plain XML attribute with no default and no required() mark, unlike ParameterBindingIr's
     * name.
     */
    private static final Desc<String> ALIAS = new Desc<String>("alias").xmlAttr();

    private final AttrString alias;

    public TableExportIr(LocatedItem location)
    {
        super(location);
        alias = new AttrString(ALIAS, location);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        // The alias follows the name among the children.
        return childrenWithSuper(super.getChildren(), alias);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptTableExport(this);
    }

    public AttrString alias()
    {
        return alias;
    }
}
