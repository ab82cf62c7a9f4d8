/*
 * Default behaviour for function values that are not coerced: the coercion accessors throw, and
 * name and environment default to null. The text form is built by buildFunctionRep from the
 * argument schema, return type and body a subclass supplies. getJSON and toString both use
 * getStringRep, so a subclass that overrides it, as BasicFunction does with a stored definition,
 * changes both.
 */
package com.melnodor.sb;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A base for function values: not coerced, JSON made of name, environment and body text.
 */
public abstract class AbstractFunction implements Function {

    public boolean isCoerced() {
        return false;
    }

    public Object getInputCoercion() {
        // isCoerced() is always false here, so callers must check it first; these three accessors
        // always throw.
        throw new UnsupportedOperationException("Function " + getName() + " is not coerced");
    }

    public Object getOutputCoercion() {
        throw new UnsupportedOperationException("Function " + getName() + " is not coerced");
    }

    public CompleteDataType getInnerType() {
        throw new UnsupportedOperationException("Function " + getName() + " is not coerced");
    }

    public String getName() {
        return null;
    }

    public Tuple getEnvironmentBindings() {
        return null;
    }

    public String getStringRep() {
        return buildFunctionRep(getName(), getArgumentSchema(), getReturnType().toString(), getBody());
    }

    /** A map of "name" (when named), "environment" (when there is one) and "body". */
    public Object getJSON() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        // A LinkedHashMap keeps insertion order, so the keys read name, environment, body. A null
        // name or environment leaves its key out.
        if (getName() != null)
            m.put("name", getName());
        Tuple env = getEnvironmentBindings();
        if (env != null)
            m.put("environment", env.toString());
        m.put("body", getStringRep());
        return m;
    }

    @Override
    public Function clone() throws CloneNotSupportedException {
        return (Function) super.clone();
    }

    @Override
    public String toString() {
        return getStringRep();
    }

    /**
     * The text of a function literal: "function name(a int, b string) -> returnType { body }"; the
     * name is left out when null, the return type when null.
     */
    public static String buildFunctionRep(String name, Schema argumentSchema, String returnType, String body) {
        StringBuilder sb = new StringBuilder("function ");
        if (name != null)
            sb.append(name);
        sb.append('(');
        if (argumentSchema != null) {
            Schema.Field[] fs = argumentSchema.getFields();
            for (int i = 0; i < fs.length; i++) {
                if (i > 0)
                    sb.append(", ");
                // Fields are written in their human-readable form, separated by ", ". A null
                // schema gives empty parentheses.
                sb.append(fs[i].toHumanString());
            }
        }
        sb.append(')');
        if (returnType != null)
            sb.append(" -> ").append(returnType);
        // A null body gives "{  }". A null return type drops the arrow.
        sb.append(" { ").append(body == null ? "" : body).append(" }");
        return sb.toString();
    }
}
