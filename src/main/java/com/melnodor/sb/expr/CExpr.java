/*
 * Base of every non-aggregate expression. It holds its children as aggregate expressions and
 * forwards each aggregate-state step (init, incr, decr, merge, release, inner data class setup) to
 * all of them in child order, so aggregates nested anywhere below keep their state. It also wraps
 * an expression as a named output and turns a statically known value into a literal.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.qt.gen.StateRetriever;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

/**
 * A simple (non-aggregate) expression: its value is computed from its children's values alone.
 * Aggregates nested in it (sum(x) + 1) keep their own state, so the state operations are passed
 * on to the children.
 */
public abstract class CExpr extends AggregateExpr {

    private static final AggregateExpr[] NO_CHILDREN = new AggregateExpr[0];

    protected CExpr(LocatedItem loc, CType type, AggregateExpr... children) {
        // A null varargs array becomes the shared empty array, so the forwarding loops can iterate
        // without a null check.
        super(loc, type, children == null ? NO_CHILDREN : children);
    }

    @Override
    public void init(GenerationContext genCtxt) {
        for (AggregateExpr c : getChildrenArray())
            c.init(genCtxt);
    }

    @Override
    public void incr(GenerationContext genCtxt) {
        for (AggregateExpr c : getChildrenArray())
            c.incr(genCtxt);
    }

    @Override
    public void decr(GenerationContext genCtxt) throws UnsupportedOperationException {
        // Each child is asked in turn; the first child that throws stops the loop, and later
        // children are not reached.
        for (AggregateExpr c : getChildrenArray())
            c.decr(genCtxt);
    }

    @Override
    public void merge(GenerationContext genCtxt, StateRetriever retriever) {
        for (AggregateExpr c : getChildrenArray())
            c.merge(genCtxt, retriever);
    }

    @Override
    public void release(GenerationContext genCtxt) {
        for (AggregateExpr c : getChildrenArray())
            c.release(genCtxt);
    }

    @Override
    public void setupInnerDataClass(DataClassWrapperGen wrapper, String key) {
        for (AggregateExpr c : getChildrenArray())
            c.setupInnerDataClass(wrapper, key);
    }

    public TargetedSimpleExpr createNamedSimpleExpr(String name) {
        // Wraps the plain name with this expression passed as its located item, then builds the
        // targeted expression through the overload below.
        return createNamedSimpleExpr(LocatedString.wrap(name, this));
    }

    /** This expression as the value of the output named name. */
    public TargetedSimpleExpr createNamedSimpleExpr(LocatedString name) {
        return new TargetedSimpleExpr(getLocation(), this, new NamedAsTarget(name));
    }

    /** The value this expression always has, as a literal (it must be statically evaluatable). */
    public CValue getStaticCValue() throws ExprException {
        try {
            // getStaticValue can fail; its EvalException is rethrown as an ExprException tied to
            // this expression with the same message, so callers handle a single exception kind.
            return CValue.literal(getLocation(), getStaticValue(), getType());
        } catch (EvalException e) {
            throw new ExprException(this, e.getMessage(), e);
        }
    }

    /** A simple expression is an aggregate function only when it is a call of one. */
    @Override
    public boolean isAggregateFunction() {
        return false;
    }
}
