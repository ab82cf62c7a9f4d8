/*
 * An application item that pairs a name and description with a TableSchema. Visitors reach it
 * through visitTableSchema.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.util.LocatedString;

/**
 * A named table schema: a schema with its primary and secondary indexes, usable by tables.
 */
public class TableSchemaItem extends PortableItem {
    private final TableSchema tableSchema;

    public TableSchemaItem(App owner, LocatedString name, TableSchema tableSchema, String description) {
        super(owner, name, description);
        this.tableSchema = tableSchema;
    }

    public TableSchema getTableSchema() {
        return tableSchema;
    }

    public Schema getSchema() {
        // Returns null instead of throwing when the item was built without a table schema, so
        // callers must check.
        return tableSchema == null ? null : tableSchema.getSchema();
    }

    public String describeType() {
        return "table schema";
    }

    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
        visitor.visitTableSchema(this, visitContext);
    }
}
