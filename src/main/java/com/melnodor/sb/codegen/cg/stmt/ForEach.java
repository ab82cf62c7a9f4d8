/*
 * Builds an enhanced for loop over container with a final loop variable, and turns it into Janino
 * code in one of two shapes. Statements added to it go into its own body Block. Once
 * removeAndContinue has been called, createBlockStatement emits an explicit iterator loop instead.
 * removeAndContinue must therefore be called before the loop is converted.
 */
package com.melnodor.sb.codegen.cg.stmt;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.ObjectPoolGenerator;
import com.melnodor.sb.codegen.cg.control.Continue;
import com.melnodor.sb.codegen.cg.control.While;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.IStatementContainerVisitor;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;

import java.util.Iterator;
import java.util.List;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * for (final ElementType v : container) { ... } over an array or an Iterable. Once
 * removeAndContinue is used, the loop runs on the container's Iterator instead, so the current
 * element can be removed.
 */
public class ForEach extends Stmt implements IStmtContainer {
    private final Expr container;
    private final VarDecl variable;
    private final Block body = new Block();
    private VarDecl iterator;

    public ForEach(Expr container, Type elementType) {
        this.container = container;
        // The variable is final, so the body cannot reassign it; the iterator form redeclares it
        // with the same name.
        this.variable = new VarDecl(elementType, JaninoUtil.makeUniqueVariable("element")).setFinal();
    }

    /** The loop variable. */
    public VarDecl getVariable() {
        return variable;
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

    /**
     * A statement that removes the current element from the container (through its iterator),
     * gives it back to pool (may be null), and goes on with the next element.
     */
    public Stmt removeAndContinue(ObjectPoolGenerator pool) {
        // The iterator variable is created once and shared by every removal statement, so all of
        // them remove through the same iterator.
        if (iterator == null) {
            iterator = new VarDecl(Type.forClass(Iterator.class), JaninoUtil.makeUniqueVariable("iterator"),
                    container.call("iterator"));
        }
        Block b = new Block();
        // Removes through the iterator, then optionally frees the element, then continues, so
        // nothing after it in the body runs for the removed element.
        b.add(iterator.ref().call("remove"));
        if (pool != null) {
            pool.free(b, variable.ref());
        }
        b.add(new Continue());
        return b;
    }

    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic) {
        if (!container.isRefactored()) {
            container.doRefactorStatement(context, type, instance, isStatic);
        }
        if (!body.isRefactored()) {
            body.doRefactorStatement(context, type, instance, isStatic);
        }
    }

    @Override
    public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
        if (iterator != null) {
            Block outer = new Block();
            outer.add(iterator);
            // Emits { Iterator it = container.iterator(); while (it.hasNext()) { final T v = (T)
            // it.next(); body } }, so body references to the loop variable still resolve.
            While loop = outer.add(new While(iterator.ref().call("hasNext")));
            // Same type and name as variable, so the body needs no rewriting; the cast is needed
            // because the raw Iterator's next() returns Object.
            loop.add(new VarDecl(variable.getType(), variable.getName(),
                    new Cast(variable.getType(), iterator.ref().call("next"))).setFinal());
            loop.add(body);
            return outer.createBlockStatement(opCtxt);
        }
        return new Java.ForEachStatement(getLocation(), variable.getParameterDeclarator(opCtxt),
                container.createRValue(opCtxt), body.createBlockStatement(opCtxt));
    }
}
