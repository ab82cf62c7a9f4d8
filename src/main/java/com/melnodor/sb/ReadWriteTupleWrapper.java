/*
 * Forwards reads, writes, the tuple id and read-only status to whichever base tuple is currently
 * set. The schema is fixed by the base given to the constructor. setBaseTuple accepts only later
 * bases whose fields match that schema.
 */
package com.melnodor.sb;

/**
 * A tuple handed to an operator in place of another one (its base), so that the base can be
 * swapped for the next tuple without a new object. Reads and writes go to the base.
 */
public class ReadWriteTupleWrapper extends TupleView {
    private static final long serialVersionUID = 1L;

    private Tuple base;

    public ReadWriteTupleWrapper(Tuple base) {
        super(base.getSchema());
        this.base = base;
    }

    public Tuple getBaseTuple() {
        return base;
    }

    /** Points the wrapper at another tuple of the same schema. */
    public void setBaseTuple(Tuple base) {
        // The identity test skips the field-by-field comparison when both use the same schema
        // object. A base with the same fields under another schema name still passes.
        if (base.getSchema() != getSchema() && !base.getSchema().sameFieldsAs(getSchema()))
            throw new IllegalArgumentException("Schema " + base.getSchema().toHumanString()
                + " is not the wrapper's schema " + getSchema().toHumanString());
        this.base = base;
    }

    @Override
    Tuple target() {
        return base;
    }

    @Override
    public boolean isReadOnly() {
        return base.isReadOnly();
    }

    @Override
    public void setTupleId(int tupleId) throws TupleException {
        base.setTupleId(tupleId);
    }
}
