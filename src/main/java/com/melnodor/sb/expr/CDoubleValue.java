/*
 * Represents a double constant in expressions. The generated code is the Java literal of the
 * value, evaluation returns it boxed, and the text form always reads back as a double. Equality
 * and hashing go by Double.compare, so two NaN literals are equal while 0.0 and -0.0 differ.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;

/**
 * A DOUBLE literal.
 */
public class CDoubleValue extends CSimpleValue {

    private final double value;

    public CDoubleValue(Location loc, double value) {
        super(loc, CType.DOUBLE, CG.literal(value));
        this.value = value;
    }

    /** The literal text: always with a decimal point or exponent, so it reads back as a double. */
    static String formatDouble(double v) {
        String s = Double.toString(v);
        return s.contains(".") || s.contains("E") || s.contains("N") || s.contains("I") ? s : s + ".0";
    }

    public double getValue() {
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
        return Double.valueOf(value);
    }

    @Override
    protected String getStringRepImpl() {
        return formatDouble(value);
    }

    @Override
    public boolean exprEquals(TypedExpr o) {
        return o instanceof CDoubleValue && Double.compare(((CDoubleValue) o).value, value) == 0;
    }

    @Override
    public int exprHashCode() {
        return Double.valueOf(value).hashCode();
    }
}
