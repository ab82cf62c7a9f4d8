/*
 * Adapts a named schema item; its schema is the item's schema and its kind is "schema".
 */
package com.melnodor.sb.appwrapper;

import com.melnodor.sb.Schema;
import com.melnodor.sb.runtime.NamedSchemaItem;

/** A named schema of an application. */
public class SchemaWrapper extends PortableItemWrapper<NamedSchemaItem> {

    public SchemaWrapper(NamedSchemaItem item) {
        super(item);
    }

    @Override
    public Schema getSchema() {
        return item.getSchema();
    }

    @Override
    public String getKind() {
        return "schema";
    }
}
