/*
 * Wraps an application query table with an optional alias for use in a statement. The schema and
 * tuple handle come from the table, and only the name that getName returns depends on the alias.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.util.Location;

/** A table a statement reads or changes, with its optional alias. */
public class SSQLTable extends SSQLElement implements SSQLAliasedTupleItem {

    private final AppQueryTable table;
    private final String alias;

    public SSQLTable(AppQueryTable table, String alias, Location location) {
        this.table = table;
        this.alias = alias;
        setLocation(location);
    }

    public AppQueryTable getTable() {
        return table;
    }

    @Override
    public String getName() {
        // Uses the alias unless it is AppQueryTable.NO_ALIAS, in which case the table's own name
        // is returned.
        return alias != AppQueryTable.NO_ALIAS ? alias : table.getName();
    }

    @Override
    public Schema getSchema() {
        return table.getSchema();
    }

    @Override
    public TupleHandle getTupleHandle() {
        return table.getTupleHandle();
    }
}
