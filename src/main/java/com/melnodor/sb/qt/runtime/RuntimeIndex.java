/*
 * Declares the description of an index (table, type, key schema, number, field names) and four
 * abstract cursor factories, one per kind of access: equality, IN, range and all rows.
 * RuntimeTableImpl's create*Cursor methods pick an index by number and call the scoped overloads
 * here.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

import java.util.List;

/**
 * An index of a running table: its key and the cursors it offers over the rows.
 */
public abstract class RuntimeIndex {
    public abstract RuntimeTableImpl<?> getTable();

    public abstract IndexType getType();

    public abstract Schema getKeySchema();

    /** @return the number of the index in its table (0 is the primary index) */
    public abstract int getIndexNum();

    /** @return the names of the row fields the key is made of, or null when the key has expressions */
    public abstract List<String> getIndexFields();

    /** @return a cursor over the rows whose key equals a given key */
    public abstract RuntimeCursor createEqualityCursor();

    /** @return a cursor over the rows whose key is one of a set of keys */
    public abstract RuntimeCursor createInCursor();

    /** @return a cursor over the rows whose key lies in a range, in the given direction */
    public abstract RuntimeCursor createRangeCursor(Direction dir);

    /** @return a cursor over all rows, in the given direction */
    public abstract RuntimeCursor createAllRowsCursor(Direction dir);

    /**
     * The scoped overloads drop the query scope and call the unscoped factory; an index that
     * treats scopes differently overrides them.
     */
    public RuntimeCursor createEqualityCursor(QueryTypecheckInfo.QueryScope queryScope) {
        return createEqualityCursor();
    }

    public RuntimeCursor createInCursor(QueryTypecheckInfo.QueryScope queryScope) {
        return createInCursor();
    }

    public RuntimeCursor createRangeCursor(Direction dir, QueryTypecheckInfo.QueryScope queryScope) {
        return createRangeCursor(dir);
    }

    public RuntimeCursor createAllRowsCursor(Direction dir, QueryTypecheckInfo.QueryScope queryScope) {
        return createAllRowsCursor(dir);
    }

    @Override
    public String toString() {
        // Prints the number, type and field list; the list prints as null for a key built from
        // expressions.
        return getClass().getSimpleName() + "[" + getIndexNum() + " " + getType() + " " + getIndexFields() + "]";
    }
}
