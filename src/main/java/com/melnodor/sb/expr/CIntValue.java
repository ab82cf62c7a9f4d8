/*
 * Represents an int constant. Generated code uses the Java int literal, evaluation returns the
 * boxed value, and the text form is its decimal digits, so -7 renders as -7.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;

/**
 * A INT literal.
 */
public class CIntValue extends CSimpleValue {

    private final int value;

    public CIntValue(Location loc, int value) {
        super(loc, CType.INT, CG.literal(value));
        this.value = value;
    }

    public int getValue() {
        return value;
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
        return Integer.valueOf(value);
    }

    @Override
    protected String getStringRepImpl() {
        return String.valueOf(value);
    }

    @Override
    public boolean exprEquals(TypedExpr o) {
        // Only another int literal with the same value is equal. A long literal 5L is not equal to
        // int 5, because the class check fails first.
        return o instanceof CIntValue && ((CIntValue) o).value == value;
    }

    @Override
    public int exprHashCode() {
        return Integer.valueOf(value).hashCode();
    }
}
