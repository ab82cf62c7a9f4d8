/*
 * Stands for a wildcard with no children; the optional qualifier is stored through
 * setStarQualifier. List binding wraps the wildcard in an UnboundAs with a StarTarget and lets
 * that do the expansion. Substitution binding simply returns the substitute. Plain binding reaches
 * constructBoundVersion and fails with an error. The high fixed precedence means the wildcard is
 * never put in parentheses by a parent.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;

import java.util.Collections;
import java.util.List;

/**
 * "*" or "q.*": every field of the default input, or of the tuple q. It expands to one
 * expression per field where a list of expressions is expected; binding it alone is an error.
 */
public class UnboundStar extends UnboundExpr {

    public UnboundStar(SBExpr qualifier, Location loc) throws ExprException {
        super(loc, Collections.<SBExpr>emptyList());
        setStarQualifier(qualifier);
    }

    @Override
    public List<AggregateExpr> bindList(ExprContext ctxt) throws ExprException {
        // Expansion into one expression per field is left to UnboundAs, with a StarTarget at the
        // same location.
        return new UnboundAs(this, new StarTarget(getLocation())).bindList(ctxt);
    }

    @Override
    public AggregateExpr bindWithSubstitution(ExprContext ctxt, AggregateExpr subst) throws ExprException {
        // The wildcard stands for whatever the caller substitutes, so the substitute is returned
        // unchanged.
        return subst;
    }

    @Override
    protected AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren) throws ExprException {
        throw new ExprException(getLocation(), "Wildcard expressions are only appropriate when there is a substitution context.");
    }

    @Override
    protected String getStringRepImpl(LocatedStringMap aliases) {
        return hasStarQualifier() ? getStarQualifier().getStringRep(aliases) + ".*" : "*";
    }

    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children) throws ExprException {
        // There are no children to replace, so the copy only carries over the qualifier and the
        // location.
        return new UnboundStar(getStarQualifier(), getLocation());
    }

    @Override
    public double getPrecedence() {
        return 110;
    }
}
