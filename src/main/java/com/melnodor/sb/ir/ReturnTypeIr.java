/*
 * Models a function field's return type as its own SchemaFieldTypeIr, filled by a deep copy of a
 * given type. type() returns the object itself.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.util.LocatedItem;

/**
 * The return type of a function-typed field, kept in a "return" element.
 */
@ElementDescriptor(name = "return")
public class ReturnTypeIr extends SchemaFieldTypeIr
{
    public ReturnTypeIr(LocatedItem location)
    {
        super(location);
    }

    /**
     * A return type equal to the given field type.
     */
    public ReturnTypeIr(LocatedItem location, SchemaFieldTypeIr type)
    {
        super(location);
        // A null type leaves the default, empty field type.
        if (type != null)
            deepSet(type);
    }

    /**
     * A return type equal to the given field type, located where it is (the walkers' form).
     */
    public ReturnTypeIr(SchemaFieldTypeIr type)
    {
        // The argument serves as both location and source, so the copy is placed where the
        // original is.
        this(type, type);
    }

    /**
     * The type itself (this object).
     */
    public SchemaFieldTypeIr type()
    {
        return this;
    }
}
