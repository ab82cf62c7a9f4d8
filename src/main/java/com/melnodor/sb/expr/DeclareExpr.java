/*
 * Gives an expression a declared name. The node keeps the expression as its only child and value,
 * and it reports the name and prints as the expression followed by AS and the name.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
 * A value given a name so that later expressions can refer to it ("@define(x + 1 as y)", or an
 * output field being declared). It has the value of its expression and is known by the name.
 */
public class DeclareExpr extends WrappedCExpr {

    private final LocatedString name;

    public DeclareExpr(LocatedString name, AggregateExpr expr) {
        // The wrapped expression serves both as the location source and as the only child.
        super(expr, expr);
        this.name = name;
    }

    @Override
    public LocatedString getName() {
        return name;
    }

    @Override
    protected String getStringRepImpl() {
        return getOnlyChild().getStringRep() + " AS " + name.getString();
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // A rebuilt node keeps the name and takes the first new child as its expression.
        return new DeclareExpr(name, children.get(0));
    }
}
