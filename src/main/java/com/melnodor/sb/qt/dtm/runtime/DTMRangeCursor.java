/*
 * Visits the rows of an ordered index between a start key and an end key, in one direction.
 * setRange stores the bounds, and they take effect when reset calls createIterator.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.QueryScope;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.runtime.Direction;

import java.util.Iterator;

/**
 * A cursor over a key range of an ordered index of a transactional-memory table: the rows from
 * a start key to an end key, each given by a row and the number of leading key fields that
 * count (0 for an open end), in a direction.
 */
public class DTMRangeCursor extends DTMCursor {
    private final Direction direction;
    /**
     * The start and end keys default to null with prefix counts of 0. A cursor reset before
     * setRange therefore asks for an open range, the same call DTMAllRowsCursor makes.
     */
    private DataClassBase start;
    private int startPrefix;
    private DataClassBase end;
    private int endPrefix;

    public DTMRangeCursor(DTMTable table, DTMIndex index, Direction direction, QueryScope queryScope) {
        super(table, index, queryScope);
        this.direction = direction;
    }

    /**
     * The prefix counts say how many leading key fields of each row bound the range. For example,
     * a startPrefix of 1 bounds the range by the first key field only, and 0 leaves that end open.
     */
    public void setRange(DataClassBase start, int startPrefix, DataClassBase end, int endPrefix) {
        this.start = start;
        this.startPrefix = startPrefix;
        this.end = end;
        this.endPrefix = endPrefix;
    }

    @Override
    protected Iterator<ManagedObject> createIterator() {
        return index.rangeIterator(start, startPrefix, end, endPrefix, direction, queryScope);
    }
}
