/*
 * Lets one wrapped child stand in for this expression. Code generation, purity, caching, literal
 * and input queries, precedence, equivalence and text are all answered by asking the child. A
 * wrapper therefore behaves like its child everywhere these questions are asked, and subclasses
 * add only what they carry beside the value.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedItem;

import java.util.Set;

/**
 * An expression that stands for its only child and adds something beside the value (a name, a
 * fixed text): it has the child's type and value, and unwraps to it.
 */
public abstract class WrappedCExpr extends CExpr {

    protected WrappedCExpr(LocatedItem loc, AggregateExpr wrapped) {
        // The wrapper's type is the child's type as read here, at construction.
        super(loc, wrapped.getType(), wrapped);
    }

    public AggregateExpr getWrapped() {
        return getOnlyChild();
    }

    @Override
    public AggregateExpr getUnwrappedVersion() {
        // The child is asked for its own unwrapped version, so a chain of wrappers collapses to
        // the expression beneath all of them.
        return getOnlyChild().getUnwrappedVersion();
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        return getOnlyChild().calculate(genCtxt);
    }

    @Override
    public boolean isAggregateFunction() {
        return getOnlyChild().isAggregateFunction();
    }

    @Override
    public boolean isPurelyFunctional() {
        return getOnlyChild().isPurelyFunctional();
    }

    @Override
    public boolean isCacheable() {
        return getOnlyChild().isCacheable();
    }

    @Override
    public boolean isLiteral() {
        return getOnlyChild().isLiteral();
    }

    @Override
    public Set<TupleFieldRef> getFunctionalInputs() {
        return getOnlyChild().getFunctionalInputs();
    }

    @Override
    public TupleFieldRef getInnerFieldReference() {
        return getOnlyChild().getInnerFieldReference();
    }

    @Override
    public double getPrecedence() {
        return getOnlyChild().getPrecedence();
    }

    @Override
    public double getPrecedenceRequiredForChild(int childNum) {
        // The child's precedence is returned whatever childNum is, since there is only one child.
        return getOnlyChild().getPrecedence();
    }

    @Override
    protected TypedExpr getEquivalentExpr() {
        return getOnlyChild().getEquivalentExpr();
    }

    @Override
    protected String getStringRepImpl() {
        return getOnlyChild().getStringRep();
    }
}
