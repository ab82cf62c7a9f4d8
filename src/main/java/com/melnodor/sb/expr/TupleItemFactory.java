/*
 * Creates anonymous TupleItems that only return the handle and schema captured at creation; it has
 * no state of its own and cannot be instantiated.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;

/**
 * Makes plain {@link TupleItem}s: a schema with a handle.
 */
public final class TupleItemFactory {

    private TupleItemFactory() {
    }

    public static TupleItem create(final TupleHandle handle, final Schema schema) {
        // The item returns the same schema and handle objects on every call, and prints as handle,
        // colon, then schema.
        return new TupleItem() {
            @Override
            public Schema getSchema() {
                return schema;
            }

            @Override
            public TupleHandle getTupleHandle() {
                return handle;
            }

            @Override
            public String toString() {
                return handle + ": " + schema;
            }
        };
    }

    /** An item with a new handle named tupleHandleName. */
    public static TupleItem create(Schema schema, String tupleHandleName) {
        // Each call mints a fresh handle, so two items made with the same name never share a
        // handle.
        return create(new TupleHandle(tupleHandleName), schema);
    }
}
