/*
 * Describes the bool type: a value is held as a boolean plus a null flag. Its static ordering and
 * hashing helpers are called by generated code with both components. It takes one byte when
 * serialized, and its zero is false.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.EvalInterfaces;

/**
 * The bool type: true or false.
 */
public class CBoolType extends CPrimitiveType {

    public CBoolType() {
        super(boolean.class, Boolean.class, DataType.BOOL, "Boolean");
    }

    /** Ordering and hashing of values held as (value, isNull); null sorts first. */
    public static final class Util {
        private Util() {
        }

        public static int compareTo(boolean a, boolean aNull, boolean b, boolean bNull) {
            // A null on either side decides the result without looking at the values: both null
            // gives 0, a null left side gives -1, and otherwise the result is 1.
            if (aNull || bNull)
                return aNull == bNull ? 0 : aNull ? -1 : 1;
            return Boolean.compare(a, b);
        }

        public static int hashCode(boolean v, boolean isNull) {
            return isNull ? CType.NULL_HASH_VALUE : Boolean.hashCode(v);
        }
    }

    @Override
    public Class<?> getUtilClass() {
        return Util.class;
    }

    /** The value as a byte (1 true, 0 false), as Tuple.getBooleanAsByte returns it. */
    public Expr toByteExpression(com.melnodor.sb.expr.CValue value) {
        // Builds (byte) (value ? 1 : 0) from the value component only; the null flag is not
        // consulted, so a null yields the byte of its zero, false, which is 0.
        return new com.melnodor.sb.codegen.cg.expr.Cast(byte.class,
                com.melnodor.sb.codegen.cg.expr.Op.TERNARY(value.componentRef(0), CG.literal(1), CG.literal(0)));
    }

    @Override
    protected Expr zeroLiteral() {
        return CG.literal(false);
    }

    @Override
    protected int getSize() {
        return 1;
    }

    @Override
    public CompleteDataType createCompleteDataType() {
        return CompleteDataType.forBool();
    }

    @Override
    public Class<?> getEvalBaseClass() {
        return EvalInterfaces.BooleanEval.class;
    }

    @Override
    public String getCacheGetterMethod() {
        return "getBooleanEvalCache";
    }
}
