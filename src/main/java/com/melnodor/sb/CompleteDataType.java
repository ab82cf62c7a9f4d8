/*
 * Describes a full field type and answers the type questions the rest of the engine asks:
 * equality, ordering, whether a Java value conforms, and how costly a coercion between two types
 * is. Simple types resolve to one shared instance each through forSimpleType, also after
 * deserialisation. Tuple, list, function and capture types are subclasses that hold their
 * parameters and override the getters that return null here. equals first requires the same
 * DataType and then defers to each subclass's sameParameters. rateCoercion and findSuperType build
 * on equals and on the numeric order int, long, double.
 */
package com.melnodor.sb;

import java.io.Serializable;
import java.util.Objects;

/**
 * A data type with all its parameters: the schema of a tuple type, the element type of a list,
 * the argument schema and return type of a function, the name of a capture. Simple types have one
 * shared instance each. Instances are immutable and compare by value.
 */
public abstract class CompleteDataType implements Serializable, Comparable<CompleteDataType> {
    private static final long serialVersionUID = 1L;

    private final DataType dataType;

    protected CompleteDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }

    /** The type's keyword, e.g. "int" or "list". */
    public String getName() {
        return dataType.getName();
    }

    /** The schema of a tuple type; null for other types. */
    public Schema getSchema() {
        return null;
    }

    /** The element type of a list type; null for other types. */
    public CompleteDataType getElementType() {
        return null;
    }

    /** The argument schema of a function type; null for other types. */
    public Schema getArgumentSchema() {
        return null;
    }

    /** The return type of a function type; null for other types. */
    public CompleteDataType getReturnType() {
        return null;
    }

    /** The capture name of a capture type; null for other types. */
    public String getCaptureName() {
        return null;
    }

    /** {@link #rateCoercion(CompleteDataType, CompleteDataType)} from this type to dst. */
    public long rateCoercion(CompleteDataType dst) {
        return rateCoercion(this, dst);
    }

    /** Whether a value of type other can be stored in a field of this type: the same type, or a wider number. */
    public boolean canAssignFrom(CompleteDataType other) {
        // Beyond equal types, only numeric pairs qualify, and only where rateCoercion from other
        // to this is finite. So an int field accepts only int, a long field refuses double, and a
        // double field accepts all three. A list or tuple pair that rateCoercion rates as finite
        // is still refused here unless the two types are equal.
        return equalTypes(other) || other != null && dataType.isNumeric() && other.getDataType().isNumeric()
            && rateCoercion(other, this) != Long.MAX_VALUE;
    }

    /** Whether the types are the same, parameters included (names of schemas aside). */
    public boolean equalTypes(CompleteDataType other) {
        return equals(other);
    }

    public boolean isSimple() {
        return dataType.isSimple();
    }

    /** Whether this type is, or holds somewhere inside it, a capture type. */
    public boolean hasCapture() {
        return false;
    }

    /** A field of this type with the given name. */
    public Schema.Field createField(String name) {
        return new Schema.Field(name, this);
    }

    /** The type as written in the expression language, e.g. "list(tuple(a int, b string))". */
    public String toHumanString() {
        return getName();
    }

    @Override
    public String toString() {
        return toHumanString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof CompleteDataType))
            return false;
        CompleteDataType that = (CompleteDataType) o;
        // Comparing the kind by identity first means a subclass's sameParameters only ever sees an
        // object of its own kind, so its getters and casts on that are sound.
        return dataType == that.dataType && sameParameters(that);
    }

    /** Whether the parameters (schema, element type...) equal those of a type of the same kind. */
    protected boolean sameParameters(CompleteDataType that) {
        return true;
    }

    @Override
    public int hashCode() {
        // Only the kind is hashed at this level, which stays consistent with equals because equal
        // types always share a DataType; the subclasses each mix in one parameter.
        return dataType.hashCode();
    }

    @Override
    public int compareTo(CompleteDataType o) {
        // Sorts first by kind in DataType declaration order, then by the written form. For
        // example, int sorts before string, and list(int) sorts before list(long) because "list(i"
        // precedes "list(l".
        int c = dataType.compareTo(o.dataType);
        return c != 0 ? c : toHumanString().compareTo(o.toHumanString());
    }

    /**
     * Checks that a Java value can be held in a field of this type (null always can); throws
     * IllegalArgumentException when it cannot.
     */
    public void conformanceCheck(Object value) {
        // Turns the checked TupleException from checkValue into an unchecked exception, keeping
        // its message and cause, so public callers need no throws clause.
        try {
            checkValue(value);
        } catch (TupleException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    void checkValue(Object value) throws TupleException {
        if (value == null)
            return;
        Class<?> c = dataType.getJavaClass();
        // A capture type accepts any non-null value, since its Java class is Object anyway. Every
        // other kind needs an instance of its class, so an Integer in a long field fails because
        // an Integer is not a Long.
        if (dataType != DataType.CAPTURE && !c.isInstance(value))
            throw new TupleException("A value of class " + value.getClass().getName()
                + " cannot be held in a field of type " + toHumanString());
    }

    // ---------------------------------------------------------------- simple types

    private static final class SimpleType extends CompleteDataType {
        private static final long serialVersionUID = 1L;

        SimpleType(DataType t) {
            super(t);
        }

        /**
         * Deserialisation comes through here, so a simple type read back from a stream is replaced
         * by its shared constant instead of leaving a second instance around.
         */
        private Object readResolve() {
            return forSimpleType(getDataType());
        }
    }

    private static final CompleteDataType BOOL = new SimpleType(DataType.BOOL);
    private static final CompleteDataType INT = new SimpleType(DataType.INT);
    private static final CompleteDataType LONG = new SimpleType(DataType.LONG);
    private static final CompleteDataType DOUBLE = new SimpleType(DataType.DOUBLE);
    private static final CompleteDataType STRING = new SimpleType(DataType.STRING);
    private static final CompleteDataType TIMESTAMP = new SimpleType(DataType.TIMESTAMP);
    private static final CompleteDataType BLOB = new SimpleType(DataType.BLOB);

    public static CompleteDataType forBool() { return BOOL; }
    public static CompleteDataType forBoolean() { return BOOL; }
    public static CompleteDataType forInt() { return INT; }
    public static CompleteDataType forLong() { return LONG; }
    public static CompleteDataType forDouble() { return DOUBLE; }
    public static CompleteDataType forString() { return STRING; }
    public static CompleteDataType forTimestamp() { return TIMESTAMP; }
    public static CompleteDataType forBlob() { return BLOB; }

    public static CompleteDataType forIntList() { return forList(INT); }
    public static CompleteDataType forLongList() { return forList(LONG); }
    public static CompleteDataType forDoubleList() { return forList(DOUBLE); }

    public static boolean isSimpleType(DataType t) {
        return t != null && t.isSimple();
    }

    /** The instance of a simple type; other types need parameters, and are refused. */
    public static CompleteDataType forSimpleType(DataType t) {
        // A null t fails with a NullPointerException from the switch itself, not with the
        // IllegalArgumentException below.
        switch (t) {
        case BOOL: return BOOL;
        case INT: return INT;
        case LONG: return LONG;
        case DOUBLE: return DOUBLE;
        case STRING: return STRING;
        case TIMESTAMP: return TIMESTAMP;
        case BLOB: return BLOB;
        default:
            throw new IllegalArgumentException("Data type " + t + " is not a simple type");
        }
    }

    public static CompleteDataType forTuple(Schema schema) {
        return new TupleType(schema);
    }

    public static CompleteDataType forList(CompleteDataType elementType) {
        return new ListType(elementType);
    }

    public static CompleteDataType forFunction(Schema argumentSchema, CompleteDataType returnType) {
        return new FunctionType(argumentSchema, returnType);
    }

    public static CompleteDataType forCapture(String captureName) {
        return new CaptureType(captureName);
    }

    // ---------------------------------------------------------------- parameterized types

    /** A tuple type: the schema of the nested tuple. */
    public static class TupleType extends CompleteDataType {
        private static final long serialVersionUID = 1L;
        private final Schema schema;

        public TupleType(Schema schema) {
            super(DataType.TUPLE);
            this.schema = Objects.requireNonNull(schema, "schema");
        }

        @Override
        public Schema getSchema() {
            return schema;
        }

        @Override
        public boolean hasCapture() {
            return schema.hasCapture();
        }

        @Override
        public String toHumanString() {
            return schema.toHumanString();
        }

        @Override
        protected boolean sameParameters(CompleteDataType that) {
            // that.getSchema() is non-null here because equals has already matched the TUPLE kind;
            // the comparison is left to Schema.sameFieldsAs.
            return schema.sameFieldsAs(that.getSchema());
        }

        @Override
        public int hashCode() {
            // Hashes the field count rather than the schema, so types that are equal by their
            // fields hash alike whatever their schema objects are.
            return 31 * super.hashCode() + schema.getFieldCount();
        }
    }

    /** A list type: the type of its elements. */
    public static class ListType extends CompleteDataType {
        private static final long serialVersionUID = 1L;
        private final CompleteDataType elementType;

        public ListType(CompleteDataType elementType) {
            super(DataType.LIST);
            this.elementType = Objects.requireNonNull(elementType, "element type");
        }

        @Override
        public CompleteDataType getElementType() {
            return elementType;
        }

        @Override
        public boolean hasCapture() {
            return elementType.hasCapture();
        }

        @Override
        public String toHumanString() {
            return "list(" + elementType.toHumanString() + ")";
        }

        @Override
        protected boolean sameParameters(CompleteDataType that) {
            return elementType.equals(that.getElementType());
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + elementType.hashCode();
        }

        @Override
        void checkValue(Object value) throws TupleException {
            // super.checkValue first makes sure the value is a List, which is what lets the cast
            // below hold. Each element is then checked against the element type, recursively for
            // nested lists, so a list(int) holding a Long fails on that element.
            super.checkValue(value);
            if (value != null)
                for (Object o : (java.util.List<?>) value)
                    elementType.checkValue(o);
        }
    }

    /** A function type: the schema of its arguments and the type it returns. */
    public static class FunctionType extends CompleteDataType {
        private static final long serialVersionUID = 1L;
        private final Schema argumentSchema;
        private final CompleteDataType returnType;

        public FunctionType(Schema argumentSchema, CompleteDataType returnType) {
            super(DataType.FUNCTION);
            // A null argument schema becomes the empty schema, so hasCapture, toHumanString and
            // sameParameters never meet null. A function with no arguments prints as "function()
            // -> int".
            this.argumentSchema = argumentSchema == null ? Schema.EMPTY_SCHEMA : argumentSchema;
            this.returnType = Objects.requireNonNull(returnType, "return type");
        }

        @Override
        public Schema getArgumentSchema() {
            return argumentSchema;
        }

        @Override
        public CompleteDataType getReturnType() {
            return returnType;
        }

        @Override
        public boolean hasCapture() {
            return argumentSchema.hasCapture() || returnType.hasCapture();
        }

        @Override
        public String toHumanString() {
            StringBuilder sb = new StringBuilder("function(");
            Schema.Field[] fs = argumentSchema.getFields();
            for (int i = 0; i < fs.length; i++) {
                if (i > 0)
                    sb.append(", ");
                // Each argument prints as its name followed by its type, giving for example
                // "function(x int, s string) -> long".
                sb.append(fs[i].getName()).append(' ').append(fs[i].getCompleteDataType().toHumanString());
            }
            return sb.append(") -> ").append(returnType.toHumanString()).toString();
        }

        @Override
        protected boolean sameParameters(CompleteDataType that) {
            return argumentSchema.sameFieldsAs(that.getArgumentSchema())
                && returnType.equals(that.getReturnType());
        }

        @Override
        public int hashCode() {
            // Only the return type is hashed, so functions that differ only in their arguments
            // share a bucket, and equals still tells them apart.
            return 31 * super.hashCode() + returnType.hashCode();
        }
    }

    /**
     * A capture type: stands for whatever fields a capture field of a module or operator takes
     * in ("@name").
     */
    public static class CaptureType extends CompleteDataType {
        private static final long serialVersionUID = 1L;
        private final String captureName;

        public CaptureType(String captureName) {
            super(DataType.CAPTURE);
            this.captureName = Objects.requireNonNull(captureName, "capture name");
        }

        @Override
        public String getCaptureName() {
            return captureName;
        }

        @Override
        public boolean hasCapture() {
            return true;
        }

        @Override
        public String toHumanString() {
            return "@" + captureName;
        }

        @Override
        protected boolean sameParameters(CompleteDataType that) {
            // The cast holds because equals has already required the CAPTURE kind. Two captures
            // are equal only with the same name, so @a and @b differ.
            return captureName.equals(((CaptureType) that).captureName);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + captureName.hashCode();
        }
    }

    // ---------------------------------------------------------------- coercion

    /**
     * How costly it is to coerce a value of type src to type dst: 0 for the same type, a positive
     * count of widening steps (int to long to double; each element of a list; each field of a
     * tuple by name), and Long.MAX_VALUE when it cannot be done.
     */
    public static long rateCoercion(CompleteDataType src, CompleteDataType dst) {
        // A null on either side rates as impossible rather than failing.
        if (src == null || dst == null)
            return Long.MAX_VALUE;
        if (src.equals(dst))
            return 0;
        DataType s = src.getDataType(), d = dst.getDataType();
        if (s.isNumeric() && d.isNumeric()) {
            // The widening cost is the rank distance: int to long costs 1, int to double costs 2
            // and long to double costs 1. Any narrowing, such as double to int, gives a negative
            // difference and is refused.
            int diff = numericRank(d) - numericRank(s);
            return diff > 0 ? diff : Long.MAX_VALUE;
        }
        // Apart from numbers, only types of the same kind can coerce, so string to int is refused
        // here.
        if (s != d)
            return Long.MAX_VALUE;
        switch (s) {
        case LIST:
            // A list costs what its element type costs, so list(int) to list(double) rates 2.
            return rateCoercion(src.getElementType(), dst.getElementType());
        case TUPLE: {
            // each source field must exist in the destination and coerce to it
            long total = 0;
            Schema ds = dst.getSchema();
            for (Schema.Field f : src.getSchema().getFields()) {
                Schema.Field g = ds.findField(f.getName());
                if (g == null)
                    return Long.MAX_VALUE;
                long r = rateCoercion(f.getCompleteDataType(), g.getCompleteDataType());
                if (r == Long.MAX_VALUE)
                    return r;
                total += r;
            }
            // Each destination field with no source counterpart adds one. For example, tuple(a
            // int) to tuple(a long, b string) rates 1 for a plus 1 for b, giving 2.
            return total + (ds.getFieldCount() - src.getSchema().getFieldCount());
        }
        case FUNCTION:
            // Function arguments must match field for field; only the return type may widen.
            if (!src.getArgumentSchema().sameFieldsAs(dst.getArgumentSchema()))
                return Long.MAX_VALUE;
            return rateCoercion(src.getReturnType(), dst.getReturnType());
        // Same-kind simple types are equal and returned 0 above, so this is reached by two
        // captures with different names, which never coerce.
        default:
            return Long.MAX_VALUE;
        }
    }

    private static int numericRank(DataType t) {
        // Only called with numeric types, so anything other than int or long here is double.
        return t == DataType.INT ? 0 : t == DataType.LONG ? 1 : 2;
    }

    /**
     * The narrowest type that both types coerce to (e.g. long for int and long), or null when
     * there is none.
     */
    public static CompleteDataType findSuperType(CompleteDataType a, CompleteDataType b) {
        // Tries a to b first, so when each type coerces to the other, which happens only when they
        // are equal, b is returned. int and long give long; int and string give null.
        if (a == null || b == null)
            return null;
        if (rateCoercion(a, b) != Long.MAX_VALUE)
            return b;
        if (rateCoercion(b, a) != Long.MAX_VALUE)
            return a;
        // For two lists where neither coerces to the other, the super type of their elements is
        // found recursively and wrapped in a new list. Any other pair with no coercion in either
        // direction has no super type.
        if (a.getDataType() == DataType.LIST && b.getDataType() == DataType.LIST) {
            CompleteDataType e = findSuperType(a.getElementType(), b.getElementType());
            return e == null ? null : forList(e);
        }
        return null;
    }
}
