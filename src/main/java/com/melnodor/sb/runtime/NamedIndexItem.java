/*
 * Links an index's name to the query table it belongs to and its TableIndex. It passes the owner,
 * name and kind "index" to ItemImpl, and visitors reach it through visitNamedIndex.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.LocatedString;

/**
 * A named index declared on a query table of the application.
 */
public class NamedIndexItem extends ItemImpl {
    private final AppQueryTable table;
    private final TableIndex index;

    public NamedIndexItem(App owner, LocatedString name, AppQueryTable table, TableIndex index) {
        super(owner, name, "index");
        this.table = table;
        this.index = index;
    }

    public AppQueryTable getTable() {
        return table;
    }

    public TableIndex getIndex() {
        return index;
    }

    public String describeType() {
        return "index";
    }

    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
        visitor.visitNamedIndex(this, visitContext);
    }
}
