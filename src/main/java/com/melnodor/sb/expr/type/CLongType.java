/*
 * Describes the long type: a value is held as a long plus a null flag, takes eight bytes when
 * serialized, and has zero 0L. Static compare and hash helpers are provided for generated code.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.EvalInterfaces;

/**
 * The long type: 64-bit signed integers.
 */
public class CLongType extends CPrimitiveType {

    public CLongType() {
        super(long.class, Long.class, DataType.LONG, "Long");
    }

    /** Ordering and hashing of values held as (value, isNull); null sorts first. */
    public static final class Util {
        private Util() {
        }

        public static int compareTo(long a, boolean aNull, long b, boolean bNull) {
            // Nulls decide first: both null gives 0, a null left side gives -1, and a null right
            // side gives 1.
            if (aNull || bNull)
                return aNull == bNull ? 0 : aNull ? -1 : 1;
            // Long.compare orders by value without the overflow that subtraction could cause.
            return Long.compare(a, b);
        }

        public static int hashCode(long v, boolean isNull) {
            // Long.hashCode folds the high and low 32 bits together by exclusive or.
            return isNull ? CType.NULL_HASH_VALUE : Long.hashCode(v);
        }
    }

    @Override
    public Class<?> getUtilClass() {
        return Util.class;
    }

    @Override
    protected Expr zeroLiteral() {
        return CG.literal(0L);
    }

    @Override
    protected int getSize() {
        return 8;
    }

    @Override
    public CompleteDataType createCompleteDataType() {
        return CompleteDataType.forLong();
    }

    @Override
    public Class<?> getEvalBaseClass() {
        return EvalInterfaces.LongEval.class;
    }

    @Override
    public String getCacheGetterMethod() {
        return "getLongEvalCache";
    }
}
