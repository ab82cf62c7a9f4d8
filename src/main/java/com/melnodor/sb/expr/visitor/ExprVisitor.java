/*
 * Base for expression tree walkers, with enter, visit and leave hooks for aggregate and unbound
 * expressions. A subclass overrides only the hooks it needs; the others keep the defaults, which
 * enter every node and do nothing.
 */
package com.melnodor.sb.expr.visitor;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.UnboundExpr;

/**
 * Walks an expression tree. For each node, {@link #visitEnter} decides whether the node and its
 * children are visited; {@link #visitLeave} is called in any case. The defaults visit everything
 * and do nothing.
 */
public abstract class ExprVisitor {

    public boolean visitEnter(AggregateExpr expr) throws ExprException {
        return true;
    }

    /**
     * The per-node hook that NeededFieldsSearch overrides to inspect each aggregate expression.
     */
    public void visit(AggregateExpr expr) throws ExprException {
    }

    public void visitLeave(AggregateExpr expr) throws ExprException {
    }

    public boolean visitEnter(UnboundExpr expr) throws ExprException {
        return true;
    }

    public void visit(UnboundExpr expr) throws ExprException {
    }

    public void visitLeave(UnboundExpr expr) throws ExprException {
    }
}
