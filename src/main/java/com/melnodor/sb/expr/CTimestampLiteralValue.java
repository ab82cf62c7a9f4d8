/*
 * Represents a constant timestamp or interval. Generated code rebuilds it with the static
 * Timestamp.setValue from its raw value, evaluation returns the same Timestamp object, and
 * equality goes by Timestamp.equals.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;

import java.util.Objects;

/**
 * A timestamp literal (a constant point in time or interval).
 */
public class CTimestampLiteralValue extends CSimpleValue {

    private final Timestamp value;

    public CTimestampLiteralValue(Location loc, Timestamp value) {
        super(loc, CType.TIMESTAMP, CG.staticCall(Timestamp.class, "setValue", CG.literal(value.getValue())));
        this.value = value;
    }

    public Timestamp getValue() {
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
        return value;
    }

    @Override
    protected String getStringRepImpl() {
        // Intervals render as seconds(n) from toSecs, and points in time render as
        // timestamp("...") around the Timestamp's own text.
        return value.isInterval() ? "seconds(" + value.toSecs() + ")" : "timestamp(\"" + value + "\")";
    }

    @Override
    public boolean exprEquals(TypedExpr o) {
        return o instanceof CTimestampLiteralValue && Objects.equals(((CTimestampLiteralValue) o).value, value);
    }

    @Override
    public int exprHashCode() {
        // The constructor already calls value.getValue(), so a null timestamp fails there before
        // any hashing.
        return value.hashCode();
    }
}
