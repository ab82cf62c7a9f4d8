/*
 * Holds one row of values for a Schema and lets callers read and write each value by Field object,
 * index or name. Every public accessor first resolves its argument to a Field of this tuple's own
 * schema, checks the base type and, for setters, writability, and then calls a protected *Impl
 * method. The Impl methods here read and write the values array, so a subclass built without
 * storage must override all of them. A dotted name that is not itself a field name is walked
 * through nested tuple fields by holder, and the call is repeated on the innermost tuple.
 * TupleBinary produces and parses the binary form, and serializedSize caches the byte count read
 * until the next write.
 */
package com.melnodor.sb;

import java.io.Serializable;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.util.ByteOrderedDataOutput;

/**
 * A row of values of a {@link Schema}: one value, or null, per field. Fields are named by
 * {@link Field}, index or name (a name may be a dotted path into nested tuples).
 * <p>
 * Each typed getter and setter goes through a protected *Impl method taking the Field; this base
 * class keeps the values in an array, and generated tuple classes ({@link CompiledTuple})
 * override the Impl methods to read and write their own storage. Getters of primitive types
 * throw {@link NullValueException} on a null field; getters of object types return null.
 * {@link #setField(int, Object)} and {@link #getField(int)} take and give boxed values and convert
 * between types where it loses nothing (and from strings by parsing).
 */
