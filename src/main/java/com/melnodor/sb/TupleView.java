/*
 * Stores no values of its own: every typed get and set Impl forwards to the tuple returned by
 * target(). The field is first mapped by position into the target's schema. target() is called
 * anew on every access, so a subclass may change the target between calls, and the view then reads
 * and writes the new one. The mapping uses only the field index, so it relies on the view's schema
 * and the target's sharing field order. Writes through the view change the target itself, so they
 * show through the target and through any other view of it.
 */
package com.melnodor.sb;

import java.util.List;

import com.melnodor.sb.Schema.Field;

/**
 * A tuple that keeps no values of its own: field i of it is field i of another tuple.
 */
abstract class TupleView extends Tuple {
    private static final long serialVersionUID = 1L;

    /**
     * The view's own schema provides only the Field objects callers pass in; the values always
     * live in the target.
     */
    TupleView(Schema schema) {
        super(schema, false);
    }

    /** The tuple that holds the values. */
    abstract Tuple target();

    /**
     * Maps a field of the view to the field at the same index in the target's schema, so each
     * target Impl gets a Field from its own schema. Names and types are not compared, only
     * position.
     */
    private Field tf(Field f) {
        return target().getSchema().getField(f.getIndex());
    }

    @Override
    protected boolean isNullImpl(Field f) {
        // Whether a field is null is decided by the target.
        return target().isNullImpl(tf(f));
    }

    @Override
    protected void setNullImpl(Field f) {
        // Nulls the field in the target itself.
        target().setNullImpl(tf(f));
    }

    /**
     * This and every getter and setter below follow one pattern: map the field with tf, then call
     * the same Impl on target().
     */
    @Override
    protected boolean getBooleanImpl(Field f) throws TupleException {
        return target().getBooleanImpl(tf(f));
    }

    @Override
    protected byte getBooleanAsByteImpl(Field f) throws TupleException {
        return target().getBooleanAsByteImpl(tf(f));
    }

    @Override
    protected int getIntImpl(Field f) throws TupleException {
        return target().getIntImpl(tf(f));
    }

    @Override
    protected long getLongImpl(Field f) throws TupleException {
        return target().getLongImpl(tf(f));
    }

    @Override
    protected double getDoubleImpl(Field f) throws TupleException {
        return target().getDoubleImpl(tf(f));
    }

    @Override
    protected String getStringImpl(Field f) throws TupleException {
        return target().getStringImpl(tf(f));
    }

    @Override
    protected Timestamp getTimestampImpl(Field f) throws TupleException {
        return target().getTimestampImpl(tf(f));
    }

    @Override
    protected long getTimestampAsLongImpl(Field f) throws TupleException {
        return target().getTimestampAsLongImpl(tf(f));
    }

    @Override
    protected ByteArrayView getBlobBufferImpl(Field f) throws TupleException {
        return target().getBlobBufferImpl(tf(f));
    }

    @Override
    protected List<?> getListImpl(Field f) throws TupleException {
        return target().getListImpl(tf(f));
    }

    @Override
    protected Function getFunctionImpl(Field f) throws TupleException {
        return target().getFunctionImpl(tf(f));
    }

    @Override
    protected Tuple getCaptureImpl(Field f) throws TupleException {
        return target().getCaptureImpl(tf(f));
    }

    @Override
    protected Tuple getTupleImpl(Field f, int putFlags) throws TupleException {
        // putFlags are passed through unchanged.
        return target().getTupleImpl(tf(f), putFlags);
    }

    @Override
    protected void setBooleanImpl(Field f, boolean v) throws TupleException {
        target().setBooleanImpl(tf(f), v);
    }

    @Override
    protected void setIntImpl(Field f, int v) throws TupleException {
        target().setIntImpl(tf(f), v);
    }

    @Override
    protected void setLongImpl(Field f, long v) throws TupleException {
        target().setLongImpl(tf(f), v);
    }

    @Override
    protected void setDoubleImpl(Field f, double v) throws TupleException {
        target().setDoubleImpl(tf(f), v);
    }

    @Override
    protected void setStringImpl(Field f, CharSequence v) throws TupleException {
        target().setStringImpl(tf(f), v);
    }

    @Override
    protected void setTimestampImpl(Field f, Timestamp v) throws TupleException {
        target().setTimestampImpl(tf(f), v);
    }

    @Override
    protected void setTimestampImpl(Field f, long v) throws TupleException {
        target().setTimestampImpl(tf(f), v);
    }

    @Override
    protected void setBlobBufferImpl(Field f, ByteArrayView v) throws TupleException {
        target().setBlobBufferImpl(tf(f), v);
    }

    @Override
    protected void setListImpl(Field f, List<?> v) throws TupleException {
        target().setListImpl(tf(f), v);
    }

    @Override
    protected void setFunctionImpl(Field f, Function v) throws TupleException {
        target().setFunctionImpl(tf(f), v);
    }

    @Override
    protected void setTupleImpl(Field f, Tuple v) throws TupleException {
        target().setTupleImpl(tf(f), v);
    }

    @Override
    protected void setCaptureImpl(Field f, Tuple v, boolean makeCopy) throws TupleException {
        // makeCopy is passed on, so whether the capture is copied is up to the target.
        target().setCaptureImpl(tf(f), v, makeCopy);
    }

    @Override
    public int getTupleId() {
        // The view reports the target's id, so a view and its target share one tuple id.
        return target().getTupleId();
    }
}
