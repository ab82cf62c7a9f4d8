/*
 * Holds a constant with its declared type and turns it into Janino literal syntax. createRValue
 * handles null, boolean, char and string values first, then picks long, double, float or int
 * formatting from the declared type or the boxed class. Negative numbers become a unary minus on
 * the absolute value, and values that cannot be written that way become named constants of the box
 * classes. equals compares value and type, hashCode only the value.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;

import java.util.Objects;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * A constant of a primitive type or String. Literals are folded by the operators in {@link Op}.
 */
public class Literal extends Expr {
    /**
     * May be null, a Boolean, a Character, a CharSequence or a Number; the checks in createRValue
     * follow that order.
     */
    private final Object value;

    public Literal(Type type, Object value) {
        super(type);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /**
     * These three throw ClassCastException when value is not a Number, e.g. for a String literal;
     * inside calculate, BinaryOp.fold turns such a failure into no folding.
     */
    public int intValue() {
        return ((Number) value).intValue();
    }

    public long longValue() {
        return ((Number) value).longValue();
    }

    public double doubleValue() {
        return ((Number) value).doubleValue();
    }

    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic) {
        // a constant refers to nothing
    }

    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
        final Type t = getType();
        if (value == null) {
            return new Java.NullLiteral(getLocation(), "null");
        }
        if (value instanceof Boolean) {
            return new Java.BooleanLiteral(getLocation(), value.toString());
        }
        if (value instanceof Character) {
            return new Java.CharacterLiteral(getLocation(), quoteChar((Character) value));
        }
        if (value instanceof CharSequence) {
            return new Java.StringLiteral(getLocation(), CG.quote((CharSequence) value));
        }
        // The declared type is checked as well as the boxed class: an Integer value in a LONG
        // literal is still written with an L suffix.
        if (t == Type.LONG || value instanceof Long) {
            long v = ((Number) value).longValue();
            // Math.abs(Long.MIN_VALUE) is still negative, so this value cannot be written as minus
            // its absolute value and the named constant is used instead.
            if (v == Long.MIN_VALUE) {
                return constant("Long", "MIN_VALUE");
            }
            // Example: -5 becomes unary minus applied to 5L, so the literal itself is always
            // non-negative.
            return signed(v < 0, new Java.IntegerLiteral(getLocation(), Math.abs(v) + "L"));
        }
        if (t == Type.DOUBLE || value instanceof Double) {
            double v = ((Number) value).doubleValue();
            if (Double.isNaN(v)) {
                return constant("Double", "NaN");
            }
            if (Double.isInfinite(v)) {
                return constant("Double", v > 0 ? "POSITIVE_INFINITY" : "NEGATIVE_INFINITY");
            }
            // 1 / v is negative only for -0.0, so negative zero keeps its sign: -0.0 becomes minus
            // 0.0D.
            boolean neg = v < 0 || (v == 0 && 1 / v < 0);
            return signed(neg, new Java.FloatingPointLiteral(getLocation(), Math.abs(v) + "D"));
        }
        if (t == Type.FLOAT || value instanceof Float) {
            float v = ((Number) value).floatValue();
            if (Float.isNaN(v)) {
                return constant("Float", "NaN");
            }
            if (Float.isInfinite(v)) {
                return constant("Float", v > 0 ? "POSITIVE_INFINITY" : "NEGATIVE_INFINITY");
            }
            boolean neg = v < 0 || (v == 0 && 1 / v < 0);
            return signed(neg, new Java.FloatingPointLiteral(getLocation(), Math.abs(v) + "F"));
        }
        // Any other value is written as an int, including byte and short values, which get a cast
        // below; Integer.MIN_VALUE uses the named constant for the same reason as Long.MIN_VALUE.
        int v = ((Number) value).intValue();
        Java.Rvalue res = v == Integer.MIN_VALUE ? constant("Integer", "MIN_VALUE")
                : signed(v < 0, new Java.IntegerLiteral(getLocation(), String.valueOf(Math.abs(v))));
        // The int literal is cast to byte so the emitted expression has the declared type; e.g.
        // byte -3 becomes (byte) applied to minus 3.
        if (t == Type.BYTE || value instanceof Byte) {
            return new Java.Cast(getLocation(), new Java.PrimitiveType(getLocation(), Java.Primitive.BYTE), res);
        }
        if (t == Type.SHORT || value instanceof Short) {
            return new Java.Cast(getLocation(), new Java.PrimitiveType(getLocation(), Java.Primitive.SHORT), res);
        }
        return res;
    }

    private Java.Rvalue signed(boolean negative, Java.Rvalue abs) {
        return negative ? new Java.UnaryOperation(getLocation(), "-", abs) : abs;
    }

    private Java.Rvalue constant(String boxClass, String field) {
        return new Java.AmbiguousName(getLocation(), new String[] {"java", "lang", boxClass, field});
    }

    private static String quoteChar(char c) {
        // The escaping done for strings is reused: the first and last characters of the quoted
        // text are dropped and replaced by single quotes.
        String s = CG.quote(String.valueOf(c));
        return "'" + s.substring(1, s.length() - 1) + "'";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Literal)) {
            return false;
        }
        Literal other = (Literal) obj;
        // The type is compared too, so two literals with equal values but different declared types
        // are not equal.
        return Objects.equals(value, other.value) && Objects.equals(getType(), other.getType());
    }

    @Override
    public int hashCode() {
        // The hash uses only the value; equal literals always have equal values, so this stays
        // consistent with equals.
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