public class Tuple implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /** Flag of {@link #getTupleImpl(Field, int)}: throw NullValueException on a null field. */
    public static final int THROW_ON_NULL = 1;
    /** Flag of {@link #getTupleImpl(Field, int)}: put an empty tuple in a null field and return it. */
    public static final int CREATE_IF_NULL = 2;

    /** The tuple of the empty schema. */
    public static final Tuple EMPTY_TUPLE = makeEmptyTuple();

    /**
     * Never changes after construction. field(Field) compares a Field's owning schema with this
     * object by identity, so a Field from an equal but distinct Schema object goes through a name
     * lookup instead.
     */
    private final Schema schema;
    /**
     * One slot per field, indexed by Field.getIndex(). A null slot is a null field, and primitives
     * are stored boxed. It is null in subclasses created with storage false, which is why verify
     * returns early.
     */
    private Object[] values;
    /**
     * Set by makeReadOnly, createReadOnlyTuple and makeEmptyTuple, and no method here sets it back
     * to false. To edit a read-only tuple, take a copy with createWritableTuple.
     */
    private boolean readOnly;
    /**
     * Copied by copyInto but ignored by equals, hashCode and the binary form written by serialize.
     */
    private int tupleId;
    /**
     * Set only by readFrom. Because it is transient, it is null after Java deserialization, and
     * getByteOrder then falls back to the native order.
     */
    private transient ByteOrder byteOrder;
    /**
     * Byte count of the last readFrom, or -1 when unknown. checkWritable resets it on every write,
     * because a write changes the binary form and the cached length would no longer match.
     */
    private transient int serializedSize = -1;

    /** A writable tuple of the schema with every field null. */
    public Tuple(Schema schema) {
        // Allocates the values array, so the base-class Impl methods work on this instance.
        this(schema, true);
    }

    /** For subclasses that keep their own storage: no value array when storage is false. */
    protected Tuple(Schema schema, boolean storage) {
        // Refuses null here because every later lookup, copy and comparison goes through schema.
        if (schema == null)
            throw new IllegalArgumentException("A tuple needs a schema");
        this.schema = schema;
        // The array length equals the field count, so any index from this schema fits. For
        // example, a schema of 3 fields gives slots 0 to 2, all null, which means every field
        // starts null.
        this.values = storage ? new Object[schema.getFieldCount()] : null;
    }

    private static Tuple makeEmptyTuple() {
        Tuple t = new Tuple(Schema.EMPTY_SCHEMA);
        // Set directly because the setters would refuse nothing yet. From here on, checkWritable
        // makes the shared instance unchangeable for every caller.
        t.readOnly = true;
        return t;
    }

    public Schema getSchema() {
        return schema;
    }

    // ------------------------------------------------------------------ state

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Package-private and one-way. After it, every setter, clear, setTupleId, getAllocatedTuple
     * and readFrom throws UnsupportedOperationException from checkWritable.
     */
    void makeReadOnly() {
        readOnly = true;
    }

    /**
     * Called first by every mutator. Besides refusing changes to a read-only tuple, it drops the
     * cached serializedSize so that getSerializedSize recomputes the length after the change.
     */
    private void checkWritable() {
        if (isReadOnly())
            throw new UnsupportedOperationException("attempting to modify a read-only tuple");
        serializedSize = -1;
    }

    public int getTupleId() {
        return tupleId;
    }

    public void setTupleId(int tupleId) throws TupleException {
        checkWritable();
        this.tupleId = tupleId;
    }

    /** Checks that every value suits its field's type. */
    public void verify() throws TupleException {
        // A subclass without a values array holds nothing this loop could read, so verify passes
        // for it without checking.
        if (values == null)
            return;
        // checkValue also receives null for null fields, so whether a null field passes is decided
        // by each field's data type, not here.
        for (Field f : schema.fields())
            f.getCompleteDataType().checkValue(values[f.getIndex()]);
    }

    /** Sets every field to null. */
    public void clear() {
        checkWritable();
        // Goes through setNullImpl so that generated subclasses clear their own storage. tupleId
        // is left unchanged.
        for (Field f : schema.fields())
            setNullImpl(f);
    }

    /** A writable copy (nested tuples and lists copied too). */
    public Tuple createWritableTuple() {
        // Always a base Tuple with a values array, even when this is a generated subclass, because
        // copyInto writes that array directly.
        Tuple t = new Tuple(schema);
        copyInto(t);
        return t;
    }

    /** A read-only copy. */
    public Tuple createReadOnlyTuple() {
        Tuple t = createWritableTuple();
        // Only the outer copy is read-only. The nested tuples inside it are the writable copies
        // made by deepCopy.
        t.readOnly = true;
        return t;
    }

    @Override
    public Tuple clone() {
        // Returns a deep writable copy instead of calling super.clone. The copy is never read-only
        // and shares no nested tuple or list with this one, while strings, timestamps, blobs and
        // functions are shared by reference.
        return createWritableTuple();
    }

    private void copyInto(Tuple t) {
        // Reads through getField, so a generated subclass's storage is read through its Impl
        // methods. Writes go straight into t.values, so t must be a base Tuple of the same schema.
        t.tupleId = getTupleId();
        for (Field f : schema.fields())
            t.values[f.getIndex()] = deepCopy(getField(f));
    }

    /**
     * Recurses into tuples and lists: for example, a list [t1, t2] becomes a new ArrayList holding
     * two new writable tuples. Every other value is returned as it is.
     */
    private static Object deepCopy(Object v) {
        if (v instanceof Tuple)
            return ((Tuple) v).createWritableTuple();
        if (v instanceof List) {
            List<Object> l = new ArrayList<Object>(((List<?>) v).size());
            for (Object o : (List<?>) v)
                l.add(deepCopy(o));
            return l;
        }
        return v;
    }

    // ------------------------------------------------------------------ field lookup

    private Field field(int index) throws TupleException {
        return schema.getField(index);
    }

    private Field field(String name) throws TupleException {
        return schema.getField(name);
    }

    /**
     * The field of this tuple's schema for f, which may come from another schema with a field of
     * the same name; a dotted name resolves through nested tuples.
     */
    private Field field(Field f) throws TupleException {
        if (f == null)
            throw new TupleException("No field given");
        // Identity test first: a Field of this exact schema object is used without any lookup.
        if (f.getOwningSchema() == schema)
            return f;
        // Otherwise the lookup is by name only, so the field found may have a different type. The
        // typed getters and setters check the type after this, and findField's null becomes a
        // TupleException naming this schema.
        Field g = schema.findField(f.getName());
        if (g == null)
            throw new TupleException("Field \"" + f.getName() + "\" not found in schema " + schema.toHumanString());
        return g;
    }

    /** Whether the name is a path into a nested tuple (not the name of a field of its own). */
    private boolean isPath(String name) {
        // indexOf('.') > 0 rather than >= 0, so a name starting with a dot is never a path. A
        // field whose own name contains a dot wins over the path reading: a field literally named
        // "a.b" is read directly, while "a.c" with no such field is walked as a, then c.
        return name != null && name.indexOf('.') > 0 && schema.getFieldIndex(name) < 0;
    }

    /** The tuple that holds the last field of a dotted path (null when a tuple on the way is null). */
    private Tuple holder(String path, boolean create) throws TupleException {
        // Walks every name but the last, and each of them must be a tuple field of the tuple
        // reached so far. For "a.b.c" it returns the tuple in a.b, and the caller then reads field
        // c of it; an unknown name throws from t.field.
        String[] names = path.split("\\.");
        Tuple t = this;
        for (int i = 0; i < names.length - 1; i++) {
            Field f = t.field(names[i]);
            // Compares the base type only, so a tuple field of any nested schema qualifies as a
            // step on the path.
            if (f.getDataType() != DataType.TUPLE)
                throw new TupleException("Field \"" + names[i] + "\" of path \"" + path + "\" is not a tuple");
            if (t.isNull(f)) {
                // Without create, a null tuple on the way ends the walk with null, and each caller
                // decides whether that means null, a throw or nothing to do.
                if (!create)
                    return null;
                // Recurses on the rest of the path. For example, "a.b.c" with a null a becomes
                // holder("b.c", true) on the newly allocated a, so each null level is filled in
                // turn; getAllocatedTuple throws on a read-only tuple.
                return t.getAllocatedTuple(f).holder(join(names, i + 1), true);
            }
            t = t.getTuple(f);
        }
        return t;
    }

    /**
     * Rebuilds the path from index from onward. For example, ["a","b","c"] from 1 gives "b.c".
     */
    private static String join(String[] names, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < names.length; i++) {
            if (i > from)
                sb.append('.');
            sb.append(names[i]);
        }
        return sb.toString();
    }

    private static String last(String path) {
        // The text after the final dot, so "a.b.c" gives "c". The leading part has already been
        // resolved by holder.
        return path.substring(path.lastIndexOf('.') + 1);
    }

    private void checkType(Field f, DataType t) throws TupleException {
        // Compares base types only, so the list element types or nested schemas of two fields are
        // not compared here.
        if (f.getDataType() != t)
            throw new TupleException("Field \"" + f.getName() + "\" is of type " + f.getCompleteDataType().toHumanString()
                + ", not " + t);
    }

    // ------------------------------------------------------------------ null

    public boolean isNull(Field f) throws TupleException {
        return isNullImpl(field(f));
    }

    public boolean isNull(int index) throws TupleException {
        return isNullImpl(field(index));
    }

    public boolean isNull(String name) throws TupleException {
        if (isPath(name)) {
            Tuple h = holder(name, false);
            // A null tuple on the way counts as a null field, so isNull("a.b") is true when a is
            // null instead of throwing.
            return h == null || h.isNull(last(name));
        }
        return isNullImpl(field(name));
    }

    /** Sets the field null; a field not in this tuple's schema is a programming error. */
    public void setNull(Field f) {
        checkWritable();
        // Unlike the index and name forms, this form declares no checked exception, so a failed
        // field lookup becomes an IllegalArgumentException.
        try {
            setNullImpl(field(f));
        } catch (TupleException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public void setNull(int index) throws TupleException {
        checkWritable();
        setNullImpl(field(index));
    }

    public void setNull(String name) throws TupleException {
        checkWritable();
        if (isPath(name)) {
            // With a null tuple on the path, the call does nothing, because the leaf is already
            // null. No nested tuple is allocated just to null one of its fields.
            Tuple h = holder(name, false);
            if (h != null)
                h.setNull(last(name));
            return;
        }
        setNullImpl(field(name));
    }

    // ------------------------------------------------------------------ generic values

    /**
     * The value of the field as an object: Boolean, Integer, Long, Double, String, Timestamp,
     * ByteArrayView, Tuple, List, Function; null when the field is null. A field that is not in
     * this tuple's schema is a programming error here (IllegalArgumentException).
     */
    public Object getField(Field f) {
        try {
            // Same wrapping as setNull(Field): this form declares no checked exception, so a
            // lookup failure surfaces as IllegalArgumentException.
            return value(field(f));
        } catch (TupleException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private Object value(Field f) throws TupleException {
        // The null test comes first because the primitive Impl getters cannot return null. The
        // switch then boxes each Impl result, so a generated subclass's primitive storage comes
        // back as Integer, Long and so on.
        if (isNullImpl(f))
            return null;
        switch (f.getDataType()) {
        case BOOL: return getBooleanImpl(f);
        case INT: return getIntImpl(f);
        case LONG: return getLongImpl(f);
        case DOUBLE: return getDoubleImpl(f);
        case STRING: return getStringImpl(f);
        case TIMESTAMP: return getTimestampImpl(f);
        case BLOB: return getBlobBufferImpl(f);
        // Flag 0 means neither create nor throw, which is enough because the null case was already
        // handled above.
        case TUPLE: return getTupleImpl(f, 0);
        case LIST: return getListImpl(f);
        case FUNCTION: return getFunctionImpl(f);
        // A capture value comes back as the Tuple of captured fields.
        case CAPTURE: return getCaptureImpl(f);
        default: throw new TupleException("Unknown type of field " + f.getName());
        }
    }

    public Object getField(int index) throws TupleException {
        return value(field(index));
    }

    public Object getField(String name) throws TupleException {
        if (isPath(name)) {
            Tuple h = holder(name, false);
            // A null tuple on the way yields null, the same as a null field.
            return h == null ? null : h.getField(last(name));
        }
        return value(field(name));
    }

    /**
     * Sets the field from an object, converting it to the field's type: numbers widen (an int to
     * a long or double) or narrow when the value fits exactly; strings are parsed (numbers,
     * "true"/"false", timestamps, blobs as their UTF-8 bytes); a Date or java.sql.Timestamp
     * becomes a Timestamp; a byte[] a blob; a list's elements are converted to its element type;
     * a tuple is copied by field name into the field's schema. Null sets the field null.
     *
     * @throws TupleException when the value cannot be converted
     */
    public void setField(Field f, Object value) throws TupleException {
        // Refuses a read-only tuple before any lookup or conversion.
        checkWritable();
        // Resolved before the null test, so a missing field throws even when the value is null.
        f = field(f);
        if (value == null) {
            setNullImpl(f);
            return;
        }
        // The value is converted once, against the complete type including element type or nested
        // schema. The switch below only casts the converted value to the Java type of the field's
        // base type.
        Object v = TupleConverter.convert(f.getCompleteDataType(), value, f.getName());
        switch (f.getDataType()) {
        case BOOL: setBooleanImpl(f, (Boolean) v); break;
        case INT: setIntImpl(f, (Integer) v); break;
        case LONG: setLongImpl(f, (Long) v); break;
        case DOUBLE: setDoubleImpl(f, (Double) v); break;
        case STRING: setStringImpl(f, (String) v); break;
        case TIMESTAMP: setTimestampImpl(f, (Timestamp) v); break;
        case BLOB: setBlobBufferImpl(f, (ByteArrayView) v); break;
        case TUPLE: setTupleImpl(f, (Tuple) v); break;
        case LIST: setListImpl(f, (List<?>) v); break;
        case FUNCTION: setFunctionImpl(f, (Function) v); break;
        // Capture values are stored without a copy (makeCopy false), so the caller's tuple itself
        // is kept.
        case CAPTURE: setCaptureImpl(f, (Tuple) v, false); break;
        default: throw new TupleException("Unknown type of field " + f.getName());
        }
    }

    public void setField(int index, Object value) throws TupleException {
        setField(field(index), value);
    }

    public void setField(String name, Object value) throws TupleException {
        if (isPath(name)) {
            // Checks this outer tuple first, so a read-only tuple refuses the write before holder
            // allocates anything.
            checkWritable();
            // holder creates missing nested tuples. For example, setField("a.b", 5) with a null a
            // leaves a holding a new tuple whose b is 5 and whose other fields are null.
            holder(name, true).setField(last(name), value);
            return;
        }
        setField(field(name), value);
    }

    // ------------------------------------------------------------------ typed getters

    private Field typed(Field f, DataType t) throws TupleException {
        // Resolves the field to this schema and then checks its base type. It serves every typed
        // getter and setter.
        f = field(f);
        checkType(f, t);
        return f;
    }

    /**
     * Used by the primitive getters, which have no value to return for null. The object getters
     * use typed instead and return null.
     */
    private Field nonNull(Field f, DataType t) throws TupleException {
        f = typed(f, t);
        if (isNullImpl(f))
            throw new NullValueException("Encountered a null value in field \"" + f.getName() + "\"");
        return f;
    }

    public boolean getBoolean(Field f) throws TupleException {
        return getBooleanImpl(nonNull(f, DataType.BOOL));
    }

    public boolean getBoolean(int i) throws TupleException {
        return getBoolean(field(i));
    }

    public boolean getBoolean(String n) throws TupleException {
        // pathHolder throws NullValueException for a null tuple on the path, which matches the
        // rule that primitive getters throw on a null field.
        if (isPath(n))
            return pathHolder(n).getBoolean(last(n));
        return getBoolean(field(n));
    }

    public int getInt(Field f) throws TupleException {
        return getIntImpl(nonNull(f, DataType.INT));
    }

    public int getInt(int i) throws TupleException {
        return getInt(field(i));
    }

    public int getInt(String n) throws TupleException {
        if (isPath(n))
            return pathHolder(n).getInt(last(n));
        return getInt(field(n));
    }

    public long getLong(Field f) throws TupleException {
        return getLongImpl(nonNull(f, DataType.LONG));
    }

    public long getLong(int i) throws TupleException {
        return getLong(field(i));
    }

    public long getLong(String n) throws TupleException {
        if (isPath(n))
            return pathHolder(n).getLong(last(n));
        return getLong(field(n));
    }

    public double getDouble(Field f) throws TupleException {
        return getDoubleImpl(nonNull(f, DataType.DOUBLE));
    }

    public double getDouble(int i) throws TupleException {
        return getDouble(field(i));
    }

    public double getDouble(String n) throws TupleException {
        if (isPath(n))
            return pathHolder(n).getDouble(last(n));
        return getDouble(field(n));
    }

    public String getString(Field f) throws TupleException {
        f = typed(f, DataType.STRING);
        // Object getters return null for a null field instead of throwing.
        return isNullImpl(f) ? null : getStringImpl(f);
    }

    public String getString(int i) throws TupleException {
        return getString(field(i));
    }

    public String getString(String n) throws TupleException {
        if (isPath(n)) {
            Tuple h = holder(n, false);
            return h == null ? null : h.getString(last(n));
        }
        return getString(field(n));
    }

    public Timestamp getTimestamp(Field f) throws TupleException {
        f = typed(f, DataType.TIMESTAMP);
        return isNullImpl(f) ? null : getTimestampImpl(f);
    }

    public Timestamp getTimestamp(int i) throws TupleException {
        return getTimestamp(field(i));
    }

    public Timestamp getTimestamp(String n) throws TupleException {
        if (isPath(n)) {
            Tuple h = holder(n, false);
            return h == null ? null : h.getTimestamp(last(n));
        }
        return getTimestamp(field(n));
    }

    /** A timestamp field in long form ({@link Timestamp#getValue()}); null throws. */
    public long getTimestampAsLong(Field f) throws TupleException {
        // Throws on null, like the other primitive getters, because a long cannot stand for a
        // missing value.
        return getTimestampAsLongImpl(nonNull(f, DataType.TIMESTAMP));
    }

    public long getTimestampAsLong(int i) throws TupleException {
        return getTimestampAsLong(field(i));
    }

    public ByteArrayView getBlobBuffer(Field f) throws TupleException {
        f = typed(f, DataType.BLOB);
        return isNullImpl(f) ? null : getBlobBufferImpl(f);
    }

    public ByteArrayView getBlobBuffer(int i) throws TupleException {
        return getBlobBuffer(field(i));
    }

    public ByteArrayView getBlobBuffer(String n) throws TupleException {
        if (isPath(n)) {
            Tuple h = holder(n, false);
            return h == null ? null : h.getBlobBuffer(last(n));
        }
        return getBlobBuffer(field(n));
    }

    /** The nested tuple of a tuple field, or null. */
    public Tuple getTuple(Field f) throws TupleException {
        f = typed(f, DataType.TUPLE);
        // Flag 0, so a null field returns null and nothing is allocated.
        return isNullImpl(f) ? null : getTupleImpl(f, 0);
    }

    public Tuple getTuple(int i) throws TupleException {
        return getTuple(field(i));
    }

    public Tuple getTuple(String n) throws TupleException {
        if (isPath(n)) {
            Tuple h = holder(n, false);
            return h == null ? null : h.getTuple(last(n));
        }
        return getTuple(field(n));
    }

    /**
     * The nested tuple of a tuple field, put there first (with every field null) when the field is
     * null; for filling in a nested tuple field by field.
     */
    public Tuple getAllocatedTuple(Field f) throws TupleException {
        // Checks writability even when the field is already set, because the call may write a new
        // tuple. On a read-only tuple it therefore always throws.
        checkWritable();
        return getTupleImpl(typed(f, DataType.TUPLE), CREATE_IF_NULL);
    }

    public Tuple getAllocatedTuple(int i) throws TupleException {
        return getAllocatedTuple(field(i));
    }

    public Tuple getAllocatedTuple(String n) throws TupleException {
        // The path form allocates every missing tuple on the way as well as the last one.
        if (isPath(n))
            return holder(n, true).getAllocatedTuple(last(n));
        return getAllocatedTuple(field(n));
    }

    public List<?> getList(Field f) throws TupleException {
        f = typed(f, DataType.LIST);
        return isNullImpl(f) ? null : getListImpl(f);
    }

    public List<?> getList(int i) throws TupleException {
        return getList(field(i));
    }

    public List<?> getList(String n) throws TupleException {
        if (isPath(n)) {
            Tuple h = holder(n, false);
            return h == null ? null : h.getList(last(n));
        }
        return getList(field(n));
    }

    public Function getFunction(Field f) throws TupleException {
        f = typed(f, DataType.FUNCTION);
        return isNullImpl(f) ? null : getFunctionImpl(f);
    }

    public Function getFunction(int i) throws TupleException {
        return getFunction(field(i));
    }

    public Function getFunction(String n) throws TupleException {
        if (isPath(n)) {
            Tuple h = holder(n, false);
            return h == null ? null : h.getFunction(last(n));
        }
        return getFunction(field(n));
    }

    /** The value of a capture field: a tuple of the captured fields, or null. */
    public Tuple getCapture(Field f) throws TupleException {
        f = typed(f, DataType.CAPTURE);
        return isNullImpl(f) ? null : getCaptureImpl(f);
    }

    public Tuple getCapture(int i) throws TupleException {
        return getCapture(field(i));
    }

    /**
     * Shared by the primitive path getters. The null-path case throws here, where the object path
     * getters return null instead.
     */
    private Tuple pathHolder(String n) throws TupleException {
        Tuple h = holder(n, false);
        if (h == null)
            throw new NullValueException("Encountered a null tuple on the path \"" + n + "\"");
        return h;
    }

    // ------------------------------------------------------------------ typed setters

    private Field writable(Field f, DataType t) throws TupleException {
        // Writability is checked before the lookup, so a read-only tuple is reported even when the
        // field is missing or of the wrong type.
        checkWritable();
        return typed(f, t);
    }

    public void setBoolean(Field f, boolean v) throws TupleException {
        setBooleanImpl(writable(f, DataType.BOOL), v);
    }

    public void setBoolean(int i, boolean v) throws TupleException {
        setBoolean(field(i), v);
    }

    public void setBoolean(String n, boolean v) throws TupleException {
        // The path forms go through setField with a boxed value, so the value is converted to the
        // leaf's type rather than type-checked the way the Field form does.
        if (isPath(n)) { setField(n, v); return; }
        setBoolean(field(n), v);
    }

    public void setInt(Field f, int v) throws TupleException {
        setIntImpl(writable(f, DataType.INT), v);
    }

    public void setInt(int i, int v) throws TupleException {
        setInt(field(i), v);
    }

    public void setInt(String n, int v) throws TupleException {
        if (isPath(n)) { setField(n, v); return; }
        setInt(field(n), v);
    }

    public void setLong(Field f, long v) throws TupleException {
        setLongImpl(writable(f, DataType.LONG), v);
    }

    public void setLong(int i, long v) throws TupleException {
        setLong(field(i), v);
    }

    public void setLong(String n, long v) throws TupleException {
        if (isPath(n)) { setField(n, v); return; }
        setLong(field(n), v);
    }

    public void setDouble(Field f, double v) throws TupleException {
        setDoubleImpl(writable(f, DataType.DOUBLE), v);
    }

    public void setDouble(int i, double v) throws TupleException {
        setDouble(field(i), v);
    }

    public void setDouble(String n, double v) throws TupleException {
        if (isPath(n)) { setField(n, v); return; }
        setDouble(field(n), v);
    }

    public void setString(Field f, CharSequence v) throws TupleException {
        f = writable(f, DataType.STRING);
        // Null clears the field. A non-null CharSequence is stored through its toString, so later
        // changes to a StringBuilder passed in do not reach the tuple.
        if (v == null)
            setNullImpl(f);
        else
            setStringImpl(f, v);
    }

    public void setString(int i, CharSequence v) throws TupleException {
        setString(field(i), v);
    }

    public void setString(String n, CharSequence v) throws TupleException {
        // Converted to a String before setField, because the path form converts by value.
        if (isPath(n)) { setField(n, v == null ? null : v.toString()); return; }
        setString(field(n), v);
    }

    public void setTimestamp(Field f, Timestamp v) throws TupleException {
        f = writable(f, DataType.TIMESTAMP);
        if (v == null)
            setNullImpl(f);
        else
            setTimestampImpl(f, v);
    }

    public void setTimestamp(int i, Timestamp v) throws TupleException {
        setTimestamp(field(i), v);
    }

    public void setTimestamp(String n, Timestamp v) throws TupleException {
        if (isPath(n)) { setField(n, v); return; }
        setTimestamp(field(n), v);
    }

    /** Sets a timestamp field from its long form ({@link Timestamp#getValue()}). */
    public void setTimestamp(Field f, long v) throws TupleException {
        // Takes the long form directly. The base storage wraps it with Timestamp.setValue, and a
        // subclass may keep the long.
        setTimestampImpl(writable(f, DataType.TIMESTAMP), v);
    }

    public void setTimestamp(int i, long v) throws TupleException {
        setTimestamp(field(i), v);
    }

    public void setBlobBuffer(Field f, ByteArrayView v) throws TupleException {
        f = writable(f, DataType.BLOB);
        if (v == null)
            setNullImpl(f);
        else
            setBlobBufferImpl(f, v);
    }

    public void setBlobBuffer(int i, ByteArrayView v) throws TupleException {
        setBlobBuffer(field(i), v);
    }

    public void setBlobBuffer(String n, ByteArrayView v) throws TupleException {
        if (isPath(n)) { setField(n, v); return; }
        setBlobBuffer(field(n), v);
    }

    public void setBlobBuffer(Field f, byte[] v) throws TupleException {
        setBlobBuffer(f, ByteArrayView.makeView(v));
    }

    public void setBlobBuffer(int i, byte[] v) throws TupleException {
        setBlobBuffer(field(i), ByteArrayView.makeView(v));
    }

    public void setBlobBuffer(String n, byte[] v) throws TupleException {
        // Delegates to the String form, so the path handling of that form applies here too.
        setBlobBuffer(n, ByteArrayView.makeView(v));
    }

    /**
     * Sets a tuple field. A tuple of another schema is copied by field name into the field's
     * schema; a tuple of the field's schema is kept as it is.
     */
    public void setTuple(Field f, Tuple v) throws TupleException {
        f = writable(f, DataType.TUPLE);
        if (v == null)
            setNullImpl(f);
        else
            setTupleImpl(f, (Tuple) TupleConverter.convert(f.getCompleteDataType(), v, f.getName()));
    }

    public void setTuple(int i, Tuple v) throws TupleException {
        setTuple(field(i), v);
    }

    public void setTuple(String n, Tuple v) throws TupleException {
        if (isPath(n)) { setField(n, v); return; }
        setTuple(field(n), v);
    }

    /** Sets a list field; the elements are converted to the element type. */
    public void setList(Field f, List<?> v) throws TupleException {
        f = writable(f, DataType.LIST);
        if (v == null)
            setNullImpl(f);
        else
            setListImpl(f, (List<?>) TupleConverter.convert(f.getCompleteDataType(), v, f.getName()));
    }

    public void setList(int i, List<?> v) throws TupleException {
        setList(field(i), v);
    }

    public void setList(String n, List<?> v) throws TupleException {
        if (isPath(n)) { setField(n, v); return; }
        setList(field(n), v);
    }

    public void setFunction(Field f, Function v) throws TupleException {
        f = writable(f, DataType.FUNCTION);
        if (v == null)
            setNullImpl(f);
        else
            setFunctionImpl(f, v);
    }

    public void setFunction(int i, Function v) throws TupleException {
        setFunction(field(i), v);
    }

    public void setFunction(String n, Function v) throws TupleException {
        if (isPath(n)) { setField(n, v); return; }
        setFunction(field(n), v);
    }

    // ------------------------------------------------------------------ storage (overridden by generated tuples)

    private Object raw(Field f) {
        // Assumes values was allocated. A subclass built with storage false must override every
        // Impl method that would reach this.
        return values[f.getIndex()];
    }

    private void put(Field f, Object v) {
        // Stores the object as given, with no type check. The typed callers have already matched
        // the field's type.
        values[f.getIndex()] = v;
    }

    private Object present(Field f) throws NullValueException {
        // The primitive Impl getters unbox this result, so the check turns what would be a
        // NullPointerException into a NullValueException that names the field.
        Object v = raw(f);
        if (v == null)
            throw new NullValueException("Encountered a null value in field \"" + f.getName() + "\"");
        return v;
    }

    protected boolean isNullImpl(Field f) {
        return raw(f) == null;
    }

    protected void setNullImpl(Field f) {
        put(f, null);
    }

    protected boolean getBooleanImpl(Field f) throws TupleException, NullValueException {
        return (Boolean) present(f);
    }

    /** A bool field as a byte: 1 true, 0 false. */
    protected byte getBooleanAsByteImpl(Field f) throws TupleException, NullValueException {
        // Throws NullValueException like getBooleanImpl on a null field.
        return (byte) (getBooleanImpl(f) ? 1 : 0);
    }

    protected int getIntImpl(Field f) throws TupleException, NullValueException {
        return (Integer) present(f);
    }

    protected long getLongImpl(Field f) throws TupleException, NullValueException {
        return (Long) present(f);
    }

    protected double getDoubleImpl(Field f) throws TupleException, NullValueException {
        return (Double) present(f);
    }

    protected String getStringImpl(Field f) throws TupleException, NullValueException {
        return (String) present(f);
    }

    protected Timestamp getTimestampImpl(Field f) throws TupleException, NullValueException {
        return (Timestamp) present(f);
    }

    protected long getTimestampAsLongImpl(Field f) throws TupleException, NullValueException {
        // Reads the Timestamp object and then its long form. A null field throws from present.
        return getTimestampImpl(f).getValue();
    }

    protected ByteArrayView getBlobBufferImpl(Field f) throws TupleException, NullValueException {
        return (ByteArrayView) present(f);
    }

    protected List<?> getListImpl(Field f) throws TupleException, NullValueException {
        return (List<?>) present(f);
    }

    protected Function getFunctionImpl(Field f) throws TupleException {
        return (Function) present(f);
    }

    protected Tuple getCaptureImpl(Field f) throws TupleException {
        return (Tuple) present(f);
    }

    /** The nested tuple; putFlags holds {@link #THROW_ON_NULL} and {@link #CREATE_IF_NULL}. */
    protected Tuple getTupleImpl(Field f, int putFlags) throws TupleException {
        // The flags combine by bits. CREATE_IF_NULL (2) is tested before THROW_ON_NULL (1), so
        // with both set (3) a null field gets a new tuple and nothing is thrown; with 0 a null
        // field returns null.
        Tuple t = (Tuple) raw(f);
        if (t == null && (putFlags & CREATE_IF_NULL) != 0) {
            // f.getSchema() is the nested schema of the tuple field, which differs from the schema
            // that owns f, so the new tuple has the nested fields, all null.
            t = f.getSchema().createTuple();
            put(f, t);
        }
        if (t == null && (putFlags & THROW_ON_NULL) != 0)
            throw new NullValueException("Encountered a null value in field \"" + f.getName() + "\"");
        return t;
    }

    protected void setBooleanImpl(Field f, boolean v) throws TupleException, NullValueException {
        // Boxed on store, so every primitive lives in the array as its wrapper object.
        put(f, v);
    }

    protected void setIntImpl(Field f, int v) throws TupleException, NullValueException {
        put(f, v);
    }

    protected void setLongImpl(Field f, long v) throws TupleException, NullValueException {
        put(f, v);
    }

    protected void setDoubleImpl(Field f, double v) throws TupleException, NullValueException {
        put(f, v);
    }

    protected void setStringImpl(Field f, CharSequence v) throws TupleException {
        // A null CharSequence stores null, the same as setNullImpl.
        put(f, v == null ? null : v.toString());
    }

    protected void setTimestampImpl(Field f, Timestamp v) throws TupleException {
        put(f, v);
    }

    protected void setTimestampImpl(Field f, long v) throws TupleException, NullValueException {
        put(f, Timestamp.setValue(v));
    }

    protected void setBlobBufferImpl(Field f, ByteArrayView v) throws TupleException {
        put(f, v);
    }

    protected void setListImpl(Field f, List<?> v) throws TupleException, NullValueException {
        put(f, v);
    }

    protected void setFunctionImpl(Field f, Function v) throws TupleException {
        put(f, v);
    }

    protected void setTupleImpl(Field f, Tuple v) throws TupleException {
        put(f, v);
    }

    protected void setCaptureImpl(Field f, Tuple v, boolean makeCopy) throws TupleException {
        // The copy is made only when asked and only for a non-null tuple. setField passes false,
        // so it keeps the caller's tuple.
        put(f, makeCopy && v != null ? v.createWritableTuple() : v);
    }

    // ------------------------------------------------------------------ binary form

    /** Writes the binary form (see {@link Schema}) to out; returns the bytes written. */
    public void serialize(ByteOrderedDataOutput out) {
        // Passes this tuple's own id to the two-argument form.
        serialize(out, getTupleId());
    }

    /** Writes the binary form (see {@link Schema}) to out; tid is not part of it. */
    public void serialize(ByteOrderedDataOutput out, int tid) {
        // Builds the whole binary form in out's byte order first and then writes it in one call,
        // so nothing is written when serialization fails.
        byte[] b = toBytes(out.getByteOrder());
        out.write(b, 0, b.length);
    }

    /** The binary form (see {@link Schema}) in the given byte order. */
    public byte[] toBytes(ByteOrder order) {
        try {
            // TupleException is checked, so it is wrapped in an unchecked exception to keep
            // toBytes free of checked exceptions.
            return TupleBinary.write(this, order);
        } catch (TupleException e) {
            throw new StreamBaseRuntimeException("Unable to serialize tuple", e);
        }
    }

    /** The byte order this tuple was read in, or the platform's for a tuple made here. */
    public ByteOrder getByteOrder() {
        // Null until readFrom records an order, including after Java deserialization of this
        // transient field.
        return byteOrder == null ? ByteOrder.nativeOrder() : byteOrder;
    }

    /** The length of the binary form in bytes (as read, for a tuple read from bytes). */
    public int getSerializedSize() {
        // The cached length exists only after readFrom and before any write. Otherwise the whole
        // tuple is serialized in native order just to count its bytes.
        return serializedSize >= 0 ? serializedSize : getTupleLength();
    }

    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        // A transient int comes back as 0, which would read as a valid cached size of zero.
        // Resetting it to -1 makes getSerializedSize recompute the length.
        serializedSize = -1;
    }

    /** The fields by name, in field order; a read-only copy of the values. */
    public java.util.Map<String, Object> toMapView() {
        // A LinkedHashMap keeps the schema's field order. Only the map is unmodifiable; its values
        // are the objects getField returns.
        java.util.Map<String, Object> m = new java.util.LinkedHashMap<String, Object>();
        for (Field f : schema.fields())
            m.put(f.getName(), getField(f));
        return java.util.Collections.unmodifiableMap(m);
    }

    /** The length of the binary form in bytes. */
    public int getTupleLength() {
        // Costs a full serialization on every call.
        return toBytes(ByteOrder.nativeOrder()).length;
    }

    /** Overwrites every field from a binary form read at offset. */
    public void readFrom(byte[] buffer, int offset, ByteOrder order) throws TupleException {
        // Also resets serializedSize, which the count returned by the read then replaces.
        checkWritable();
        serializedSize = TupleBinary.read(this, buffer, offset, order);
        // Recorded after the read returns, so a read that throws leaves the previous order.
        byteOrder = order;
    }

    // ------------------------------------------------------------------ comparison and text

    /** Tuples are equal when their schemas have the same fields and their values are equal. */
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof Tuple))
            return false;
        Tuple t = (Tuple) o;
        // Compares field lists rather than schema identity, and ignores tupleId, read-only state
        // and the concrete class, so a generated tuple can equal a base Tuple holding the same
        // values.
        if (!schema.sameFieldsAs(t.getSchema()))
            return false;
        try {
            for (int i = 0; i < schema.getFieldCount(); i++) {
                // Compared by position with equals, so nested tuples recurse and lists compare
                // element by element.
                Object a = getField(i), b = t.getField(i);
                if (a == null ? b != null : !a.equals(b))
                    return false;
            }
        } catch (TupleException e) {
            // A value that cannot be read makes the tuples unequal instead of letting the
            // exception escape.
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0;
        try {
            for (int i = 0; i < schema.getFieldCount(); i++) {
                Object a = getField(i);
                // Folds the values in field order with multiplier 67 and ignores tupleId, as
                // equals does. For example, (1, null, 2) gives 1, then 1*67+0 = 67, then 67*67+2 =
                // 4491; overflow simply wraps.
                h = h * 67 + (a == null ? 0 : a.hashCode());
            }
        } catch (TupleException e) {
            // a tuple that can't be read hashes on what was read
        }
        return h;
    }

    /** The values as one CSV line: nested tuples quoted, lists in brackets, null as "null". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < schema.getFieldCount(); i++) {
            if (i > 0)
                sb.append(',');
            try {
                // Quoting is on, so a value containing a comma, quote or newline stays one CSV
                // field.
                sb.append(formatValue(getField(i), true));
            } catch (TupleException e) {
                // A field that cannot be read prints '?', so toString never fails on one bad
                // value.
                sb.append('?');
            }
        }
        return sb.toString();
    }

    /**
     * The values as one line with the given delimiter and quote; verbose writes "name=value" for
     * each field.
     */
    public String toString(char delimiter, char quote, boolean verbose) {
        return toString(delimiter, quote, verbose, false);
    }

    /** Like {@link #toString(char, char, boolean)}, starting with the tuple id when asked. */
    public String toString(char delimiter, char quote, boolean verbose, boolean showTupleId) {
        StringBuilder sb = new StringBuilder();
        // The FormatInfo supplies quote and delimiter, and "null" is the text written for null
        // values.
        TupleUtil.appendString(this, sb, new com.melnodor.sb.util.CSV.FormatInfo(quote, delimiter, "null", null),
            verbose, showTupleId, "null", false);
        return sb.toString();
    }

    /** The text of one field value as {@link #toString()} writes it. */
    public static String formatValue(Object v, boolean quote) {
        if (v == null)
            return "null";
        String s;
        // A nested tuple prints its own CSV line, which contains commas when it has more than one
        // field, so the quoting below wraps it as a single field.
        if (v instanceof Tuple)
            s = v.toString();
        else if (v instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            boolean first = true;
            for (Object o : (List<?>) v) {
                if (!first)
                    sb.append(',');
                first = false;
                // Each element is quoted on its own first. For example, the list [1, "a,b"] gives
                // [1,"a,b"], which is then quoted again as a whole with its inner quotes doubled.
                sb.append(formatValue(o, true));
            }
            s = sb.append(']').toString();
        } else
            s = getTupleFormatter().format(v);
        // Only values containing a comma, quote or newline are quoted, and inner quotes are
        // doubled. For example, say "hi" becomes "say ""hi""" in quotes.
        if (quote && (s.indexOf(',') >= 0 || s.indexOf('"') >= 0 || s.indexOf('\n') >= 0))
            return '"' + s.replace("\"", "\"\"") + '"';
        return s;
    }

    // ------------------------------------------------------------------ formatting

    private static final TupleFormatter FORMATTER = new TupleFormatter();

    /**
     * One shared instance, which formatValue uses for every plain value.
     */
    public static TupleFormatter getTupleFormatter() {
        return FORMATTER;
    }

    /** The text of single values, as tuples show them. */
    public static class TupleFormatter {
        public String formatBool(boolean b) {
            return b ? "true" : "false";
        }

        public String formatInt(int i) {
            return Integer.toString(i);
        }

        public String formatLong(long l) {
            return Long.toString(l);
        }

        /** Doubles without a fraction show as integers with ".0"; others in full precision. */
        public String formatDouble(double d) {
            // For example, 3 gives "3.0" and 0.1 gives "0.1".
            return Double.toString(d);
        }

        public String formatTimestamp(Timestamp t) {
            return t.toString();
        }

        public String formatString(String s) {
            return s;
        }

        public String formatBlob(ByteArrayView b) {
            return b.toString();
        }

        /**
         * Picks the formatter method by the runtime class of the boxed value, as getField returns
         * it.
         */
        public String format(Object v) {
            if (v == null)
                return "null";
            if (v instanceof Boolean)
                return formatBool((Boolean) v);
            if (v instanceof Integer)
                return formatInt((Integer) v);
            if (v instanceof Long)
                return formatLong((Long) v);
            if (v instanceof Double)
                return formatDouble((Double) v);
            if (v instanceof Timestamp)
                return formatTimestamp((Timestamp) v);
            if (v instanceof ByteArrayView)
                return formatBlob((ByteArrayView) v);
            // Any other type, strings and functions among them, shows through its own toString.
            return v.toString();
        }
    }
}
