/*
 * Models a for loop whose init statement, condition and update expression are fixed at
 * construction, while the statements added through the container methods go into a body Block
 * owned by the loop. fromArray and forCounter build the two common loop shapes and record the
 * counter and, for arrays, the element access that callers use inside the body. Refactoring visits
 * init, condition, update and then the body, skipping parts already refactored. Generation
 * converts each part to Janino and leaves absent parts null.
 */
package com.melnodor.sb.codegen.cg.control;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStatementContainerVisitor;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Length;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.Stmt;

import java.util.List;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * for (init; cond; update) { ... }
 */
public class For extends Stmt implements IStmtContainer {
    private final Stmt init;
    private final Expr cond;
    private final Expr update;
    private final Block body = new Block();
    /**
     * Set only when init is a VarDecl; for any other init, getCounter returns null.
     */
    private VarDecl counter;
    /**
     * Set only by fromArray; loops made by the constructor or forCounter return null from
     * getElement.
     */
    private Op.ArrayRef element;

    public For(Stmt init, Expr cond, Expr update) {
        this.init = init;
        this.cond = cond;
        this.update = update;
        if (init instanceof VarDecl) {
            counter = (VarDecl) init;
        }
    }

    /**
     * A loop over the indexes of an array: for (int i = 0; i < array.length; ++i). When the array
     * expression has a known type it is first stored in a local variable added to block, so it is
     * evaluated once. getElement() is array[i].
     */
    public static For fromArray(IStmtContainer block, Expr array) {
        Expr arr = array;
        // The array goes into a final local only when its type is known to be an array and it is
        // not already a variable; otherwise the given expression is used as it is, both in the
        // length test and in the element access.
        if (array.getType() != null && array.getType().isArray() && !(array instanceof VarDecl)) {
            // The declaration is added to block ahead of the loop, and the VarDecl returned by add
            // then stands for the array; the loop itself is not added here, so the caller adds it
            // after this declaration.
            arr = block.add(new VarDecl(array.getType(), JaninoUtil.makeUniqueVariable("array"), array).setFinal());
        }
        VarDecl i = new VarDecl(Type.INT, JaninoUtil.makeUniqueVariable("i"), CG.literal(0));
        // The same VarDecl serves as the init, as the operand of the condition and as the operand
        // of the update, and the constructor records it as the counter.
        For f = new For(i, Op.LT(i, new Length(arr)), Op.PREINCR(i));
        f.element = new Op.ArrayRef(arr, i);
        return f;
    }

    /**
     * A counting loop: ascending runs from start while below end (start, start+1, ..., end-1);
     * descending runs from start while above end (start, start-1, ..., end+1). getCounter() is the
     * loop variable.
     */
    public static For forCounter(Expr start, Expr end, IStmtContainer block, boolean ascending) {
        VarDecl i = new VarDecl(Type.INT, JaninoUtil.makeUniqueVariable("i"), start);
        // Example: start 10, end 0, descending gives i = 10, 9, ..., 1, and the loop stops once i
        // is 0; ascending with start 0 and end 3 gives 0, 1, 2.
        return ascending ? new For(i, Op.LT(i, end), Op.PREINCR(i)) : new For(i, Op.GT(i, end), Op.PREDECR(i));
    }

    public Expr getCounter() {
        return counter;
    }

    /** array[i] of a loop made by fromArray. */
    public Op.ArrayRef getElement() {
        return element;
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
        // Order is init, condition, update, body; each part is visited only while it is not yet
        // refactored, so a part shared with other nodes is refactored only once.
        if (init != null && !init.isRefactored()) {
            init.doRefactorStatement(context, type, instance, isStatic);
        }
        if (cond != null && !cond.isRefactored()) {
            cond.doRefactorStatement(context, type, instance, isStatic);
        }
        if (update != null && !update.isRefactored()) {
            update.doRefactorStatement(context, type, instance, isStatic);
        }
        if (!body.isRefactored()) {
            body.doRefactorStatement(context, type, instance, isStatic);
        }
    }

    @Override
    public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
        // A null init, condition or update becomes null in the Janino node, so for (;;) is
        // possible; the single update is wrapped in a one-element array because Janino takes a
        // list of update expressions.
        return new Java.ForStatement(getLocation(), init == null ? null : init.createBlockStatement(opCtxt),
                cond == null ? null : cond.createRValue(opCtxt),
                update == null ? null : new Java.Rvalue[] {update.createRValue(opCtxt)},
                body.createBlockStatement(opCtxt));
    }
}
