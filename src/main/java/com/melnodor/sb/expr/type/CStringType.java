/*
 * Tells the expression code generator how to handle the string type. It covers comparing and
 * hashing strings, reading one from a serialized tuple buffer and writing it back, and naming the
 * eval interface and cache getter. Reads and writes pair up: DataOutputGen.writeString writes an
 * int length followed by the bytes, and a read takes the int at the field offset as the length and
 * the text after it as the string. A value is the single component 0 of a CValue, a Java String
 * that is null when absent.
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
 * The string type: text, null when absent.
 */
public class CStringType extends CObjectRepType {

    public CStringType() {
        super(String.class, DataType.STRING, "String");
    }

    /** Ordering and hashing of values (null sorts first). */
    public static final class Util {
        private Util() {
        }

        /**
         * Two nulls compare equal and a null is less than any string; otherwise String order
         * applies, so null, "a", "b" sort in that order.
         */
        public static int compareTo(String a, String b) {
            if (a == null || b == null)
                return a == b ? 0 : a == null ? -1 : 1;
            return a.compareTo(b);
        }

        public static int hashCode(String v) {
            // A null string hashes to the shared CType.NULL_HASH_VALUE instead of throwing.
            return v == null ? CType.NULL_HASH_VALUE : v.hashCode();
        }
    }

    @Override
    public Class<?> getUtilClass() {
        return Util.class;
    }

    @Override
    public CompleteDataType createCompleteDataType() {
        return CompleteDataType.forString();
    }

    @Override
    public Class<?> getEvalBaseClass() {
        return EvalInterfaces.StringEval.class;
    }

    @Override
    public String getCacheGetterMethod() {
        return "getStringEvalCache";
    }

    @Override
    protected Expr getDataFromBufferImpl(GenerationContext block, ByteOpGenerator bog, VarDecl foffset, CLValue value) {
        // The int at foffset is the length prefix; the string's data starts 4 bytes after it.
        VarDecl length = new VarDecl(Type.INT, CG.unique("length"), bog.getPrimitive(Type.INT, foffset));
        block.add(length);
        block.add(value.assign(0, bog.getString(Op.ADD(foffset.ref(), CG.literal(4)), length.ref())));
        // The number of bytes consumed is the prefix plus the data, so a length of 3 gives 7.
        return Op.ADD(length.ref(), CG.literal(4));
    }

    @Override
    protected void putDataToBufferImpl(IStmtContainer block, DataOutputGen dataGen, CValue value) {
        block.add(dataGen.writeString(value.componentRef(0)));
    }

    @Override
    public CValue zero() {
        // The empty string, not null, is this type's zero value.
        return CValue.literal("");
    }

    @Override
    public boolean isAddable() {
        return true;
    }

    @Override
    protected Expr stringExprImpl(CValue value, GenerationContext genCtxt) {
        // A string value's string form is its own String component, with no conversion.
        return value.componentRef(0);
    }

    /** The string value of a Java String expression (null for a null String). */
    public CValue fromStringExpression(GenerationContext genCtxt, Expr javaString) {
        return fromJavaObject(genCtxt, javaString);
    }
}
