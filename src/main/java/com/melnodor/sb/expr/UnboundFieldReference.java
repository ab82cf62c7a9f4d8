/*
 * Holds one name with no children and binds by asking the context for that name's value, with no
 * child binding at all. Printing substitutes an alias when one is mapped, and lets ExprUtil format
 * the resulting name. Equality and hashing use only the name's text and ignore its location.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;

import java.util.Collections;
import java.util.List;

/**
 * A bare name in an expression: a field, variable, constant or built-in function, looked up in
 * the context it is bound in.
 */
public class UnboundFieldReference extends UnboundExpr {

    private final LocatedString name;

    public UnboundFieldReference(LocatedString name) throws ExprException {
        super(name.getLocation(), Collections.<SBExpr>emptyList());
        this.name = name;
    }

    @Override
    public LocatedString getName() {
        return name;
    }

    @Override
    public AggregateExpr bindSingle(ExprContext ctxt) throws ExprException {
        // Whatever the context returns for the name is the result; an unknown name is the
        // context's to report.
        return ctxt.getVariable(name);
    }

    @Override
    protected AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren) throws ExprException {
        return bindSingle(ctxt);
    }

    @Override
    protected String getStringRepImpl(LocatedStringMap aliases) {
        String n = name.getString();
        // Aliases change only the printed text; the bound value still comes from the original
        // name.
        if (aliases != null && aliases.containsKey(name))
            n = LocatedString.unwrap(aliases.get(name));
        return ExprUtil.handleExoticIdentifier(n);
    }

    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children) throws ExprException {
        // With no children there is nothing to replace, so the same node is returned.
        return this;
    }

    @Override
    public SBExpr refactor(RefactorContext refactorCtxt) throws ExprException {
        return refactorCtxt.refactorFieldReference(this);
    }

    @Override
    public boolean equals(Object o) {
        // Two references at different places with the same text are equal, which matches hashCode.
        return o instanceof UnboundFieldReference && ((UnboundFieldReference) o).name.getString().equals(name.getString());
    }

    @Override
    public int hashCode() {
        return name.getString().hashCode();
    }
}
