/*
 * Models a list field's element type as its own SchemaFieldTypeIr, filled by a deep copy of a
 * given type. type() lets callers treat the wrapper and the type as one.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.util.LocatedItem;

/**
 * The element type of a list-typed field, kept in an "element-type" element.
 */
@ElementDescriptor(name = "element-type")
public class SchemaListElementTypeIr extends SchemaFieldTypeIr
{
    public SchemaListElementTypeIr(LocatedItem location)
    {
        super(location);
    }

    /**
     * An element type equal to the given field type.
     */
    public SchemaListElementTypeIr(LocatedItem location, SchemaFieldTypeIr type)
    {
        super(location);
        // A null type leaves the default, empty field type.
        if (type != null)
            deepSet(type);
    }

    /**
     * The type itself (this object).
     */
    public SchemaFieldTypeIr type()
    {
        return this;
    }
}
