/*
 * Builds a switch statement from a selector expression, parallel lists of case labels and case
 * blocks, and an optional default block. Refactoring visits the selector, then the case blocks in
 * order and then the default block; the labels themselves are not visited. Generation emits one
 * group per case in the order the cases were added, with the default group always last.
 */
package com.melnodor.sb.codegen.cg.control;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.Stmt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * switch (selector) { case v: ... default: ... }. Case blocks fall through unless they end in a
 * Break or Return, as in Java.
 */
public class Switch extends Stmt {
    private final Expr selector;
    private final List<Expr> labels = new ArrayList<>();
    private final List<Block> blocks = new ArrayList<>();
    /**
     * Created on the first call to addDefault; later calls return the same block, so there is at
     * most one default.
     */
    private Block defaultBlock;

    public Switch(Expr selector) {
        this.selector = selector;
    }

    /** Adds "case label:" and returns its statements. */
    public Block addCase(Expr label) {
        Block b = new Block();
        // Labels and blocks are appended together, so index i in one matches index i in the other;
        // repeated labels are not checked here.
        labels.add(label);
        blocks.add(b);
        return b;
    }

    public Block addDefault() {
        if (defaultBlock == null) {
            defaultBlock = new Block();
        }
        return defaultBlock;
    }

    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic) {
        if (!selector.isRefactored()) {
            selector.doRefactorStatement(context, type, instance, isStatic);
        }
        for (Block b : blocks) {
            if (!b.isRefactored()) {
                b.doRefactorStatement(context, type, instance, isStatic);
            }
        }
        if (defaultBlock != null && !defaultBlock.isRefactored()) {
            defaultBlock.doRefactorStatement(context, type, instance, isStatic);
        }
    }

    @Override
    public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
        List<Java.SwitchStatement.SwitchBlockStatementGroup> groups = new ArrayList<>();
        for (int i = 0; i < labels.size(); i++) {
            List<Java.Rvalue> caseLabels = new ArrayList<>();
            caseLabels.add(labels.get(i).createRValue(opCtxt));
            // Each group holds exactly one label and a single statement, the case Block itself;
            // false marks the group as not being the default.
            groups.add(new Java.SwitchStatement.SwitchBlockStatementGroup(getLocation(), caseLabels, false,
                    Collections.<Java.BlockStatement>singletonList(blocks.get(i).createBlockStatement(opCtxt))));
        }
        // The default group is placed after all cases whatever order addCase and addDefault were
        // called in, and it is emitted even when its block is empty.
        if (defaultBlock != null) {
            groups.add(new Java.SwitchStatement.SwitchBlockStatementGroup(getLocation(),
                    Collections.<Java.Rvalue>emptyList(), true,
                    Collections.<Java.BlockStatement>singletonList(defaultBlock.createBlockStatement(opCtxt))));
        }
        return new Java.SwitchStatement(getLocation(), selector.createRValue(opCtxt), groups);
    }
}
