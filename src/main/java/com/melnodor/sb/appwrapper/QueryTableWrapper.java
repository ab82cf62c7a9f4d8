/*
 * Adapts a Relation to the item view. A query table is never imported, so it reports its own name
 * as the original name and null as its source file.
 */
package com.melnodor.sb.appwrapper;

import com.melnodor.sb.Schema;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.Relation;

/** A query table (relation) of an application. */
public class QueryTableWrapper extends AppItemWrapper {
    private final Relation table;

    public QueryTableWrapper(Relation table) {
        this.table = table;
    }

    @Override
    public String getName() {
        return table.getName();
    }

    @Override
    public String getOriginalName() {
        // Same as getName, because query tables are never imported.
        return table.getName();
    }

    @Override
    public String getImportedFrom() {
        return null;
    }

    @Override
    public Schema getSchema() {
        return table.getSchema();
    }

    @Override
    public String getKind() {
        return "query table";
    }

    @Override
    public Item getItem() {
        return table;
    }

    @Override
    public String toString() {
        return "query table " + getName();
    }
}
