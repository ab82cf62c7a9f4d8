/*
 * Wraps one bound expression and reports the source text instead of a rebuilt rendering. It falls
 * back to the wrapped expression's own rendering when no text was given.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
 * A bound expression that keeps the text it was parsed from, so that messages and generated
 * code comments show what the user wrote.
 */
public class CExprWithStringRep extends WrappedCExpr {

    private final LocatedString text;

    public CExprWithStringRep(AggregateExpr expr, LocatedString text) {
        // Located by the text only when that carries a location; otherwise the expression's
        // location is used.
        super(text == null || text.getLocation() == null ? expr : text, expr);
        this.text = text;
        setStringRep(text == null ? null : text.getString());
    }

    public LocatedString getText() {
        return text;
    }

    @Override
    public LocatedString getName() {
        return getOnlyChild().getName();
    }

    @Override
    protected String getStringRepImpl() {
        return text == null ? getOnlyChild().getStringRep() : text.getString();
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // Only the first child is used, and the same text is kept.
        return new CExprWithStringRep(children.get(0), text);
    }
}
