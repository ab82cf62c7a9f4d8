/*
 * Tells the expression code generator how to handle the timestamp type, in the same pattern as the
 * string type. It covers null-first comparison and hashing helpers, the eval interface and cache
 * getter, and reading and writing a value in a serialized tuple. A timestamp is one Timestamp
 * object in component 0. It is serialized as the long that getValue returns, in 8 bytes.
 * Timestamp.setValue turns such a long back into an object, both on read and when a long arrives
 * from outside.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.EvalInterfaces;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.util.DataOutputGen;

/**
 * The timestamp type: a point in time or (an interval) a span of time, in milliseconds.
 */
public class CTimestampType extends CObjectRepType {

    public CTimestampType() {
        super(com.melnodor.sb.Timestamp.class, DataType.TIMESTAMP, "Timestamp");
    }

    /** Ordering and hashing of values (null sorts first). */
    public static final class Util {
        private Util() {
        }

        public static int compareTo(com.melnodor.sb.Timestamp a, com.melnodor.sb.Timestamp b) {
            // Nulls sort first and two nulls are equal; non-null values use Timestamp's own
            // ordering.
            if (a == null || b == null)
                return a == b ? 0 : a == null ? -1 : 1;
            return a.compareTo(b);
        }

        public static int hashCode(com.melnodor.sb.Timestamp v) {
            return v == null ? CType.NULL_HASH_VALUE : v.hashCode();
        }
    }

    @Override
    public Class<?> getUtilClass() {
        return Util.class;
    }

    @Override
    public CompleteDataType createCompleteDataType() {
        return CompleteDataType.forTimestamp();
    }

    @Override
    public Class<?> getEvalBaseClass() {
        return EvalInterfaces.TimestampEval.class;
    }

    @Override
    public String getCacheGetterMethod() {
        return "getTimestampEvalCache";
    }

    @Override
    protected Expr getDataFromBufferImpl(GenerationContext block, ByteOpGenerator bog, VarDecl foffset, CLValue value) {
        // The long at the field offset is decoded into a Timestamp; no length prefix is stored, so
        // 8 bytes are always consumed.
        block.add(value.assign(0, CG.staticCall(com.melnodor.sb.Timestamp.class, "setValue", bog.getPrimitive(Type.LONG, foffset.ref()))));
        return CG.literal(8);
    }

    @Override
    protected void putDataToBufferImpl(IStmtContainer block, DataOutputGen dataGen, CValue value) {
        block.add(dataGen.writeTimestamp(value.componentRef(0)));
    }

    /** True when the (non-null) value is an interval rather than a point in time. */
    /** The value in its long form ((msecs << 1) | type), as Tuple.getTimestampAsLong returns it. */
    public Expr toExternalExpressionAsLong(CValue value, GenerationContext genCtxt) {
        // Builds a call of getValue on the value's component, the same long that writeTimestamp
        // stores.
        return value.componentRef(0).call("getValue");
    }

    /**
     * Builds a call of isInterval on the value's component; on a null value it throws a
     * NullPointerException at run time, so a null test has to come first.
     */
    public static Expr isInterval(CValue value) {
        return value.componentRef(0).call("isInterval");
    }

    /** A long is a timestamp in its long form (Tuple.setTimestamp(Field, long)). */
    @Override
    public CValue fromExternalExpression(GenerationContext block, Expr expr) {
        // Only long-typed expressions are decoded; a Timestamp expression passes straight to the
        // inherited conversion.
        if (Type.LONG.equals(expr.getType())) {
            expr = CG.staticCall(com.melnodor.sb.Timestamp.class, "setValue", expr);
        }
        return super.fromExternalExpression(block, expr);
    }

    @Override
    public CValue zero() {
        // The zero value is an interval of 0 milliseconds, not a point in time.
        return CValue.literal(com.melnodor.sb.Timestamp.msecs(com.melnodor.sb.Timestamp.INTERVAL, 0));
    }

    @Override
    public boolean isAddable() {
        return true;
    }
}
