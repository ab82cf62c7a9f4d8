/*
 * Models a try statement with a body block, an ordered list of catch blocks that each carry their
 * exception variable, and an optional finally block. Refactoring visits body, catches in order and
 * then the finally block. Generation returns just the body when there are no catches and no
 * non-empty finally; otherwise it builds a Janino try with one clause per catch. promoteException
 * adds a catch that wraps and rethrows the caught exception.
 */
package com.melnodor.sb.codegen.cg.control;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.Stmt;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * try { ... } catch (E e) { ... } finally { ... }. Without any catch or finally clause only the
 * body is emitted, since Java would reject a bare try.
 */
public class Try extends Stmt {
    private final Block body = new Block();
    private final List<CatchBlock> catches = new ArrayList<>();
    /**
     * Created on the first call to getFinallyBlock; a finally block without statements is left out
     * when generating.
     */
    private Block finallyBlock;

    public Block getBlock() {
        return body;
    }

    /** Adds catch (type exception) and returns its block. */
    public CatchBlock addCatch(VarDecl exception) {
        // Clauses are emitted in the order they are added, so a subclass must be caught before its
        // superclass for the generated code to compile.
        CatchBlock c = new CatchBlock(exception);
        catches.add(c);
        return c;
    }

    public CatchBlock addCatch(Class<? extends Throwable> clazz, String name) {
        return addCatch(new VarDecl(clazz, name));
    }

    public Block getFinallyBlock() {
        if (finallyBlock == null) {
            finallyBlock = new Block();
        }
        return finallyBlock;
    }

    /**
     * catch (from e) { throw new to(exprs..., e); }: the caught exception becomes the cause of a new
     * one of class to, built with the given arguments followed by the caught exception.
     */
    public CatchBlock promoteException(Class<? extends Throwable> from, Class<? extends Throwable> to, Expr... exprs) {
        CatchBlock c = addCatch(from, JaninoUtil.makeUniqueVariable("promoted"));
        Expr[] args = new Expr[exprs.length + 1];
        System.arraycopy(exprs, 0, args, 0, exprs.length);
        // The caught variable is the last constructor argument; e.g.
        // promoteException(IOException.class, RuntimeException.class, msg) gives catch
        // (IOException e) { throw new RuntimeException(msg, e); }.
        args[exprs.length] = c.getException();
        c.add(new Throw(new New(to, args)));
        return c;
    }

    public List<CatchBlock> getCatches() {
        return catches;
    }

    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic) {
        if (!body.isRefactored()) {
            body.doRefactorStatement(context, type, instance, isStatic);
        }
        for (CatchBlock c : catches) {
            if (!c.isRefactored()) {
                c.doRefactorStatement(context, type, instance, isStatic);
            }
        }
        if (finallyBlock != null && !finallyBlock.isRefactored()) {
            finallyBlock.doRefactorStatement(context, type, instance, isStatic);
        }
    }

    @Override
    public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
        Java.Block tryBody = body.createBlockStatement(opCtxt);
        // A finally block that was never requested, or that holds no statements, counts as absent.
        boolean hasFinally = finallyBlock != null && !finallyBlock.isEmpty();
        if (catches.isEmpty() && !hasFinally) {
            // The body block is returned on its own, so its statements run without any try around
            // them.
            return tryBody;
        }
        List<Java.CatchClause> clauses = new ArrayList<>();
        for (CatchBlock c : catches) {
            // Each catch variable becomes the Janino parameter declaration, and the CatchBlock's
            // own statements become the clause body.
            clauses.add(new Java.CatchClause(c.getLocation(), c.getException().getParameterDeclarator(opCtxt),
                    c.createBlockStatement(opCtxt)));
        }
        return new Java.TryStatement(getLocation(), tryBody, clauses,
                hasFinally ? finallyBlock.createBlockStatement(opCtxt) : null);
    }

    /**
     * The block of one catch clause; getException() is the caught exception variable.
     */
    public static class CatchBlock extends Block {
        /**
         * The variable holding the caught exception; statements in this block can refer to it.
         */
        private final VarDecl exception;

        CatchBlock(VarDecl exception) {
            this.exception = exception;
        }

        public VarDecl getException() {
            return exception;
        }
    }
}
