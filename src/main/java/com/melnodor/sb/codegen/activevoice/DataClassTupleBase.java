/*
 * Supplies the default behaviour for tuples whose values live in a generated data class. Every
 * typed getter and setter here rejects its field with a TupleException naming the field and its
 * data type, and every mutator first refuses to run on a read-only instance. Subclasses therefore
 * override only the accessors for fields they actually hold. Copying, serialization and reset go
 * through hooks that subclasses supply: copy, getDataClass, setDataClass and resetSubFields.
 */
package com.melnodor.sb.codegen.activevoice;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompiledTuple;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Function;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.BitOps;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Msg;

import java.util.List;

public abstract class DataClassTupleBase extends CompiledTuple {
    private static final long serialVersionUID = -7652464600524493995L;

    /**
     * Not transient, so unlike the environment and capture manager it is kept by Java
     * serialization; it changes only through setTupleId, which read-only tuples reject.
     */
    private int tupleId;

    /**
     * Transient, so it is left out of Java serialization of the tuple; getEnv asserts that it is
     * present.
     */
    private final transient RuntimeEnv runtimeEnv; 
    
    //  Immutable tuple flag
    private final boolean readOnlyToTupleAPI;

    private final transient CaptureManager captureManager;

    public DataClassTupleBase(RuntimeEnv runtimeEnv, Schema schema, CaptureManager captureManager) {
        this(runtimeEnv, schema, false, captureManager);
    }

    /**
     * readOnly fixes, for the life of the object, whether throwOnReadOnly rejects writes; the
     * three-argument constructor passes false.
     */
    public DataClassTupleBase(RuntimeEnv runtimeEnv, Schema schema, boolean readOnly, CaptureManager captureManager) {
        super(schema);
        this.readOnlyToTupleAPI = readOnly;
        this.runtimeEnv = runtimeEnv;
        this.captureManager = captureManager;
    }

    public CaptureManager getCaptureManager() {
        return captureManager;
    }

    public final Tuple getTupleAtField(int index, Tuple tuple) throws TupleException {
        // Works on the tuple passed in, not on this one; the assert checks that the field is
        // tuple-typed, and a null field returns null without reaching getTuple.
        assert tuple.getSchema().getField(index).getDataType() == DataType.TUPLE : index;

        if (tuple.isNull(index)) {
            return null;
        }

        return tuple.getTuple(index);
    }

    public abstract DataClassBase getDataClass();
    public abstract void setDataClass(DataClassBase dc);

    protected abstract DataClassTupleBase copy(boolean readOnly) throws CloneNotSupportedException;
    protected abstract void assign(Tuple sourceTuple) throws EvalException, TupleException;

    @Override
    public void clear() {
        // The read-only check comes first, so a read-only tuple throws
        // UnsupportedOperationException before any field is touched; otherwise each schema field
        // is set to null in schema order.
        throwOnReadOnly();

        Field[] fields = getSchema().getFields();
        for (int i = 0; i < fields.length; ++i) {
            setNull(fields[i]);
        }
    }

    /**
     * Does nothing by default; reset calls it after dropping the data class so that subclasses can
     * clear nested state of their own.
     */
    public void resetSubFields() throws TupleException {
    }

    public final void reset() throws TupleException {
        throwOnReadOnly();

        // The data class reference is cleared before resetSubFields runs, so the hook sees this
        // tuple already detached from its data.
        this.setDataClass(null);
        this.resetSubFields();
    }

    @Override
    public boolean isReadOnly() {
        return readOnlyToTupleAPI;
    }

    @Override
    public void verify() throws TupleException {
    }

    @Override
    public Tuple createWritableTuple() {
        // copy throws the checked CloneNotSupportedException, which the Tuple API method does not
        // declare, so it is wrapped in a RuntimeException; createReadOnlyTuple does the same with
        // copy(true).
        try {
            return copy(false);
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Unable to copy Tuple", e);
        }
    }

    @Override
    public Tuple createReadOnlyTuple() {
        try {
            return copy(true);
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Unable to copy Tuple", e);
        }
    }

    @Override
    public int getTupleId() {
        return tupleId;
    }

    @Override
    public void setTupleId(int tupleId) throws TupleException {
        // The id is part of the tuple's mutable state, so read-only tuples reject changes to it
        // like any other write.
        throwOnReadOnly();
        this.tupleId = tupleId;
    }

    @Override
    protected void setTupleImpl(Field fld, Tuple val) throws TupleException {
        throwOnReadOnly();

        throwNoSuchField(fld);
    }

    protected void setCaptureImpl(Field fld, Tuple val) throws TupleException {
        throwOnReadOnly();

        throwNoSuchField(fld);
    }

    @Override
    protected void setFunctionImpl(Field fld, Function val) throws TupleException {
        throwOnReadOnly();

        throwNoSuchField(fld);
    }

    /**
     * Declared to return TupleException but it always throws, so callers still need a statement
     * after it; the false, 0 and null returns in the getters below only satisfy the compiler and
     * are never reached.
     */
    public static TupleException throwNoSuchField(Field fld) throws TupleException {
        throw new TupleException(Msg.format("{0}: No such field of type {1}", fld.getName(), fld.getDataType()));
    }

    @Override
    protected void setCaptureImpl(Field fld, Tuple val, boolean makeCopy) throws TupleException {
        // The makeCopy flag is ignored, so both setCaptureImpl variants behave the same: reject
        // read-only tuples, then report the field as missing.
        setCaptureImpl(fld,val);
    }

