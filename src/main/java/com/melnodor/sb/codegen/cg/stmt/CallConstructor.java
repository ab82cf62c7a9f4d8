/*
 * Represents super(...) or this(...) calls and turns them into Janino constructor invocations
 * through its two nested subclasses. The base class holds the argument array and passes the
 * refactoring context to each argument. It also narrows createBlockStatement to
 * ConstructorInvocation, so callers get that node type directly.
 */
package com.melnodor.sb.codegen.cg.stmt;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * The explicit constructor invocation that opens a constructor body: super(...) or this(...).
 * MethodDecl places it ahead of the other statements.
 */
public abstract class CallConstructor extends Stmt {
    private final Expr[] args;

    protected CallConstructor(Expr... args) {
        // Null args becomes the shared empty array, so the loop and the conversion never meet
        // null.
        this.args = args == null ? Expr.EMPTY_EXPR_ARRAY : args;
        // Runs for every instance, so both subclasses carry the stay-in-parent mark from
        // construction on.
        markStayInParent();
    }

    public Expr[] getArgs() {
        return args;
    }

    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic) {
        for (Expr e : args) {
            if (!e.isRefactored()) {
                e.doRefactorStatement(context, type, instance, isStatic);
            }
        }
    }

    @Override
    public abstract Java.ConstructorInvocation createBlockStatement(OptimizationContext opCtxt) throws CompileException;

    /** super(args) */
    public static class CallSuper extends CallConstructor {
        public CallSuper(Expr... args) {
            super(args);
        }

        @Override
        public Java.ConstructorInvocation createBlockStatement(OptimizationContext opCtxt) throws CompileException {
            // No qualifying expression is passed, so the call is always an unqualified super(...).
            return new Java.SuperConstructorInvocation(getLocation(), null, JaninoUtil.convertToRvalues(getArgs(), opCtxt));
        }
    }

    /** this(args) */
    public static class CallThis extends CallConstructor {
        public CallThis(Expr... args) {
            super(args);
        }

        @Override
        public Java.ConstructorInvocation createBlockStatement(OptimizationContext opCtxt) throws CompileException {
            // Converts the arguments the same way as CallSuper but calls another constructor of
            // the same class.
            return new Java.AlternateConstructorInvocation(getLocation(), JaninoUtil.convertToRvalues(getArgs(), opCtxt));
        }
    }
}
