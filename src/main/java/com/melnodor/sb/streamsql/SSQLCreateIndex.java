/*
 * Adds a secondary index to the referenced table's underlying table, then registers it as a named
 * item in the application so later statements can find the index by name. The index fields are
 * passed as an array in their written order.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.NamedIndexItem;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

/** CREATE INDEX name ON table [USING method] (field, ...): a secondary index of a table. */
public class SSQLCreateIndex extends SSQLStatement {

    private final LocatedString name;
    private final SSQLTable table;
    private final String method;
    private final List<LocatedString> fields;

    public SSQLCreateIndex(LocatedString name, SSQLTable table, String method, List<LocatedString> fields) {
        this.name = name;
        this.table = table;
        this.method = method;
        this.fields = fields;
        setLocation(name);
    }

    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
        super.modifyApp(app);
        // The field list is copied into an array of exactly its size; the same table object is
        // passed to the named item below.
        TableIndex index = table.getTable().addIndex(method, app.newExprContext(),
                fields.toArray(new LocatedString[fields.size()]));
        app.addItem(new NamedIndexItem(app, name, table.getTable(), index));
    }
}
