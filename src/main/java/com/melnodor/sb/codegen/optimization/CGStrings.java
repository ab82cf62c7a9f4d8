/*
 * Keeps a table from each predefined string value to the name of the constant that holds it.
 * Generated code can then read such a value from a field here instead of writing a literal.
 * isPredefined tests a string, and toExpression builds the field reference; only strings in the
 * table are accepted.
 */
package com.melnodor.sb.codegen.optimization;

import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.StaticVarRef;

import java.util.HashMap;
import java.util.Map;

/**
 * Strings that generated code uses very often. Instead of a new string constant in every
 * generated class, CG.literal refers to the constant here.
 */
public final class CGStrings {
    public static final String EMPTY = "";
    public static final String SPACE = " ";
    public static final String COMMA = ",";
    public static final String COMMA_SPACE = ", ";
    public static final String DOT = ".";
    public static final String NULL = "null";
    public static final String TRUE = "true";
    public static final String FALSE = "false";

    /**
     * Keyed by the string value. A constant added above but not put here is not treated as
     * predefined.
     */
    private static final Map<String, String> FIELDS = new HashMap<>();
    static {
        FIELDS.put(EMPTY, "EMPTY");
        FIELDS.put(SPACE, "SPACE");
        FIELDS.put(COMMA, "COMMA");
        FIELDS.put(COMMA_SPACE, "COMMA_SPACE");
        FIELDS.put(DOT, "DOT");
        FIELDS.put(NULL, "NULL");
        FIELDS.put(TRUE, "TRUE");
        FIELDS.put(FALSE, "FALSE");
    }

    private static final Type TYPE = Type.forClass(CGStrings.class);

    private CGStrings() {
    }

    public static boolean isPredefined(String s) {
        return FIELDS.containsKey(s);
    }

    /** CGStrings.NAME for a predefined string. */
    public static Expr toExpression(String s) {
        String field = FIELDS.get(s);
        // Example: toExpression(", ") refers to CGStrings.COMMA_SPACE, while toExpression("x")
        // throws, so callers test isPredefined first.
        if (field == null) {
            throw new IllegalArgumentException("not a predefined string: " + s);
        }
        // The reference reports String as its type, which is the type of every value in the table.
        return new StaticVarRef(TYPE, field) {
            @Override
            public Type getType() {
                return Type.STRING;
            }
        };
    }
}
