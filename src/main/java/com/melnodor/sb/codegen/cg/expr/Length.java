/*
 * Models the length of an array expression; it is always typed int, refactors its array operand
 * and generates a Janino array-length access.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * array.length
 */
public class Length extends Expr {
    private final Expr array;

    public Length(Expr array) {
        super(Type.INT);
        this.array = array;
    }

    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic) {
        if (!array.isRefactored()) {
            array.doRefactorStatement(context, type, instance, isStatic);
        }
    }

    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
        // The array expression is emitted again for each use of this node; For.fromArray first
        // stores an array of known type in a local so that it is evaluated only once.
        return new Java.ArrayLength(getLocation(), array.createRValue(opCtxt));
    }

    @Override
    public String toString() {
        return array + ".length";
    }
}
