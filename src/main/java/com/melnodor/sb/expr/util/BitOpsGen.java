/*
 * Every method builds an expression, not a result: a generated call or arithmetic that runs later
 * over a byte array at an offset. setBit and unsetBit both call BitOps.setBit and differ only in
 * the boolean they pass.
 */
package com.melnodor.sb.expr.util;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.util.BitOps;

/**
 * Generated code for bit masks in byte arrays (the null masks of serialized tuples and lists),
 * as calls of {@link BitOps}.
 */
public final class BitOpsGen {

    private BitOpsGen() {
    }

    /** The number of bytes that hold bits bits: (bits + 7) / 8. */
    public static Expr bytesRequiredForBits(Expr bits) {
        // Rounds up with int division: 9 bits give 16 / 8 = 2 bytes, 8 bits give 15 / 8 = 1, and 0
        // bits give 0.
        return Op.DIVIDE(Op.ADD(bits, CG.literal(7)), CG.literal(8));
    }

    public static Expr roundToWord(Expr n) {
        return CG.staticCall(BitOps.class, "roundToWord", n);
    }

    public static Expr testBit(Expr array, Expr offset, Expr bit) {
        return CG.staticCall(BitOps.class, "testBit", array, offset, bit);
    }

    public static Expr setBit(Expr array, Expr offset, Expr bit) {
        return CG.staticCall(BitOps.class, "setBit", array, offset, bit, CG.BOOL_TRUE);
    }

    public static Expr unsetBit(Expr array, Expr offset, Expr bit) {
        return CG.staticCall(BitOps.class, "setBit", array, offset, bit, CG.BOOL_FALSE);
    }
}
