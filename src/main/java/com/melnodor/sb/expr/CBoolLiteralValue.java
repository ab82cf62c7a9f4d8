/*
 * Boolean literal expression: the generated code is the Java literal itself, and evaluation
 * returns the stored value boxed. It is marked as a literal and purely functional, and equality
 * and hashing depend only on the value.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;

/**
 * A BOOL literal.
 */
public class CBoolLiteralValue extends CBoolValue {

    private final boolean value;

    public CBoolLiteralValue(Location loc, boolean value) {
        // The generated code is the constant true or false, so nothing is computed at runtime.
        super(loc, CG.literal(value));
        this.value = value;
    }

    public boolean getValue() {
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
        // Evaluation boxes the stored boolean, ignoring the runtime environment.
        return Boolean.valueOf(value);
    }

    @Override
    protected String getStringRepImpl() {
        // Displayed as "true" or "false".
        return String.valueOf(value);
    }

    @Override
    public boolean exprEquals(TypedExpr o) {
        return o instanceof CBoolLiteralValue && ((CBoolLiteralValue) o).value == value;
    }

    @Override
    public int exprHashCode() {
        return Boolean.valueOf(value).hashCode();
    }
}
