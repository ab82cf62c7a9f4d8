/*
 * Holds a decoded read-only tuple in current and forwards every read to it by field index, while
 * reset replaces that decoded tuple in place. Typed getters go through value(), which turns a null
 * into NullValueException. Any attempt to set a field null, or to create a nested tuple, throws
 * UnsupportedOperationException.
 */
package com.melnodor.sb;

import java.nio.ByteOrder;

import com.melnodor.sb.util.ByteArrayUtils;

/**
 * A read-only tuple decoded from a binary form (see {@link Schema}) in a buffer; it can be
 * pointed at new bytes with {@link #reset}, so one instance can show tuple after tuple.
 */
public class ReadOnlyTupleRep extends Tuple {
    private static final long serialVersionUID = 1L;

    /**
     * The tuple decoded by the constructor or by the last reset; it is replaced on each reset and
     * only read here.
     */
    private Tuple current;

    public ReadOnlyTupleRep(Schema schema, byte[] buffer, int offset, ByteOrder order) throws TupleException {
        super(schema, false);
        current = schema.createReadOnlyTuple(buffer, offset, order);
    }

    /** Decodes the tuple at offset of buffer, which must be of the given schema. */
    public void reset(Schema schema, byte[] buffer, int offset, ByteArrayUtils bau) throws TupleException {
        // The check compares fields, not schema objects or names, so a schema with the same fields
        // under another name is accepted. Decoding then always uses this tuple's own schema and
        // bau's byte order, never the schema argument.
        if (!schema.sameFieldsAs(getSchema()))
            throw new TupleException("Schema " + schema.toHumanString() + " is not this tuple's schema "
                + getSchema().toHumanString());
        current = getSchema().createReadOnlyTuple(buffer, offset, bau.getOrder());
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public Tuple createWritableTuple() {
        return current.createWritableTuple();
    }

    @Override
    protected boolean isNullImpl(Schema.Field f) {
        try {
            // A failed lookup counts as null rather than propagating, since isNullImpl declares no
            // checked exception.
            return current.isNull(f.getIndex());
        } catch (TupleException e) {
            return true;
        }
    }

    @Override
    protected void setNullImpl(Schema.Field f) {
        throw new UnsupportedOperationException("attempting to modify a read-only tuple");
    }

    /**
     * Shared by the typed getters. An absent value raises NullValueException naming the field,
     * instead of a NullPointerException when a getter unboxes it, for example getIntImpl on a null
     * int field.
     */
    private Object value(Schema.Field f) throws TupleException {
        Object v = current.getField(f.getIndex());
        if (v == null)
            throw new NullValueException("Encountered a null value in field \"" + f.getName() + "\"");
        return v;
    }

    @Override
    protected boolean getBooleanImpl(Schema.Field f) throws TupleException {
        return (Boolean) value(f);
    }

    @Override
    protected int getIntImpl(Schema.Field f) throws TupleException {
        return (Integer) value(f);
    }

    @Override
    protected long getLongImpl(Schema.Field f) throws TupleException {
        return (Long) value(f);
    }

    @Override
    protected double getDoubleImpl(Schema.Field f) throws TupleException {
        return (Double) value(f);
    }

    @Override
    protected String getStringImpl(Schema.Field f) throws TupleException {
        return (String) value(f);
    }

    @Override
    protected Timestamp getTimestampImpl(Schema.Field f) throws TupleException {
        return (Timestamp) value(f);
    }

    @Override
    protected ByteArrayView getBlobBufferImpl(Schema.Field f) throws TupleException {
        return (ByteArrayView) value(f);
    }

    @Override
    protected java.util.List<?> getListImpl(Schema.Field f) throws TupleException {
        return (java.util.List<?>) value(f);
    }

    @Override
    protected Function getFunctionImpl(Schema.Field f) throws TupleException {
        return (Function) value(f);
    }

    @Override
    protected Tuple getCaptureImpl(Schema.Field f) throws TupleException {
        return (Tuple) value(f);
    }

    @Override
    protected Tuple getTupleImpl(Schema.Field f, int putFlags) throws TupleException {
        // CREATE_IF_NULL would need a write, so it is refused. Otherwise a null nested tuple is
        // returned as null, unless THROW_ON_NULL asks for the exception.
        if ((putFlags & CREATE_IF_NULL) != 0)
            throw new UnsupportedOperationException("attempting to modify a read-only tuple");
        Object v = current.getField(f.getIndex());
        if (v == null && (putFlags & THROW_ON_NULL) != 0)
            throw new NullValueException("Encountered a null value in field \"" + f.getName() + "\"");
        return (Tuple) v;
    }
}
