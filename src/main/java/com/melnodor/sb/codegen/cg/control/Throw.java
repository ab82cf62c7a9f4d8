/*
 * Models a throw statement whose operand is any expression, usually a New of an exception class.
 * The message constructor builds the constructor arguments in one of three ways: a single string
 * literal, a single run-time MessageFormat call, or the literal followed by the extra arguments,
 * chosen by whether arguments are given and whether the message has placeholders.
 */
package com.melnodor.sb.codegen.cg.control;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FormatExpr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.stmt.Stmt;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * throw expr; or throw new X(args);
 */
public class Throw extends Stmt {
    private final Expr exception;

    public Throw(Expr exception) {
        this.exception = exception;
    }

    /** throw new clazz(args) */
    public Throw(Class<?> clazz, Expr... args) {
        this(new New(clazz, args));
    }

    /**
     * throw new clazz(message, ...). A message with {n} placeholders is formatted at run time with
     * the arguments (MessageFormat rules, so '' stands for a quote); without placeholders the
     * arguments follow the message as further constructor arguments (e.g. the cause).
     */
    public Throw(Class<?> clazz, String message, Expr... args) {
        this(new New(clazz, messageArgs(message, args)));
    }

    private static Expr[] messageArgs(String message, Expr[] args) {
        // With no arguments the message is passed as a plain literal, even if it contains braces,
        // so no formatting happens.
        if (args.length == 0) {
            return new Expr[] {CG.literal(message)};
        }
        // The pattern looks for a brace group starting with digits anywhere, across line breaks
        // because of (?s); e.g. "bad value {0}" with one argument becomes new
        // X(MessageFormat.format("bad value {0}", arg)).
        if (message.matches("(?s).*\\{\\d+[^}]*\\}.*")) {
            return new Expr[] {new FormatExpr(message, args)};
        }
        // Example: message "failed" with args [cause] gives new X("failed", cause): the message
        // first, then each argument in order.
        Expr[] res = new Expr[args.length + 1];
        res[0] = CG.literal(message);
        System.arraycopy(args, 0, res, 1, args.length);
        return res;
    }

    public Expr getException() {
        return exception;
    }

    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic) {
        if (!exception.isRefactored()) {
            exception.doRefactorStatement(context, type, instance, isStatic);
        }
    }

    @Override
    public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
        return new Java.ThrowStatement(getLocation(), exception.createRValue(opCtxt));
    }
}
