/*
 * Models a return statement with an optional value, which is stored here, passed to setRetVal on
 * the Stmt base, refactored when present and emitted as the operand of the Janino return.
 */
package com.melnodor.sb.codegen.cg.control;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.stmt.Stmt;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * return; or return expr;
 */
public class Return extends Stmt {
    private final Expr expr;

    public Return() {
        this(null);
    }

    public Return(Expr expr) {
        this.expr = expr;
        // Passes the value to setRetVal on the Stmt base, null for a bare return.
        setRetVal(expr);
    }

    public Expr getExpr() {
        return expr;
    }

    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic) {
        if (expr != null && !expr.isRefactored()) {
            expr.doRefactorStatement(context, type, instance, isStatic);
        }
    }

    @Override
    public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
        // A null expression gives a return with no operand.
        return new Java.ReturnStatement(getLocation(), expr == null ? null : expr.createRValue(opCtxt));
    }
}
