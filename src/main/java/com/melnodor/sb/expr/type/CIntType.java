/*
 * Describes the int type: a value is held as an int plus a null flag, takes four bytes when
 * serialized, and has zero 0. Static compare and hash helpers are provided for generated code.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.EvalInterfaces;

/**
 * The int type: 32-bit signed integers.
 */
public class CIntType extends CPrimitiveType {

    public CIntType() {
        super(int.class, Integer.class, DataType.INT, "Int");
    }

    /** Ordering and hashing of values held as (value, isNull); null sorts first. */
    public static final class Util {
        private Util() {
        }

        public static int compareTo(int a, boolean aNull, int b, boolean bNull) {
            // Nulls decide first: both null gives 0, a null left side gives -1, and a null right
            // side gives 1.
            if (aNull || bNull)
                return aNull == bNull ? 0 : aNull ? -1 : 1;
            // Integer.compare avoids the overflow that subtraction would cause, for example when
            // comparing MIN_VALUE with 1.
            return Integer.compare(a, b);
        }

        public static int hashCode(int v, boolean isNull) {
            // A null hashes to the shared null constant; otherwise the hash is the int itself.
            return isNull ? CType.NULL_HASH_VALUE : Integer.hashCode(v);
        }
    }

    @Override
    public Class<?> getUtilClass() {
        return Util.class;
    }

    @Override
    protected Expr zeroLiteral() {
        return CG.literal(0);
    }

    @Override
    protected int getSize() {
        return 4;
    }

    @Override
    public CompleteDataType createCompleteDataType() {
        return CompleteDataType.forInt();
    }

    @Override
    public Class<?> getEvalBaseClass() {
        return EvalInterfaces.IntEval.class;
    }

    @Override
    public String getCacheGetterMethod() {
        return "getIntEvalCache";
    }
}
