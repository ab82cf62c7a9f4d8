/*
 * Wraps one bound AggregateExpr as its only child and attaches an AsTarget that supplies the
 * output name. Equality, hashing and copying all combine the child with the target. Two targeted
 * expressions are equivalent only when their targets are equal, the base checks pass and their
 * children are equivalent. The rewrite overrides narrow the return type by casting what the base
 * returns.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
 * An expression with the name of the output it gives ("expr as name"): it has the value of the
 * expression and the target as its name. Simple expressions get a {@link TargetedSimpleExpr}.
 */
public class TargetedExpr extends WrappedCExpr {

    private final AsTarget target;

    public TargetedExpr(LocatedItem loc, AggregateExpr expr, AsTarget target) {
        super(loc, expr);
        this.target = target;
    }

    @Override
    public AsTarget getTarget() {
        return target;
    }

    @Override
    public LocatedString getName() {
        // Only the target's leaf name is used as this expression's name.
        return target.getLeafName();
    }

    @Override
    public boolean isExplicitlyNamed() {
        return true;
    }

    /** The expression that gives the value. */
    public AggregateExpr getExpr() {
        return getOnlyChild();
    }

    @Override
    protected String getStringRepImpl() {
        return getOnlyChild().getStringRep() + " AS " + target.toHumanString();
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // Rebuilds through the new child, so the child decides the resulting class; only the first
        // child is used.
        return children.get(0).unconditionallyCreateTargetedExpr(target);
    }

    @Override
    public boolean exprEquals(TypedExpr o) {
        // The target is compared first, so differently named expressions never reach the child
        // comparison.
        return o instanceof TargetedExpr && target.equals(((TargetedExpr) o).target) && super.exprEquals(o)
                && getOnlyChild().isExprEquivalent(((TargetedExpr) o).getOnlyChild());
    }

    @Override
    public int exprHashCode() {
        // Mixes the child's hash with the target's, in line with exprEquals, which requires both
        // to match.
        return getOnlyChild().exprHashCode() * 31 + target.hashCode();
    }

    @Override
    protected TypedExpr getEquivalentExpr() {
        // Returns this rather than the child, so the name takes part in equivalence instead of
        // being unwrapped away.
        return this;
    }

    /** The same target over the expression with its reads of one tuple moved to another (the class is kept). */
    @Override
    public TargetedExpr rewrite(TupleHandle origTupleHandle, TupleHandle newTupleHandle, java.util.Map<String, String> fieldNameMap) {
        return (TargetedExpr) super.rewrite(origTupleHandle, newTupleHandle, fieldNameMap);
    }

    /** The same target over the expression with the reads of one tuple replaced by newExpr (the class is kept). */
    @Override
    public TargetedExpr rewrite(TupleHandle origTupleHandle, AggregateExpr newExpr) {
        return (TargetedExpr) super.rewrite(origTupleHandle, newExpr);
    }
}
