/*
 * Represents the untyped null literal. It has no components to refer to in generated code,
 * evaluates to null and renders as null. Both Object equality and expression equality treat all
 * instances as one value, with a matching constant hash.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;

/**
 * The literal null, before it takes the type of where it is used.
 */
public class CNullValue extends CValue {

    public CNullValue(Location loc) {
        super(loc, CType.NULL);
    }

    @Override
    public Expr componentRef(int i) {
        // Every index fails, including 0, since the null type holds no component.
        throw new IndexOutOfBoundsException("null has no components");
    }

    @Override
    public boolean isLiteral() {
        return true;
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) {
        return null;
    }

    @Override
    protected String getStringRepImpl() {
        return "null";
    }

    /** Every null literal is equal to every other. */
    @Override
    public boolean equals(Object o) {
        // Location is ignored, so null literals at different places compare equal, consistent with
        // hashCode.
        return o instanceof CNullValue;
    }

    @Override
    public int hashCode() {
        return CType.NULL_HASH_VALUE;
    }

    @Override
    public boolean exprEquals(TypedExpr o) {
        return o instanceof CNullValue;
    }

    @Override
    public int exprHashCode() {
        return CType.NULL_HASH_VALUE;
    }
}
