/*
 * Adapts a table schema item, exposing both its plain Schema and the full TableSchema.
 */
package com.melnodor.sb.appwrapper;

import com.melnodor.sb.Schema;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.runtime.TableSchemaItem;

/** A table schema of an application. */
public class TableSchemaWrapper extends PortableItemWrapper<TableSchemaItem> {

    public TableSchemaWrapper(TableSchemaItem item) {
        super(item);
    }

    @Override
    public Schema getSchema() {
        return item.getSchema();
    }

    /**
     * The full table schema, beyond the plain Schema that getSchema returns.
     */
    public TableSchema getTableSchema() {
        return item.getTableSchema();
    }

    @Override
    public String getKind() {
        return "table schema";
    }
}
