/*
 * Holds an application's named schemas as a NamedListIr of SchemaIr and also acts as a
 * SchemaIrProvider, so callers can resolve a schema name against this list directly.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

/**
 * The named schemas of an application, kept in a "named-schemas" element.
 */
@ElementDescriptor(name = "named-schemas")
public class NamedSchemasIr extends NamedListIr<SchemaIr> implements SchemaIrProvider
{
    private static final ListDesc<SchemaIr> SCHEMAS = ListDesc.create(SchemaIr.class);

    public NamedSchemasIr(LocatedItem location)
    {
        super(SCHEMAS, location);
    }

    public NamedSchemasIr(ListDesc<SchemaIr> desc, LocatedItem location)
    {
        super(desc, location);
    }

    @Override
    public <E extends Exception> void visit(IrVisitor<E> visitor) throws E
    {
        visitor.acceptNamedSchemas(this);
    }

    @Override
    public SchemaIr getSchemaIr(CharSequence schemaName)
    {
        // A null name yields null without calling getByName; any other name is looked up in this
        // list.
        return schemaName == null ? null : getByName(schemaName);
    }
}
