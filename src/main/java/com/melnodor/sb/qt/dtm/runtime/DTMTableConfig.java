/*
 * Holds the settings for building a transactional-memory table: the primary key schema and index
 * type, a truncate-on-start flag, and an ordered list of secondary indexes.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.runtime.IndexType;

import java.util.ArrayList;
import java.util.List;

/**
 * What a transactional-memory table is made with: the primary key (schema and index type),
 * the secondary indexes, and whether the rows are removed when the table starts.
 */
public class DTMTableConfig {
    /** One secondary index: its key schema and type. */
    public static final class IndexConfig {
        private final Schema schema;
        private final IndexType type;

        public IndexConfig(Schema schema, IndexType type) {
            this.schema = schema;
            this.type = type;
        }

        public Schema getSchema() {
            return schema;
        }

        public IndexType getType() {
            return type;
        }
    }

    private final Schema keySchema;
    private final IndexType type;
    private final boolean truncate;
    /**
     * The list keeps the order of the addIndex calls, and getIndex(i) returns the i-th index
     * added.
     */
    private final List<IndexConfig> indexes = new ArrayList<IndexConfig>();

    public DTMTableConfig(Schema keySchema, IndexType type, boolean truncate) {
        this.keySchema = keySchema;
        this.type = type;
        this.truncate = truncate;
    }

    /** Adds a secondary index; @return this */
    public DTMTableConfig addIndex(Schema schema, IndexType type) {
        indexes.add(new IndexConfig(schema, type));
        // Returning this lets callers chain addIndex calls on one config.
        return this;
    }

    public Schema getKeySchema() {
        return keySchema;
    }

    public IndexType getType() {
        return type;
    }

    public boolean getTruncate() {
        return truncate;
    }

    public int getIndexCount() {
        return indexes.size();
    }

    public IndexConfig getIndex(int i) {
        return indexes.get(i);
    }
}
