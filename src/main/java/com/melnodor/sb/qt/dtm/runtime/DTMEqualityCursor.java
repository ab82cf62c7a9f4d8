/*
 * Visits the rows whose index key equals the key row set with setKey, through the index's equality
 * lookup.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.QueryScope;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;

import java.util.Iterator;

/**
 * A cursor over the rows of a transactional-memory table whose index key equals a given key.
 */
public class DTMEqualityCursor extends DTMCursor {
    private DataClassBase key;

    public DTMEqualityCursor(DTMTable table, DTMIndex index, QueryScope queryScope) {
        super(table, index, queryScope);
    }

    /** Sets the key (a row whose key fields are set) the next reset looks for. */
    public void setKey(DataClassBase key) {
        // The new key is used only when reset next calls createIterator; an iterator already
        // running keeps its old key.
        this.key = key;
    }

    @Override
    protected Iterator<ManagedObject> createIterator() {
        // With no key set there is no iterator, so next returns null at once.
        return key == null ? null : index.equalityIterator(key, queryScope);
    }
}
