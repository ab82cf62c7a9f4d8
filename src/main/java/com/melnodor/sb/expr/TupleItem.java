/*
 * Pairs a tuple schema with the handle that expressions use to reach its fields; TupleItemFactory
 * builds plain ones.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;

/**
 * Something that supplies tuples of a schema to expressions (a stream, an input port, a table):
 * its fields are read through its {@link TupleHandle}.
 */
public interface TupleItem {

    Schema getSchema();

    TupleHandle getTupleHandle();
}
