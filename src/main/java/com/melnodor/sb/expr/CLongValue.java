/*
 * Represents a long constant. Generated code is the Java long literal, evaluation returns it
 * boxed, and equality compares the exact value.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;

/**
 * A LONG literal.
 */
public class CLongValue extends CSimpleValue {

    private final long value;

    public CLongValue(Location loc, long value) {
        super(loc, CType.LONG, CG.literal(value));
        this.value = value;
    }

    public long getValue() {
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
        return Long.valueOf(value);
    }

    @Override
    protected String getStringRepImpl() {
        // The L suffix keeps the text a long literal: 5 renders as 5L, distinct from the int
        // literal 5.
        return value + "L";
    }

    @Override
    public boolean exprEquals(TypedExpr o) {
        return o instanceof CLongValue && ((CLongValue) o).value == value;
    }

    @Override
    public int exprHashCode() {
        // Long.hashCode folds the high and low 32 bits, so equal values give equal hashes.
        return Long.valueOf(value).hashCode();
    }
}
