/*
 * Models a bare continue statement in the generated code tree: it holds no expressions, so
 * refactoring has nothing to visit, and generation always yields an unlabelled Janino continue.
 */
package com.melnodor.sb.codegen.cg.control;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.stmt.Stmt;

import org.codehaus.janino.Java;

/**
 * continue;
 */
public class Continue extends Stmt {

    public Continue() {
        markStayInParent();
    }

    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic) {
    }

    @Override
    public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) {
        // The null label gives a plain continue, which jumps to the next iteration of the
        // innermost enclosing loop.
        return new Java.ContinueStatement(getLocation(), null);
    }
}
