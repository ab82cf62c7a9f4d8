/*
 * Call expression for the static System.arraycopy with its five arguments in this order, typed
 * void.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.cg.Type;

/**
 * System.arraycopy(src, srcPos, dst, dstPos, length)
 */
public class ArrayCopy extends StaticMethodCall {

    public ArrayCopy(Expr src, Expr srcPos, Expr dst, Expr dstPos, Expr length) {
        super(Type.forClass(System.class), "arraycopy", Type.VOID, src, srcPos, dst, dstPos, length);
    }
}
