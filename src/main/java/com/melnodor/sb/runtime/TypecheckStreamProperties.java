/*
 * Immutable record of one stream's qualified name, schema and direction flags, filled at
 * construction and read through getters.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;

/**
 * The properties of a stream as known when the application is typechecked (before it runs):
 * name, schema and direction.
 */
public final class TypecheckStreamProperties {
    private final String qualifiedName;
    private final Schema schema;
    /**
     * input and output are independent; both or neither may be set.
     */
    private final boolean input;
    private final boolean output;

    public TypecheckStreamProperties(String qualifiedName, Schema schema, boolean input, boolean output) {
        this.qualifiedName = qualifiedName;
        this.schema = schema;
        this.input = input;
        this.output = output;
    }

    public String getQualifiedName() {
        return qualifiedName;
    }

    public Schema getSchema() {
        return schema;
    }

    public boolean isInput() {
        return input;
    }

    public boolean isOutput() {
        return output;
    }

    @Override
    public String toString() {
        // A stream marked both prints as name (input) (output); one with neither prints the name
        // alone.
        return qualifiedName + (input ? " (input)" : "") + (output ? " (output)" : "");
    }
}
