/*
 * Represents a synchronized block, made of the lock expression and a body Block that receives
 * every added statement, and converts it into a Janino SynchronizedStatement. The container
 * methods all delegate to the body. Refactoring visits the lock before the body and skips either
 * one if it is already marked refactored.
 */
package com.melnodor.sb.codegen.cg.stmt;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.IStatementContainerVisitor;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;

import java.util.List;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * synchronized (lock) { ... }
 */
public class LockSynchronized extends Stmt implements IStmtContainer {
    private final Expr lock;
    /**
     * Created together with the statement, so the block always exists and getBlock returns the
     * same Block that add fills.
     */
    private final Block body = new Block();

    public LockSynchronized(Expr lock) {
        this.lock = lock;
    }

    public Block getBlock() {
        return body;
    }

    @Override
    public <T extends Stmt> T add(T stmt) {
        return body.add(stmt);
    }

    @Override
    public void insertFirst(Stmt stmt) {
        body.insertFirst(stmt);
    }

    @Override
    public boolean isEmpty() {
        return body.isEmpty();
    }

    @Override
    public List<Stmt> getStatements() {
        return body.getStatements();
    }

    @Override
    public void accept(IStatementContainerVisitor v) {
        body.accept(v);
    }

    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic) {
        if (!lock.isRefactored()) {
            lock.doRefactorStatement(context, type, instance, isStatic);
        }
        if (!body.isRefactored()) {
            body.doRefactorStatement(context, type, instance, isStatic);
        }
    }

    @Override
    public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
        // The body is emitted as a braced Janino Block even when it is empty.
        return new Java.SynchronizedStatement(getLocation(), lock.createRValue(opCtxt), body.createBlockStatement(opCtxt));
    }
}
