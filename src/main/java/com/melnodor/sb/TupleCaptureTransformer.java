/*
 * Declares conversion in both directions between tuples of an internal capture-field schema and
 * the server's expanded schema, each schema reported by its getter.
 */
package com.melnodor.sb;

/**
 * Turns tuples of a module's internal schema, with capture fields, into tuples of the schema the
 * server shows outside (captures expanded), and back.
 */
public interface TupleCaptureTransformer {
    /** The tuple in the server's representation. */
    Tuple expand(Tuple in) throws TupleException;

    /** The tuple in the internal, capture representation. */
    Tuple collapse(Tuple in) throws TupleException;

    Schema getCollapsedSchema();

    Schema getExpandedSchema();
}
