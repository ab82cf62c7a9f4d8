/*
 * Wraps the expression that a name resolved to, keeping the name it was looked up by; printing and
 * naming use that name instead of the resolved expression.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
 * A name in an expression, resolved: the variable's expression, known under the name it was
 * looked up by (which is how it prints and what it is called in an output).
 */
public class LookupExpr extends WrappedCExpr {

    private final LocatedString name;

    public LookupExpr(AggregateExpr expr, LocatedString name) {
        // Located errors point at the name as written when it has a location, and fall back to the
        // resolved expression otherwise.
        super(name.getLocation() == null ? expr : name, expr);
        this.name = name;
    }

    @Override
    public LocatedString getName() {
        return name;
    }

    @Override
    protected String getStringRepImpl() {
        // Prints the name through handleExoticIdentifier rather than printing the resolved
        // expression.
        return ExprUtil.handleExoticIdentifier(name.getString());
    }

    @Override
    public double getPrecedence() {
        // Reports the largest possible precedence value, the same for every lookup whatever
        // expression it resolved to.
        return Double.MAX_VALUE;
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new LookupExpr(children.get(0), name);
    }
}
