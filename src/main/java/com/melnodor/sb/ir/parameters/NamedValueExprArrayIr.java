/*
 * Specialises NamedValueMapIr with prefixes derived from one name. For "output", names go under
 * "output-name.i" and expressions under "output.i". clone rebuilds the same subtype and then
 * copies the entries.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

/**
 * A list of expressions, each with an optional name: the expression under name.i and its name
 * under name-name.i (an unnamed expression is its own name).
 */
public class NamedValueExprArrayIr extends NamedValueMapIr
{
    public NamedValueExprArrayIr(String name, LocatedItem location)
    {
        super(name, name + "-name", name, location);
    }

    @Override
    public NamedValueExprArrayIr clone(LocatedItem location) throws CloneNotSupportedException
    {
        // A null location makes the clone located at this object. putAll then fires one change
        // event on the copy.
        NamedValueExprArrayIr ret = new NamedValueExprArrayIr(getName(), location == null ? this : location);
        ret.putAll(this);
        return ret;
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptNamedValueExprArray(this);
    }
}
