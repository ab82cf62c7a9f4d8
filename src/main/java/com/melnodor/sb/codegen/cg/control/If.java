/*
 * Represents an if / else-if / else chain as parallel lists of conditions and branch blocks plus
 * an optional else block. Callers add branches and fill the blocks they get back. Refactoring
 * visits each condition with its block and then the else block. Generation works recursively,
 * nesting every later branch as the else part of the one before, dropping constant-false branches
 * and ending the chain at a constant-true one.
 */
package com.melnodor.sb.codegen.cg.control;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.Stmt;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * if (c1) { ... } else if (c2) { ... } else { ... }. Each addCondition adds one branch; the else
 * block is created on first use. A branch whose condition is the constant true ends the chain, and
 * a branch whose condition is the constant false is left out.
 */
public class If extends Stmt {
    private final List<Expr> conditions = new ArrayList<>();
    private final List<Block> blocks = new ArrayList<>();
    /**
     * Stays null until getElseBlock is called; an else block that holds no statements is treated
     * as absent.
     */
    private Block elseBlock;

    /** Adds a branch and returns its block. */
    public Block addCondition(Expr cond) {
        Block b = new Block();
        conditions.add(cond);
        blocks.add(b);
        return b;
    }

    public Block getElseBlock() {
        if (elseBlock == null) {
            elseBlock = new Block();
        }
        return elseBlock;
    }

    public boolean hasElse() {
        return elseBlock != null && !elseBlock.isEmpty();
    }

    public List<Expr> getConditions() {
        return conditions;
    }

    public List<Block> getBlocks() {
        return blocks;
    }

    /** Adds this statement to the container and returns it. */
    public If addTo(IStmtContainer container) {
        container.add(this);
        return this;
    }

    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic) {
        // Conditions and blocks share an index; addCondition always appends to both, so their
        // sizes stay equal.
        for (int i = 0; i < conditions.size(); i++) {
            if (!conditions.get(i).isRefactored()) {
                conditions.get(i).doRefactorStatement(context, type, instance, isStatic);
            }
            if (!blocks.get(i).isRefactored()) {
                blocks.get(i).doRefactorStatement(context, type, instance, isStatic);
            }
        }
        if (elseBlock != null && !elseBlock.isRefactored()) {
            elseBlock.doRefactorStatement(context, type, instance, isStatic);
        }
    }

    @Override
    public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
        // When every condition is the constant false and the else block is empty, the result is
        // null.
        return build(0, opCtxt);
    }

    private Java.BlockStatement build(int i, OptimizationContext opCtxt) throws CompileException {
        if (i >= conditions.size()) {
            // After the last branch, only an else block holding statements is emitted; null here
            // means the chain has no else.
            return elseBlock == null || elseBlock.isEmpty() ? null : elseBlock.createBlockStatement(opCtxt);
        }
        // Parentheses are removed first so that a wrapped constant is still recognised by the
        // identity checks below.
        Expr cond = conditions.get(i).removeParenthesis();
        // An identity check: only the shared CG.BOOL_TRUE instance matches, and then this block is
        // emitted without an if, while all later branches and the else are dropped.
        if (cond == CG.BOOL_TRUE) {
            return blocks.get(i).createBlockStatement(opCtxt);
        }
        if (cond == CG.BOOL_FALSE) {
            return build(i + 1, opCtxt);
        }
        // Example: conditions [a, BOOL_FALSE, b] with a filled else yields if (a) {...} else if
        // (b) {...} else {...}, since the false branch is skipped.
        Java.BlockStatement rest = build(i + 1, opCtxt);
        return new Java.IfStatement(getLocation(), cond.createRValue(opCtxt), blocks.get(i).createBlockStatement(opCtxt), rest);
    }
}
