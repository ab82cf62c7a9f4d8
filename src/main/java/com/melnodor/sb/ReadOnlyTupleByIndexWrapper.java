/*
 * Presents a tuple under a schema with the same or fewer fields, with every access going through
 * target() to the base tuple fixed at construction. The wrapper reports itself read-only whatever
 * the base is.
 */
package com.melnodor.sb;

/**
 * A read-only view of a tuple under another schema whose fields line up with the first fields
 * of the tuple's schema (field i of the view is field i of the tuple), e.g. the visible fields of
 * a tuple that also carries hidden ones.
 */
public class ReadOnlyTupleByIndexWrapper extends TupleView {
    private static final long serialVersionUID = 1L;

    private final Tuple base;

    public ReadOnlyTupleByIndexWrapper(Schema visibleSchema, Tuple base) {
        super(visibleSchema);
        // Only field counts are compared, not names or types: a visible schema (x int) over a base
        // (a string, b long) is accepted, and field 0 of the view reads a.
        if (visibleSchema.getFieldCount() > base.getSchema().getFieldCount())
            throw new IllegalArgumentException("Schema " + visibleSchema.toHumanString()
                + " has more fields than the tuple's " + base.getSchema().toHumanString());
        this.base = base;
    }

    @Override
    Tuple target() {
        return base;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}
