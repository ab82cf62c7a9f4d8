/*
 * Holds an ordered run of statements that Block.expand splices into the enclosing list, so a
 * sequence placed early can be filled later and its statements still appear at that position.
 * getStatements flattens nested sequences, while accept and getUnExpandedStatements expose the raw
 * list.
 */
package com.melnodor.sb.codegen.cg.stmt;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.IStatementContainerVisitor;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * A run of statements without braces of its own. Inside a {@link Block} it is expanded in place,
 * so a sequence can be added early and filled later (e.g. with variable declarations).
 */
public class StmtSequence extends Stmt implements IStmtContainer {
    private final List<Stmt> stmts = new ArrayList<>();

    @Override
    public <T extends Stmt> T add(T stmt) {
        // Unlike Block.add, null is not checked here.
        stmts.add(stmt);
        return stmt;
    }

    @Override
    public void insertFirst(Stmt stmt) {
        stmts.add(0, stmt);
    }

    @Override
    public boolean isEmpty() {
        return getStatements().isEmpty();
    }

    @Override
    public List<Stmt> getStatements() {
        List<Stmt> res = new ArrayList<>();
        Block.expand(stmts, res);
        return res;
    }

    public List<Stmt> getUnExpandedStatements() {
        // Returns the live list, not a copy, so changes through it alter the sequence;
        // Block.expand reads it this way.
        return stmts;
    }

    @Override
    public void accept(IStatementContainerVisitor v) {
        for (Stmt s : stmts) {
            v.visit(s);
        }
    }

    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic) {
        // Iterates a fresh flattened copy, skipping statements already marked refactored.
        for (Stmt s : getStatements()) {
            if (!s.isRefactored()) {
                s.doRefactorStatement(context, type, instance, isStatic);
            }
        }
    }

    /** Used only when the sequence stands outside a Block: then it becomes a block of its own. */
    @Override
    public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
        // Standing alone, the statements get their own braces, so variables they declare are
        // scoped to this block; null results are left out.
        Java.Block block = new Java.Block(getLocation());
        for (Stmt s : getStatements()) {
            Java.BlockStatement bs = s.createBlockStatement(opCtxt);
            if (bs != null) {
                block.addStatement(bs);
            }
        }
        return block;
    }
}
