/*
 * Holds an application's named table schemas as a NamedListIr of TableSchemaIr and answers
 * TableSchemaIrProvider lookups from that list. Visitors reach it through acceptTableSchemas.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

/**
 * The named table schemas of an application, kept in a "table-schemas" element.
 */
@ElementDescriptor(name = "table-schemas")
public class TableSchemaIrs extends NamedListIr<TableSchemaIr> implements TableSchemaIrProvider
{
    private static final ListDesc<TableSchemaIr> TABLE_SCHEMAS = ListDesc.create(TableSchemaIr.class);

    public TableSchemaIrs(LocatedItem location)
    {
        super(TABLE_SCHEMAS, location);
    }

    /**
     * Lets a caller supply a list descriptor other than TABLE_SCHEMAS.
     */
    public TableSchemaIrs(ListDesc<TableSchemaIr> desc, LocatedItem location)
    {
        super(desc, location);
    }

    @Override
    public <E extends Exception> void visit(IrVisitor<E> visitor) throws E
    {
        visitor.acceptTableSchemas(this);
    }

    @Override
    public TableSchemaIr getTableSchema(CharSequence tableSchemaName)
    {
        // A null name yields null without calling getByName; any other name is matched against
        // this list.
        return tableSchemaName == null ? null : getByName(tableSchemaName);
    }
}
