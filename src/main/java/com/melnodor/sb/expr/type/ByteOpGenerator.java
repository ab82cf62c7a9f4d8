/*
 * Builds code-generation expressions that read the fields of a serialized tuple out of a byte
 * array held in generated code. Every read goes through at(), which adds the tuple's start offset
 * to the field offset, so callers always pass offsets relative to the tuple. The generator holds
 * no state beyond the two expressions it is given at construction.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.util.ByteArrayUtils;

/**
 * Generated code that reads values of a serialized tuple out of a byte array: the array, and the
 * offset in it where the tuple starts. Offsets given to the read methods are relative to that
 * start.
 */
public class ByteOpGenerator {

    private final Expr array;
    private final Expr arrayOffset;

    public ByteOpGenerator(Expr array, Expr arrayOffset) {
        this.array = array;
        this.arrayOffset = arrayOffset;
    }

    public Expr getArray() {
        return array;
    }

    public Expr getArrayOffset() {
        return arrayOffset;
    }

    /**
     * Builds the absolute index expression; for example, a tuple starting at 100 with a field at
     * offset 8 is read from index 108.
     */
    private Expr at(Expr offset) {
        return Op.ADD(arrayOffset, offset);
    }

    /** The primitive of type (boolean, int, long, double) stored at offset. */
    public Expr getPrimitive(Type type, Expr offset) {
        String getter;
        if (type.equals(Type.BOOLEAN))
            getter = "getBoolean";
        else if (type.equals(Type.INT))
            getter = "getInt";
        else if (type.equals(Type.LONG))
            getter = "getLong";
        else if (type.equals(Type.DOUBLE))
            getter = "getDouble";
        else
            throw new IllegalArgumentException("No primitive read for " + type);
        // The generated code calls ByteArrayUtils.get() and then the chosen getter with the array
        // and the absolute index; any type other than the four listed is rejected above, before
        // any code is built.
        return CG.staticCall(ByteArrayUtils.class, "get").call(getter, array, at(offset));
    }

    /** The UTF-8 string of length bytes at offset. */
    public Expr getString(Expr offset, Expr length) {
        return StrGen.fromBytes(array, at(offset), length);
    }

    /** A copy of the length bytes at offset, as a blob. */
    public Expr getBlobBuffer(Expr offset, Expr length) {
        // Copies the absolute range from start to start plus length, so the blob does not share
        // the source array; for example, offset 8 and length 5 in a tuple at 100 copy indices 108
        // to 112.
        return CG.staticCall(com.melnodor.sb.ByteArrayView.class, "makeView",
                CG.staticCall(java.util.Arrays.class, "copyOfRange", array, at(offset), Op.ADD(at(offset), length)));
    }
}
