/*
 * Moves string values between two forms: the expression layer's CValue, where the String is
 * component 0, and the plain Java String expressions of generated code. toCV wraps an expression
 * as a CSimpleValue of CType.STRING, at Location.NOWHERE unless a location is given.
 */
package com.melnodor.sb.expr.util;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.expr.CSimpleValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;


/**
 * Generated code for string values: between a string {@link CValue} and the Java String
 * expression that holds it.
 */
public final class StrGen {

    private StrGen() {
    }

    /** The Java String of a string value (null for a null value). */
    public static Expr toCG(CValue value) {
        return value.componentRef(0);
    }

    /** The string value held in a Java String expression. */
    public static CValue toCV(Expr expr) {
        return toCV(Location.NOWHERE, expr);
    }

    public static CValue toCV(Location loc, Expr expr) {
        return new CSimpleValue(loc, CType.STRING, expr);
    }

    /** A String decoded as UTF-8 from length bytes of array starting at offset. */
    public static Expr fromBytes(Expr array, Expr offset, Expr length) {
        // Builds new String(array, offset, length, charset) with UTF-8 looked up by name at run
        // time, the decoding counterpart of DataOutputGen.writeString.
        return new New(String.class, array, offset, length, CG.staticCall(java.nio.charset.Charset.class, "forName", CG.literal("UTF-8")));
    }
}
