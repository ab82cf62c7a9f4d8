/*
 * Represents a string constant, possibly null. Generated code is the Java string literal or the
 * null literal, and evaluation returns the string itself. Equality and hashing go by the string
 * content, with null allowed.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;

import java.util.Objects;

/**
 * A string literal.
 */
public class CStringValue extends CSimpleValue {

    private final String value;

    public CStringValue(Location loc, String value) {
        // A null value generates the Java null literal instead of a string literal.
        super(loc, CType.STRING, value == null ? CG.Null : CG.literal(value));
        this.value = value;
    }

    public CStringValue(String value) {
        this(Location.NOWHERE, value);
    }

    public String getValue() {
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

    /** The literal as written: in double quotes, with quotes, backslashes and control characters escaped. */
    @Override
    protected String getStringRepImpl() {
        if (value == null)
            return "null";
        StringBuilder sb = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            switch (c) {
            case '"': sb.append("\\\""); break;
            case '\\': sb.append("\\\\"); break;
            case '\n': sb.append("\\n"); break;
            case '\t': sb.append("\\t"); break;
            case '\r': sb.append("\\r"); break;
            // Only quote, backslash, newline, tab and carriage return are escaped; every other
            // character is copied as is.
            default: sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    @Override
    public boolean exprEquals(TypedExpr o) {
        return o instanceof CStringValue && Objects.equals(((CStringValue) o).value, value);
    }

    @Override
    public int exprHashCode() {
        return Objects.hashCode(value);
    }
}
