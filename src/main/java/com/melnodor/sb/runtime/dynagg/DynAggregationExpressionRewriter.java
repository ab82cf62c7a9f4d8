/*
 * Walks an aggregate expression tree bottom-up, rebuilding only nodes whose children changed and
 * replacing first value, last value and unique aggregates with ordered forms that take the
 * ordering id. visitEnter pushes a list for each node's rewritten children; visitLeave pops it,
 * rebuilds and rewrites the node, and hands the result to its parent's list or, at the root, to
 * result.
 */
package com.melnodor.sb.runtime.dynagg;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.op.CUniqueAggregates;
import com.melnodor.sb.expr.visitor.ExprVisitor;
import com.melnodor.sb.functions.aggregate.FirstVal;
import com.melnodor.sb.functions.aggregate.LastVal;
import com.melnodor.sb.runtime.dynagg.function.FirstValOrdered;
import com.melnodor.sb.runtime.dynagg.function.LastValOrdered;
import com.melnodor.sb.runtime.dynagg.function.UniqueOrdered;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

/**
 * Rewrites the aggregates of an expression whose result depends on the order rows were added in
 * (firstval, lastval, unique) into their ordered forms, which take the row's ordering id and so
 * stay correct when rows are removed from a dynamic aggregation. Without an ordering id the
 * expression is left as it is. Visit an expression ({@code expr.accept(rewriter)}), then take
 * {@link #getResult()}.
 */
public class DynAggregationExpressionRewriter extends ExprVisitor {
    private final Optional<AggregateExpr> orderId;
    /**
     * One list per node currently entered, so its size equals the depth reached in the walk.
     */
    private final Deque<List<AggregateExpr>> stack = new ArrayDeque<List<AggregateExpr>>();
    private AggregateExpr result;

    public DynAggregationExpressionRewriter(Optional<AggregateExpr> orderId) {
        this.orderId = orderId;
    }

    @Override
    public boolean visitEnter(AggregateExpr expr) throws ExprException {
        // An empty stack means a new walk starts at a root, so a result from an earlier walk is
        // dropped.
        if (stack.isEmpty()) {
            result = null;
        }
        stack.push(new ArrayList<AggregateExpr>());
        return true;
    }

    @Override
    public void visitLeave(AggregateExpr expr) throws ExprException {
        List<AggregateExpr> children = stack.pop();
        AggregateExpr rewritten = expr;
        List<AggregateExpr> old = expr.getChildren();
        boolean changed = false;
        // A copy is made only when the same number of children came back and at least one is a
        // different object; identity, not equality, is compared, so untouched subtrees are shared.
        if (children.size() == old.size()) {
            for (int i = 0; i < children.size(); i++) {
                if (children.get(i) != old.get(i)) {
                    changed = true;
                    break;
                }
            }
        }
        if (changed) {
            rewritten = expr.copyWithDifferentChildren(children);
        }
        rewritten = rewrite(rewritten);
        if (stack.isEmpty()) {
            result = rewritten;
        } else {
            // Adding the node to the parent's list is how the parent learns its new children.
            stack.peek().add(rewritten);
        }
    }

    private AggregateExpr rewrite(AggregateExpr expr) {
        if (!orderId.isPresent()) {
            return expr;
        }
        AggregateExpr id = orderId.get();
        List<AggregateExpr> args = expr.getChildren();
        // For example firstval(x) becomes FirstValOrdered(x, id); forms with other argument counts
        // are returned unchanged.
        if (expr instanceof FirstVal && args.size() == 1) {
            return new FirstValOrdered(expr.getLocation(), args.get(0), id);
        }
        if (expr instanceof LastVal && args.size() == 1) {
            return new LastValOrdered(expr.getLocation(), args.get(0), id);
        }
        if (expr instanceof CUniqueAggregates.UniqueAgg && args.size() == 2) {
            return new UniqueOrdered(expr.getLocation(), args.get(0), args.get(1), id);
        }
        return expr;
    }

    /** @return the rewritten expression (the one visited when nothing needed rewriting) */
    public AggregateExpr getResult() {
        return result;
    }
}
