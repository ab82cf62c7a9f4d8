/*
 * Resolves a reference to a table schema either by name, through a TableSchemaIrProvider, or to a
 * private table schema held in place. The base ReferenceIr does the resolving and calls
 * lookupByName for the named case. getSchemaIr goes one step further, from the table schema to its
 * row schema, which is itself a reference resolved with the same provider, so the provider passed
 * there has to serve both table schemas and schemas.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

/**
 * A reference to a table schema: by name (a named table schema of the app) or a private table
 * schema, whose row schema may itself be named.
 */
public class TableSchemaReferenceIr extends ReferenceIr<TableSchemaIr, TableSchemaIrProvider>
{
    /**
     * Default descriptor, used by the one-argument constructor.
     */
    public static final Desc<String> TABLE_SCHEMA = new Desc<String>("table-schema");

    public TableSchemaReferenceIr(LocatedItem location)
    {
        this(TABLE_SCHEMA, location);
    }

    public TableSchemaReferenceIr(Desc<String> desc, LocatedItem location)
    {
        super(desc, location, TableSchemaIr.class);
    }

    @Override
    public TableSchemaReferenceIr clone(LocatedItem location) throws CloneNotSupportedException
    {
        // The copy keeps this reference's descriptor but takes the new location; setImpl with DEEP
        // then fills in the reference's content.
        TableSchemaReferenceIr ret = new TableSchemaReferenceIr(getDesc(), location);
        ret.setImpl(this, location, DeepOrShallowCopy.DEEP);
        return ret;
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptTableSchemaRef(this);
    }

    @Override
    protected TableSchemaIr lookupByName(TableSchemaIrProvider provider, String refName)
    {
        // A null provider yields null instead of failing, so a name cannot resolve without a
        // provider.
        return provider == null ? null : provider.getTableSchema(refName);
    }

    public TableSchemaIr getTableSchemaIr(TableSchemaIrProvider provider)
    {
        return getReferenced(provider);
    }

    public void setTableSchemaIr(TableSchemaIr tableSchema)
    {
        setReferenced(tableSchema);
    }

    /**
     * Names a table schema.
     */
    public boolean isNamedTableSchema()
    {
        return isNamed();
    }

    /**
     * A private table schema whose row schema is named.
     */
    public boolean isNamedSchema()
    {
        // Only the private table schema's own schemaRef is checked, so a reference by name gives
        // false here even when that named table schema's row schema is named.
        return isPrivate() && getPrivate().schemaRef().isNamed();
    }

    /**
     * The row schema of the referenced table schema, or null.
     */
    public SchemaIr getSchemaIr(SchemaTableSchemaIrProvider provider)
    {
        TableSchemaIr tableSchema = getTableSchemaIr(provider);
        // Null when the table schema does not resolve, for example for an unknown name or a null
        // provider.
        return tableSchema == null ? null : tableSchema.schemaRef().getSchemaIr(provider);
    }
}
