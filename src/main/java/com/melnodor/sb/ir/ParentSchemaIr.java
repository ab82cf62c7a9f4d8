/*
 * Models one parent schema as a SchemaReferenceIr that uses the same "schema" descriptor as input
 * streams. Constructors fill it from a SchemaIr or from a located name, and clone keeps the
 * ParentSchemaIr type on copies.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

/**
 * A parent of a schema: the fields of the parent come first in the child schema. Named through
 * the attribute "schema" or given privately.
 */
@ElementDescriptor(name = "parent-schema")
public class ParentSchemaIr extends SchemaReferenceIr
{
    public ParentSchemaIr(LocatedItem location)
    {
        super(InputStreamIr.SCHEMA, location);
    }

    /**
     * A reference to the given schema (by name when it has one).
     */
    public ParentSchemaIr(LocatedItem location, SchemaIr schema)
    {
        this(location);
        setSchemaIr(schema);
    }

    /**
     * A parent named schemaName.
     */
    public ParentSchemaIr(LocatedItem location, LocatedString schemaName)
    {
        this(location);
        setRefName(schemaName);
    }

    @Override
    public ParentSchemaIr clone(LocatedItem location) throws CloneNotSupportedException
    {
        // Builds the copy as a ParentSchemaIr, then setImpl deep-copies this reference's content
        // into it.
        ParentSchemaIr ret = new ParentSchemaIr(location);
        ret.setImpl(this, location, DeepOrShallowCopy.DEEP);
        return ret;
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptParentSchema(this);
    }
}
