/*
 * Walks every row of a transactional-memory table in one direction of an index, by giving the
 * index a range with both ends open.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.QueryScope;
import com.melnodor.sb.qt.runtime.Direction;

import java.util.Iterator;

/**
 * A cursor over all rows of a transactional-memory table, in the order of an index.
 */
public class DTMAllRowsCursor extends DTMCursor {
    private final Direction direction;

    public DTMAllRowsCursor(DTMTable table, DTMIndex index, Direction direction, QueryScope queryScope) {
        super(table, index, queryScope);
        this.direction = direction;
    }

    @Override
    protected Iterator<ManagedObject> createIterator() {
        // A null key with a prefix count of 0 leaves that end of the range open. With both ends
        // open, the range covers the whole index.
        return index.rangeIterator(null, 0, null, 0, direction, queryScope);
    }
}
