/*
 * A schema reference whose fields are read as a function's arguments, in order. It differs from
 * its parent only in cloning: a clone keeps this subclass type.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.util.LocatedItem;

/**
 * The schema of the arguments of a function-typed field: each field is one argument, in order.
 */
public class FunctionArgumentSchemaReferenceIr extends SchemaReferenceIr
{
    public FunctionArgumentSchemaReferenceIr(Desc<String> desc, LocatedItem location)
    {
        super(desc, location);
    }

    @Override
    public FunctionArgumentSchemaReferenceIr clone(LocatedItem location) throws CloneNotSupportedException
    {
        // Building the subclass here, rather than relying on the parent's clone, keeps the copy a
        // FunctionArgumentSchemaReferenceIr at the new location.
        FunctionArgumentSchemaReferenceIr ret = new FunctionArgumentSchemaReferenceIr(getDesc(), location);
        // A DEEP copy, so the clone's schema state is its own and not shared with this node.
        ret.setImpl(this, location, DeepOrShallowCopy.DEEP);
        return ret;
    }
}
