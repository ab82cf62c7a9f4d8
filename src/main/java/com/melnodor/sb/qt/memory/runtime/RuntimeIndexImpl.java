/*
 * Holds the table, type, key schema, number and field names of an index in final fields set once
 * by the constructor. It returns them through the getters that RuntimeIndex declares, and
 * subclasses supply the cursor factories.
 */
package com.melnodor.sb.qt.memory.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.qt.runtime.RuntimeIndex;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;
import com.melnodor.sb.runtime.IndexType;

import java.util.Collections;
import java.util.List;

/**
 * The parts every index implementation shares: its table, type, key schema, number and fields.
 */
public abstract class RuntimeIndexImpl extends RuntimeIndex {
    private final RuntimeTableImpl<?> table;
    private final IndexType type;
    private final Schema keySchema;
    private final int indexNum;
    private final List<String> indexFields;

    protected RuntimeIndexImpl(RuntimeTableImpl<?> table, IndexType type, Schema keySchema, int indexNum,
                               List<String> indexFields) {
        this.table = table;
        this.type = type;
        this.keySchema = keySchema;
        this.indexNum = indexNum;
        // Callers get a read-only view of the list passed in, and a null list stays null, which
        // RuntimeIndex uses for a key built from expressions. The view is not a copy, so later
        // changes to the caller's list show through.
        this.indexFields = indexFields == null ? null : Collections.unmodifiableList(indexFields);
    }

    @Override
    public RuntimeTableImpl<?> getTable() {
        return table;
    }

    @Override
    public IndexType getType() {
        return type;
    }

    @Override
    public Schema getKeySchema() {
        return keySchema;
    }

    @Override
    public int getIndexNum() {
        return indexNum;
    }

    @Override
    public List<String> getIndexFields() {
        return indexFields;
    }
}
