/*
 * Base for two-child expressions: it stores a fixed precedence and supplies helpers that reject
 * mismatched or unsupported operand types.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

public abstract class CBinaryExpr extends CExpr {
    private final double precedence;

    protected CBinaryExpr(Location loc, CType type, AggregateExpr left, AggregateExpr right, double precedence) {
        super(loc, type, left, right);
        this.precedence = precedence;
    }

    @Override
    public double getPrecedence() {
        return precedence;
    }

    @Override
    public double getPrecedenceRequiredForChild(int childNum) {
        // The right child (childNum 1) must reach one more than the left. With precedence 5 the
        // left needs 5 and the right 6, so an equal-precedence operand is accepted on the left but
        // not on the right.
        return precedence + childNum;
    }

    private CType getLeftType() { return getLeftChild().getType(); }
    private CType getRightType() { return getRightChild().getType(); }

    protected final void requireSameTypes() {
        // Compares the runtime classes of the two CType objects, so two types of the same class
        // pass even if they differ in other ways.
        if (getLeftType().getClass() != getRightType().getClass())
            throw new IllegalArgumentException("arguments to " +
                    getClass().getName() +
                    " are of different types");
    }

    protected final void badTypes() {
        // Always throws, naming this class and both operand types.
        throw new IllegalArgumentException(Msg.format(
                "{0} cannot take arguments of type {1}/{2}",
                getClass().getName(), getLeftType(), getRightType()));
    }
}
