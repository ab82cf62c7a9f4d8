/*
 * Describes the double type: a value is held as a double plus a null flag, takes eight bytes when
 * serialized, and has zero 0.0. Static compare and hash helpers are provided for generated code.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.EvalInterfaces;

/**
 * The double type: 64-bit floating point numbers.
 */
public class CDoubleType extends CPrimitiveType {

    public CDoubleType() {
        super(double.class, Double.class, DataType.DOUBLE, "Double");
    }

    /** Ordering and hashing of values held as (value, isNull); null sorts first. */
    public static final class Util {
        private Util() {
        }

        public static int compareTo(double a, boolean aNull, double b, boolean bNull) {
            // Nulls decide first: both null gives 0, a null left side gives -1, and a null right
            // side gives 1.
            if (aNull || bNull)
                return aNull == bNull ? 0 : aNull ? -1 : 1;
            // Double.compare orders NaN above every other value and -0.0 below 0.0, unlike the <
            // operator.
            return Double.compare(a, b);
        }

        public static int hashCode(double v, boolean isNull) {
            // Double.hashCode follows the bit pattern, so 0.0 and -0.0 hash differently.
            return isNull ? CType.NULL_HASH_VALUE : Double.hashCode(v);
        }
    }

    @Override
    public Class<?> getUtilClass() {
        return Util.class;
    }

    @Override
    protected Expr zeroLiteral() {
        return CG.literal(0.0);
    }

    @Override
    protected int getSize() {
        return 8;
    }

    @Override
    public CompleteDataType createCompleteDataType() {
        return CompleteDataType.forDouble();
    }

    @Override
    public Class<?> getEvalBaseClass() {
        return EvalInterfaces.DoubleEval.class;
    }

    @Override
    public String getCacheGetterMethod() {
        return "getDoubleEvalCache";
    }
}
