/*
 * A named constant with a required expression and an optional description, both kept as XML
 * attributes. It can be built empty for parsing or from a name and expression directly.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
 * A named constant: an expression evaluated once when the module is typechecked.
 */
@ElementDescriptor(name = "constant")
public class ConstantIr extends NamedIrObj
{
    /**
     * The expression is required and marked as an expression attribute.
     */
    private static final Desc<String> EXPR = new Desc<String>("expr").xmlAttr().expr().required();
    private static final Desc<String> DESCRIPTION = new Desc<String>("description").xmlAttr();

    private final AttrString expr;
    private final AttrString description;

    public ConstantIr(LocatedItem location)
    {
        // Name is a required XML attribute.
        super(location, new Desc<String>("name").xmlAttr().required());
        expr = new AttrString(EXPR, location);
        description = new AttrString(DESCRIPTION, location);
    }

    public ConstantIr(LocatedString name, LocatedString expr)
    {
        // The name string doubles as the location, so the constant is located where its name was
        // written.
        this(name);
        name().set(name);
        this.expr.set(expr);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        // Inherited children, then expression and description.
        return childrenWithSuper(super.getChildren(), expr, description);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptConstant(this);
    }

    public AttrString expr()
    {
        return expr;
    }

    public String getExpr()
    {
        return expr.get();
    }

    public AttrString description()
    {
        return description;
    }
}
