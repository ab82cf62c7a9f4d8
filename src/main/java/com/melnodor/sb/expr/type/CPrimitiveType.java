/*
 * Base for types backed by a Java primitive. Each value has two components, the primitive and a
 * null flag, and a null keeps the zero in the primitive so that component always holds a defined
 * value. Tuple access uses get<Name> and set<Name> built from the accessor suffix, and buffer
 * access uses the primitive getters of ByteOpGenerator. coerceFrom widens numeric values and folds
 * literals to constants.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.util.Location;

/**
 * A type held in a Java primitive (bool, int, long, double): component {@link #VALUE} is the
 * value and component {@link #NULL_FLAG} a boolean that is true for null. The value component of
 * a null is the type's zero, so it is always initialized.
 */
public abstract class CPrimitiveType extends CFixedRepType {

    /**
     * Component indices: the value comes first and the null flag second, matching the component
     * classes passed to the superclass.
     */
    public static final int VALUE = 0;
    public static final int NULL_FLAG = 1;

    /**
     * The boxed class, used for the Java object form and its valueOf call.
     */
    private final Class<?> boxed;
    private final String tupleAccessor;

    protected CPrimitiveType(Class<?> primitive, Class<?> boxed, DataType dataType, String tupleAccessor) {
        // Two components: the primitive and its boolean null flag.
        super(primitive, dataType, new Class[] { primitive, boolean.class });
        this.boxed = boxed;
        this.tupleAccessor = tupleAccessor;
    }

    /** The zero of the primitive, as a literal. */
    protected abstract Expr zeroLiteral();

    /** The number of bytes a value takes in a serialized tuple. */
    protected abstract int getSize();

    public Type getPrimitiveType() {
        return Type.forClass(getValueClass());
    }

    @Override
    public Class<?> getJavaObjectClass() {
        return boxed;
    }

    @Override
    protected boolean supportZeroCopy() {
        return true;
    }

    @Override
    public String getClassName(int index) {
        // Names each component for declarations: index 0 is "value", and any other index is
        // "null".
        return index == VALUE ? "value" : "null";
    }

    @Override
    public boolean equals(Object other) {
        // Two types are equal when their concrete classes match, so every instance of a given
        // subclass is the same type.
        return other != null && other.getClass() == getClass();
    }

    @Override
    public CValue createNullValue() {
        return new AbstractCValues.CTypedNullValue(Location.NOWHERE, this) {
            @Override
            public Expr componentRef(int i) {
                // The zero literal keeps the value component defined even for a null.
                return i == VALUE ? zeroLiteral() : CG.BOOL_TRUE;
            }
        };
    }

    @Override
    protected Expr nullExprImpl(CValue value) {
        return value.componentRef(NULL_FLAG);
    }

    @Override
    public void setNull(IStmtContainer block, CLValue value) {
        // Resets the value to zero before setting the flag, which keeps the rule that a null holds
        // zero.
        block.add(value.assign(VALUE, zeroLiteral()));
        block.add(value.assign(NULL_FLAG, CG.BOOL_TRUE));
    }

    @Override
    public void setNullWithoutInitializing(IStmtContainer block, CLValue value) {
        setNull(block, value);
    }

    @Override
    public void setNotNull(IStmtContainer block, CLValue value) {
        // Only clears the flag; the value component is left as it is.
        block.add(value.assign(NULL_FLAG, CG.BOOL_FALSE));
    }

    @Override
    protected Expr stringExprImpl(CValue value, GenerationContext genCtxt) {
        return CG.staticCall(String.class, "valueOf", value.componentRef(VALUE));
    }

    @Override
    public Expr toExternalExpression(CValue value, GenerationContext genCtxt, Class<? extends Throwable> promoteExceptionsTo) {
        // Only the primitive is passed out; the flag is dropped, so a null comes out as the zero.
        return value.componentRef(VALUE);
    }

    /** A non-null value computed by expr. */
    @Override
    public CValue fromExternalExpression(GenerationContext block, Expr expr) {
        return CValue.simple(this, expr);
    }

    @Override
    public Expr toJavaObject(CValue value, GenerationContext genCtxt, Class<? extends Throwable> promoteExceptionsTo) {
        // A null becomes a null reference; otherwise the primitive is boxed, for example with
        // Integer.valueOf for an int.
        return new com.melnodor.sb.codegen.cg.expr.Op.Ternary(value.nullExpr(), CG.Null,
                CG.staticCall(boxed, "valueOf", value.componentRef(VALUE)));
    }

