/*
 * Represents an assert statement with an optional message and converts it into a Janino
 * AssertStatement. Refactoring visits the condition and then the message. A null message reaches
 * the Janino node as no message at all.
 */
package com.melnodor.sb.codegen.cg.stmt;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * assert cond : message;
 */
public class Assert extends Stmt {
    private final Expr cond;
    private final Expr message;

    public Assert(Expr cond) {
        this(cond, (Expr) null);
    }

    public Assert(Expr cond, String message) {
        // A null string yields no message rather than a literal.
        this(cond, message == null ? null : CG.literal(message));
    }

    public Assert(Expr cond, Expr message) {
        this.cond = cond;
        this.message = message;
    }

    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic) {
        if (!cond.isRefactored()) {
            cond.doRefactorStatement(context, type, instance, isStatic);
        }
        // The message is optional, so it is skipped when absent.
        if (message != null && !message.isRefactored()) {
            message.doRefactorStatement(context, type, instance, isStatic);
        }
    }

    @Override
    public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
        return new Java.AssertStatement(getLocation(), cond.createRValue(opCtxt),
                message == null ? null : message.createRValue(opCtxt));
    }
}
