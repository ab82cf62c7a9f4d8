/*
 * Holds an operator token and its operands until binding. At binding the bound operands and the
 * token go to the context's operator table, which returns the bound expression it picks. The text
 * form is rebuilt from the token and the operands, with parentheses placed by comparing the
 * precedence stored at parse time. A Sugar object, when present, supplies its own text instead.
 * Copies keep the token, sugar, location and precedence.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.expr.gen.ExprTokenTypes;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * An operator applied to its operands, as written: binary and unary operators, "if", and the
 * forms rewritten into them ("between"). Binding picks the operator's overload for the operand
 * types from the context's operator table.
 */
public class UnboundOp extends UnboundExpr {

    private final ExprToken token;
    private final Sugar sugar;
    /**
     * A child whose precedence is lower than this one is printed in parentheses, so a higher value
     * binds tighter.
     */
    private final double precedence;

    public UnboundOp(ExprToken token, List<? extends SBExpr> operands, Location loc, Sugar sugar, double precedence)
            throws ExprException {
        super(loc, operands);
        this.token = token;
        this.sugar = sugar;
        this.precedence = precedence;
    }

    public ExprToken getToken() {
        return token;
    }

    public Sugar getSugar() {
        return sugar;
    }

    @Override
    public double getPrecedence() {
        return precedence;
    }

    @Override
    protected AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren) throws ExprException {
        AggregateExpr[] args = boundChildren.toArray(new AggregateExpr[boundChildren.size()]);
        // The table picks the overload from the token and the bound argument types. The result
        // then gets this node's text, so messages show the source form.
        AggregateExpr ret = ctxt.getOperators().find(getLocation(), token, ctxt, args, null);
        ret.setStringRep(getStringRep());
        return ret;
    }

    private String operand(int i, LocatedStringMap aliases, boolean right) {
        SBExpr c = getChild(i);
        String s = c.getStringRep(aliases);
        double p = c.getPrecedence();
        // A child is put in parentheses when it binds more loosely than this operator, or when it
        // is the right operand of a binary operator with the same precedence. For example, if both
        // minus signs have the same precedence, a - (b - c) keeps its parentheses, while (a - b) -
        // c prints as a - b - c.
        return p < precedence || (right && p == precedence && getChildCount() == 2) ? "(" + s + ")" : s;
    }

    @Override
    protected String getStringRepImpl(LocatedStringMap aliases) {
        // Sugared forms such as between print the sugar's own text, and the operands are not
        // printed.
        if (sugar != null)
            return sugar.getStringRep();
        if (token.getType() == ExprTokenTypes.LITERAL_if && getChildCount() == 3)
            return "if " + operand(0, aliases, false) + " then " + operand(1, aliases, false) + " else "
                    + operand(2, aliases, false);
        if (getChildCount() == 1) {
            String op = token.getText();
            // A word operator such as not gets a space before its operand, and a symbol such as -
            // does not, giving "not x" and "-x".
            return op + (Character.isLetter(op.charAt(0)) ? " " : "") + operand(0, aliases, false);
        }
        return operand(0, aliases, false) + " " + token.getText() + " " + operand(1, aliases, true);
    }

    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children) throws ExprException {
        return new UnboundOp(token, children, getLocation(), sugar, precedence);
    }
}