    public void throwNullValueException(int index) throws NullValueException {
        // Builds the message from the schema field at index, so index must be valid for this
        // tuple's schema.
        throw new NullValueException("Encountered a null value in field \"" + getSchema().getField(index).getName() + "\"");
    }

    public void throwOnReadOnly() {
        if (readOnlyToTupleAPI) {
            throw new UnsupportedOperationException("attempting to modify a read-only tuple");
        }
    }

    /**
     * Both flag helpers test putFlags with BitOps.isSet, using 2 for create-if-null and 1 for
     * throw-on-null.
     */
    public boolean createIfNullSet(int putFlags) {
        return BitOps.isSet(putFlags, 2);
    }

    public boolean throwOnNullSet(int putFlags) {
        return BitOps.isSet(putFlags, 1);
    }

    @Override
    public void serialize(ByteOrderedDataOutput output, int tid) {
        try {
            // Serialization is left entirely to the data class, which must be set at this point;
            // its checked EvalException is rethrown inside a RuntimeException because this
            // override declares none.
            this.getDataClass().serializeToBytes(output, tid);
        } catch (EvalException e) {
            throw new RuntimeException(e);
        }
    }

    // Boolean values

    @Override
    protected boolean getBooleanImpl(Field fld) throws TupleException, NullValueException {
        throwNoSuchField(fld);
        return false;
    }

    @Override
    protected byte getBooleanAsByteImpl(Field fld) throws TupleException, NullValueException {
        throwNoSuchField(fld);
        return 0;
    }

    // Double values

    @Override
    protected double getDoubleImpl(Field fld) throws TupleException, NullValueException {
        throwNoSuchField(fld);
        return 0;
    }

    // Integer values

    @Override
    protected int getIntImpl(Field fld) throws TupleException, NullValueException {
        throwNoSuchField(fld);
        return 0;
    }

    // Long values

    @Override
    protected long getLongImpl(Field fld) throws TupleException, NullValueException {
        throwNoSuchField(fld);
        return 0;
    }

    // List values

    @Override
    protected List<?> getListImpl(Field fld) throws TupleException, NullValueException {
        throwNoSuchField(fld);
        return null;
    }

    // String values

    @Override
    protected String getStringImpl(Field fld) throws TupleException, NullValueException {
        throwNoSuchField(fld);
        return null;
    }

    // Timestamp values
    @Override
    protected Timestamp getTimestampImpl(Field fld) throws TupleException, NullValueException {
        throwNoSuchField(fld);
        return null;
    }

    @Override
    protected long getTimestampAsLongImpl(Field fld) throws TupleException, NullValueException {
        throwNoSuchField(fld);
        return 0;
    }

    @Override
    protected ByteArrayView getBlobBufferImpl(Field fld) throws TupleException, NullValueException {
        throwNoSuchField(fld);
        return null;
    }

    // Tuple values

    @Override
    protected Tuple getTupleImpl(Field fld, int putFlags) throws TupleException {
        throwNoSuchField(fld);
        return null;
    }

    @Override
    protected Tuple getCaptureImpl(Field fld) throws TupleException {
        throwNoSuchField(fld);
        return null;
    }

    @Override
    protected Function getFunctionImpl(Field fld) throws TupleException {
        throwNoSuchField(fld);
        return null;
    }

    @Override
    protected boolean isNullImpl(Field fld) {
        // With no fields of its own, every field reads as null by default; subclasses override
        // this for the fields they hold.
        return true;
    }

    // Setters

    @Override
    protected void setBooleanImpl(Field fld, boolean val) throws TupleException, NullValueException {
        throwOnReadOnly();
        throwNoSuchField(fld);
    }

    @Override
    protected void setDoubleImpl(Field fld, double val) throws TupleException, NullValueException {
        throwOnReadOnly();
        throwNoSuchField(fld);
    }

    @Override
    protected void setIntImpl(Field fld, int val) throws TupleException, NullValueException {
        throwOnReadOnly();
        throwNoSuchField(fld);
    }

    @Override
    protected void setBlobBufferImpl(Field fld, ByteArrayView val) throws TupleException {
        throwOnReadOnly();
        throwNoSuchField(fld);
    }

    @Override
    protected void setLongImpl(Field fld, long val) throws TupleException, NullValueException {
        throwOnReadOnly();
        throwNoSuchField(fld);
    }

    @Override
    protected void setListImpl(Field fld, List<?> val) throws TupleException, NullValueException {
        throwOnReadOnly();
        throwNoSuchField(fld);
    }

    @Override
    protected void setStringImpl(Field fld, CharSequence val) throws TupleException {
        throwOnReadOnly();
        throwNoSuchField(fld);
    }

    @Override
    protected void setTimestampImpl(Field fld, Timestamp val) throws TupleException {
        throwOnReadOnly();
        throwNoSuchField(fld);
    }

    @Override
    protected void setTimestampImpl(Field fld, long val) throws TupleException, NullValueException {
        throwOnReadOnly();
        throwNoSuchField(fld);
    }

    @Override
    protected void setNullImpl(Field fld) {
        // Unlike the other setters, this only checks the read-only flag and accepts any field
        // without throwing, doing nothing further.
        throwOnReadOnly();
    }

    public RuntimeEnv getEnv() {
        // The environment is transient, so an instance that lacks it trips this assertion when
        // assertions are enabled.
        assert runtimeEnv != null : this;
        return runtimeEnv;
    }
}
