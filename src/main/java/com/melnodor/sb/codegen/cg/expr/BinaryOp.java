/*
 * Base class for infix operators that holds an operator string and two operands. commonType gives
 * subclasses a result type for arithmetic. fold asks the subclass's calculate to evaluate two
 * literal operands, and createRValue emits the folded literal when one comes back, or a Janino
 * binary operation otherwise. Refactoring visits left before right.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * An infix operation "left op right". When both operands are literals, the subclass's calculate
 * may fold it into a single literal at generation time.
 */
public abstract class BinaryOp extends Op {
    /**
     * The operator text is passed unchanged both to calculate and to the Janino node.
     */
    protected final String op;
    protected final Expr left;
    protected final Expr right;

    protected BinaryOp(String op, Expr left, Expr right) {
        this.op = op;
        this.left = left;
        this.right = right;
    }

    /**
     * The type of "left op right" for arithmetic: a String on either side gives String, numeric
     * operands give their binary numeric promotion, otherwise the known type of either side.
     */
    public static Type commonType(Expr left, Expr right) {
        Type l = left.getType();
        Type r = right.getType();
        // String is checked first, so "a" + 1 is typed String even though 1 is numeric.
        if (Type.STRING.equals(l) || Type.STRING.equals(r)) {
            return Type.STRING;
        }
        // Two numeric operands, e.g. int and double, get the type computed by
        // Type.binaryNumericPromotion.
        if (l != null && r != null && l.isNumeric() && r.isNumeric()) {
            return Type.binaryNumericPromotion(l, r);
        }
        if (Type.BOOLEAN.equals(l) && Type.BOOLEAN.equals(r)) {
            return Type.BOOLEAN;
        }
        // Fallback: the left type if known, else the right type, which may also be null.
        return l != null ? l : r;
    }

    public Expr getLeft() {
        return left;
    }

    public Expr getRight() {
        return right;
    }

    public String getOperator() {
        return op;
    }

    /** Folds two literal operands; returns this when it cannot. */
    protected Expr calculate(String op, Literal left, Literal right) {
        // The default folds nothing; subclasses override it. A null result is also accepted and
        // fold treats it as no folding.
        return this;
    }

    /** The folded literal when both operands are literals and folding applies, or this. */
    public Expr fold() {
        if (left instanceof Literal && right instanceof Literal) {
            try {
                Expr res = calculate(op, (Literal) left, (Literal) right);
                // Any RuntimeException or Error thrown by calculate leaves the expression
                // unfolded.
                return res == null ? this : res;
            } catch (RuntimeException | Error e) {
                // not foldable (e.g. division by zero, mixed values): keep it for run time
                return this;
            }
        }
        return this;
    }

    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic) {
        if (!left.isRefactored()) {
            left.doRefactorStatement(context, type, instance, isStatic);
        }
        if (!right.isRefactored()) {
            right.doRefactorStatement(context, type, instance, isStatic);
        }
    }

    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
        // Folding happens at generation time, so the tree keeps the original operands and only the
        // emitted code uses the folded literal.
        Expr folded = fold();
        if (folded != this) {
            return folded.createRValue(opCtxt);
        }
        return new Java.BinaryOperation(getLocation(), left.createRValue(opCtxt), op, right.createRValue(opCtxt));
    }

    @Override
    public String toString() {
        return "(" + left + " " + op + " " + right + ")";
    }
}
