/*
 * Names a simple expression and adds only a way to view its value as a CExpr.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedItem;

/**
 * A named simple expression: the value of one output field, computed from its inputs alone.
 */
public class TargetedSimpleExpr extends TargetedExpr {

    public TargetedSimpleExpr(LocatedItem loc, AggregateExpr expr, AsTarget target) {
        super(loc, expr, target);
    }

    /** The expression that gives the value, as a simple expression. */
    public CExpr getCExpr() {
        AggregateExpr e = getOnlyChild();
        // When the child is not a CExpr, this wrapper, which is itself a CExpr, stands in for it.
        return e instanceof CExpr ? (CExpr) e : this;
    }
}