    /** The (non-null) value computed by expr. */
    public CValue createValue(IStmtContainer block, Expr expr) {
        return CValue.simple(this, expr);
    }

    /** The primitive component of a value (meaningful when the value is not null). */
    public Expr value(CValue v) {
        return v.componentRef(VALUE);
    }

    @Override
    public Type getExternalExpressionType() {
        return getPrimitiveType();
    }

    @Override
    protected void getDataFromTupleImpl(GenerationContext ctxt, Expr tuple, Expr field, CLValue decl,
            Class<? extends Throwable> promoteExceptionsTo) {
        // The tuple getter yields a primitive, so the value is marked non-null without condition.
        ctxt.add(decl.assign(VALUE, tuple.call("get" + tupleAccessor, field)));
        ctxt.add(decl.assign(NULL_FLAG, CG.BOOL_FALSE));
    }

    @Override
    protected void putDataToTupleImpl(GenerationContext ctxt, Expr tuple, Expr field, CValue cValue,
            Class<? extends Throwable> promoteExceptionsTo) {
        // Only the primitive is written; the null flag is not passed to the setter.
        ctxt.add(tuple.call("set" + tupleAccessor, field, cValue.componentRef(VALUE)));
    }

    @Override
    protected Expr getDataFromBufferImpl(GenerationContext block, ByteOpGenerator bog, VarDecl foffset, CLValue value) {
        block.add(value.assign(VALUE, bog.getPrimitive(getPrimitiveType(), foffset)));
        block.add(value.assign(NULL_FLAG, CG.BOOL_FALSE));
        // The bytes consumed equal the fixed size, for example 8 for a long or a double.
        return CG.literal(getSize());
    }

    @Override
    protected void putDataToBufferImpl(IStmtContainer block, DataOutputGen dataGen, CValue value) {
        // Writes the primitive only; the flag is not serialized here.
        block.add(dataGen.writePrimitive(getPrimitiveType(), value.componentRef(VALUE)));
    }

    /**
     * The value converted from a narrower number type (int to long to double); other types as
     * the base class allows.
     */
    @Override
    public CValue coerceFrom(final CValue value) {
        // Applies only when both types are numeric primitives and they differ, for example int to
        // long.
        if (value.getType() instanceof CPrimitiveType && !value.getType().equals(this) && isNumericType(value.getType())
                && isNumericType(this)) {
            // Literals are folded: an int literal 3 coerced to long becomes 3L, and coerced to
            // double becomes 3.0. For other targets, the cast below is used.
            if (value.isLiteral()) {
                Number n = (Number) literalValue(value);
                if (getDataType() == DataType.LONG)
                    return CValue.literal(value.getLocation(), n.longValue());
                if (getDataType() == DataType.DOUBLE)
                    return CValue.literal(value.getLocation(), n.doubleValue());
            }
            final CPrimitiveType to = this;
            // A non-literal gets a view that casts the primitive to the target class and reuses
            // the source null flag, so a null stays null without extra code.
            return new AbstractCValues.CCoercedValue(value.getLocation(), this, value) {
                @Override
                public Expr componentRef(int i) {
                    return i == VALUE ? new Cast(to.getValueClass(), value.componentRef(VALUE)) : value.componentRef(NULL_FLAG);
                }
            };
        }
        // Sources of the same type, non-numeric sources and non-primitive sources go to the base
        // rules.
        return super.coerceFrom(value);
    }

    private static Object literalValue(CValue literal) {
        try {
            return literal.getStaticValue();
        } catch (Exception e) {
            // A failure to get the literal's value is rethrown as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public CValue zero() {
        // Zero is a non-null value holding the zero literal, unlike createNullValue.
        return CValue.simple(this, zeroLiteral());
    }

    @Override
    public boolean isAddable() {
        return isNumericType(this);
    }

    @Override
    public String toString() {
        return getDataType().getName();
    }

    /**
     * Adds to block: result is null when isNull holds, else the (Java, non-null) value of this
     * type.
     */
    public void assignNullOrValue(GenerationContext block, CLValue result, Expr isNull, Expr value) {
        // The value is assigned only in the context returned by genHandleNullCase, and
        // fromExternalExpression wraps it as a non-null value.
        GenerationContext nonNull = com.melnodor.sb.expr.ExprUtil.genHandleNullCase(block, isNull, result);
        result.assignFrom(nonNull, fromExternalExpression(nonNull, value));
    }
}
