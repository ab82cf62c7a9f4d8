/*
 * Pairs a schema with the name of the class that holds it, and reads the field count from the
 * schema on each call.
 */
package com.melnodor.sb.dataclass.definitions;

import com.melnodor.sb.Schema;

/**
 * Describes the layout of a generated data class: the schema it holds and the generated class
 * that holds it.
 */
public class DataClassDefinition {
    private final Schema schema;
    private final String className;

    public DataClassDefinition(Schema schema, String className) {
        this.schema = schema;
        this.className = className;
    }

    public Schema getSchema() {
        return schema;
    }

    public String getClassName() {
        return className;
    }

    public int getFieldCount() {
        // Read from the schema each time, so it always matches the schema's current field count.
        return schema.getFieldCount();
    }

    @Override
    public String toString() {
        return className + " " + schema;
    }
}
