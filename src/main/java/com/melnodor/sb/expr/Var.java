/*
 * Links a name to a bound expression within a chain of parents, keeping both the forced-valid name
 * and the name as given, plus an optional deprecation message.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.Util;

import java.text.MessageFormat;

//  Var binds a name to an expression.

class Var {
    final CExpr expr;
    final Var parent;
    final String name;
    /** The name as given, before forcing: names that force alike stay apart. */
    final String givenName;
    private final String deprecated;
    
    Var(Var parent, String name, CExpr expr, String deprecated) {
        this.parent = parent;
        // A null name stays null; any other name is forced into a valid identifier.
        this.name = name == null? null : Util.forceValidIdentifier(name);
        this.givenName = name;
        this.expr = expr;
        this.deprecated = deprecated;
    }
    
    public String toString() {
        if (parent == null) {
            return MessageFormat.format("Var[{0},{1}]", name, expr);
        } else {
            // The parent's name is shown as a qualifier before this name.
            return MessageFormat.format("Var[{0}.{1},{2}]", parent.name, name, expr);
        }
    }

    /**
     * Hashing and equality use only expr, so two Vars with different names but equal expressions
     * are equal.
     */
    public int hashCode() {
        return expr.hashCode();
    }
    
    public boolean equals(Object obj) {
        if (obj instanceof Var) {
            return expr.equals(((Var)obj).expr);
        } else {
            return false;
        }
    }

    /**
     * A non-null deprecation message is what marks the variable deprecated.
     */
    boolean isDeprecated() {
        return deprecated != null;
    }
    
    String getDeprecation() {
        // Callers always get a non-null string, even when no deprecation is set.
        return deprecated == null ? "" : deprecated;
    }

}
