/*
 * Base for prefix operations; it derives its type from the operator and operand and folds numeric
 * literal operands while producing Janino code. createRValue tries calculate on a literal operand,
 * except for ++ and --. It emits the folded literal when that gives a new expression, and
 * otherwise emits a UnaryOperation around the converted operand.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * A prefix operation "op expr".
 */
public abstract class UnaryOp extends Op {
    protected final String op;
    protected final Expr expr;

    protected UnaryOp(String op, Expr expr) {
        this.op = op;
        this.expr = expr;
    }

    public Expr getExpr() {
        return expr;
    }

    @Override
    public Type getType() {
        // Logical not always has boolean type, whatever the operand's type.
        if ("!".equals(op)) {
            return Type.BOOLEAN;
        }
        Type t = expr.getType();
        // Operands that are untyped or not numeric keep their own type unchanged.
        return t != null && t.isNumeric() ? Type.unaryNumericPromotion(t) : t;
    }

    /** Folds a literal operand; returns this when it cannot. */
    protected Expr calculate(String op, Literal value) {
        if (value.getValue() instanceof Number) {
            Number n = (Number) value.getValue();
            Type t = Type.unaryNumericPromotion(value.getType());
            boolean minus = "-".equals(op);
            boolean plus = "+".equals(op);
            boolean not = "~".equals(op);
            // Example: op "-" on an INT literal 5 returns CG.literal(-5); an operator other than
            // -, + or ~ falls through to this.
            if (t == Type.INT) {
                return minus ? CG.literal(-n.intValue()) : plus ? CG.literal(n.intValue()) : not ? CG.literal(~n.intValue()) : this;
            }
            if (t == Type.LONG) {
                return minus ? CG.literal(-n.longValue()) : plus ? CG.literal(n.longValue()) : not ? CG.literal(~n.longValue()) : this;
            }
            // Bitwise complement is not folded for DOUBLE, and promoted types other than INT, LONG
            // and DOUBLE are never folded.
            if (t == Type.DOUBLE) {
                return minus ? CG.literal(-n.doubleValue()) : plus ? CG.literal(n.doubleValue()) : this;
            }
        }
        return this;
    }

    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic) {
        if (!expr.isRefactored()) {
            expr.doRefactorStatement(context, type, instance, isStatic);
        }
    }

    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
        // Increment and decrement are left out of folding altogether.
        if (expr instanceof Literal && !"++".equals(op) && !"--".equals(op)) {
            Expr folded;
            try {
                folded = calculate(op, (Literal) expr);
            } catch (RuntimeException | AssertionError e) {
                folded = this;
            }
            if (folded != this && folded != null) {
                return folded.createRValue(opCtxt);
            }
        }
        return new Java.UnaryOperation(getLocation(), op, expr.createRValue(opCtxt));
    }

    @Override
    public String toString() {
        return op + "(" + expr + ")";
    }
}
