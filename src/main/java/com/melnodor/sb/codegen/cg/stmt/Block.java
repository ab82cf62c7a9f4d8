/*
 * Keeps an ordered list of statements, possibly including nested StmtSequence runs, and flattens
 * them whenever the statements are read. getStatements, isEmpty, refactorStatement and
 * createBlockStatements work on the flattened list. accept, size and getUnExpandedStatements see
 * the statements as added. createBlockStatement wraps the converted contents in a Janino Block and
 * drops statements that produce nothing.
 */
package com.melnodor.sb.codegen.cg.stmt;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.IStatementContainerVisitor;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * A { ... } block of statements. Statement sequences added to it are expanded in place, so the
 * variables they declare stay visible to the statements after them.
 */
public class Block extends Stmt implements IStmtContainer {
    private final List<Stmt> stmts = new ArrayList<>();
    private final String name;
    private final Type retType;

    public Block() {
        this(null, null);
    }

    /**
     * @param name the name of the method whose body this is, if any
     * @param retType that method's return type
     */
    public Block(String name, Type retType) {
        this.name = name;
        this.retType = retType;
    }

    public String getName() {
        return name;
    }

    public Type getRetType() {
        return retType;
    }

    @Override
    public <T extends Stmt> T add(T stmt) {
        // Null is rejected only when assertions are on; insertFirst does not check at all.
        assert stmt != null : "null statement added to block " + name;
        stmts.add(stmt);
        return stmt;
    }

    public void addAll(List<? extends Stmt> list) {
        for (Stmt s : list) {
            add(s);
        }
    }

    @Override
    public void insertFirst(Stmt stmt) {
        // Goes to the front of the raw list, ahead of any sequence already added.
        stmts.add(0, stmt);
    }

    @Override
    public boolean isEmpty() {
        // Uses the flattened list, so a block holding only empty sequences counts as empty.
        return getStatements().isEmpty();
    }

    public int size() {
        // Counts raw entries, so a sequence counts as one however many statements it holds.
        return stmts.size();
    }

    /** The statements with every nested StmtSequence expanded in place. */
    @Override
    public List<Stmt> getStatements() {
        // A new list is built on each call, so callers may change it without touching the block.
        List<Stmt> res = new ArrayList<>(stmts.size());
        expand(stmts, res);
        return res;
    }

    /**
     * Recursive, so sequences inside sequences are flattened too; example: [a, seq[b, seq[c]], d]
     * becomes [a, b, c, d].
     */
    static void expand(List<Stmt> from, List<Stmt> to) {
        for (Stmt s : from) {
            if (s instanceof StmtSequence) {
                expand(((StmtSequence) s).getUnExpandedStatements(), to);
            } else {
                to.add(s);
            }
        }
    }

    /** The statements as added, sequences not expanded. */
    public List<Stmt> getUnExpandedStatements() {
        return Collections.unmodifiableList(stmts);
    }

    /** Replaces the statements of this block. */
    public void setStatements(List<Stmt> newStmts) {
        // Clears before copying, so the given list replaces the contents rather than being
        // appended.
        stmts.clear();
        stmts.addAll(newStmts);
    }

    @Override
    public void accept(IStatementContainerVisitor v) {
        // Visits the raw entries, so a StmtSequence reaches the visitor as one statement.
        for (Stmt s : stmts) {
            v.visit(s);
        }
    }

    /**
     * Refactors the block as a method body: every statement is visited with the context, and the
     * context may move runs of statements into helper methods.
     */
    public void refactor(RefactorContext ctxt) {
        ctxt.refactorBlock(this);
    }

    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic) {
        // Iterates a fresh flattened copy and skips statements already marked refactored.
        for (Stmt s : getStatements()) {
            if (!s.isRefactored()) {
                s.doRefactorStatement(context, type, instance, isStatic);
            }
        }
    }

    /** The Janino statements of the contents, in order; statements that produce nothing are skipped. */
    public List<Java.BlockStatement> createBlockStatements(OptimizationContext opCtxt) throws CompileException {
        List<Java.BlockStatement> res = new ArrayList<>();
        for (Stmt s : getStatements()) {
            Java.BlockStatement bs = s.createBlockStatement(opCtxt);
            // A null result, as Comment returns when it emits nothing, is left out.
            if (bs != null) {
                res.add(bs);
            }
        }
        return res;
    }

    @Override
    public Java.Block createBlockStatement(OptimizationContext opCtxt) throws CompileException {
        Java.Block block = new Java.Block(getLocation());
        block.addStatements(createBlockStatements(opCtxt));
        return block;
    }

    @Override
    public String toString() {
        return "Block " + (name == null ? "" : name) + " (" + stmts.size() + " statements)";
    }
}
