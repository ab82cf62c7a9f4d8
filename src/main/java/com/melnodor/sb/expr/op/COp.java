/*
 * Defines the overload contract the operator tables use: an overload scores a candidate argument
 * list, and once chosen it builds the expression node for the call. The inner expression class
 * keeps a link to the overload that made it. Printing therefore uses that overload's name, and
 * rebuilding the node with new children goes back through the same overload's instantiate. Scoring
 * comes first, and instantiate expects arguments that this overload accepted.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * One overload of an operator or function: says how well it fits given arguments
 * ({@link #score}) and builds the expression that applies it ({@link #instantiate}).
 * {@link COpTable} picks, among the overloads bound to a name, the one with the lowest score.
 */
public abstract class COp {

    /** The name the operator is called by, for messages and printing. */
    protected String getFunctionName() {
        // Derived from the runtime class name, so a subclass named Max prints as max unless it
        // overrides this method.
        return getClass().getSimpleName().toLowerCase();
    }

    /**
     * How far the arguments are from what this overload takes: 0 for an exact match, more for
     * each coercion, Long.MAX_VALUE when it does not apply. canCoerceAll is set on the second
     * round of matching, when no overload matched without it; overloads that accept anything
     * by converting it take part only then.
     */
    public abstract long score(TypedExpr[] args, boolean canCoerceAll);

    /** The expression applying this overload to args (which it scored). */
    public abstract AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException;

    @Override
    public String toString() {
        return getFunctionName();
    }

    /**
     * The expression built by a function overload: prints as name(args...), with the name of
     * the overload that made it. Subclasses give the value.
     */
    public abstract class CopBasedCExpr extends CExpr {

        /**
         * Kept so that copies rebuilt through instantiate get the same context as the original
         * node.
         */
        private final ExprContext ctxt;

        protected CopBasedCExpr(Location loc, ExprContext ctxt, CType type, AggregateExpr... args) {
            super(loc, type, args);
            this.ctxt = ctxt;
        }

        protected ExprContext getContext() {
            return ctxt;
        }

        public String getFunctionName() {
            return COp.this.getFunctionName();
        }

        public COp getOp() {
            return COp.this;
        }

        @Override
        protected String getStringRepImpl() {
            return createFunctionStringRep(getFunctionName(), getChildrenArray());
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            // Goes back through the owning overload rather than cloning this node, so the copy is
            // built the same way the original was, but for the new children.
            return COp.this.instantiate(getLocation(), ctxt, children.toArray(new AggregateExpr[children.size()]));
        }
    }
}
