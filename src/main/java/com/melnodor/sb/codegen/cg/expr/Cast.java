/*
 * Models an explicit cast whose target is the node's own type; refactoring goes into the operand,
 * and generation wraps the Janino cast in parentheses.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * (Type) expr
 */
public class Cast extends Expr {
    private final Expr expr;

    public Cast(Type type, Expr expr) {
        super(type);
        this.expr = expr;
    }

    public Cast(Class<?> clazz, Expr expr) {
        this(Type.forClass(clazz), expr);
    }

    public Expr getExpr() {
        return expr;
    }

    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic) {
        if (!expr.isRefactored()) {
            expr.doRefactorStatement(context, type, instance, isStatic);
        }
    }

    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
        // The parentheses keep the cast together when the result is itself used as an operand or a
        // call target, e.g. ((String) o).length() rather than (String) o.length().
        return new Java.ParenthesizedExpression(getLocation(),
                new Java.Cast(getLocation(), JaninoUtil.convertType(getType(), opCtxt), expr.createRValue(opCtxt)));
    }

    @Override
    public String toString() {
        return "((" + getType() + ") " + expr + ")";
    }
}
