/*
 * Represents a call on a named type, such as Type.method(args), and converts it into a Janino
 * MethodInvocation whose target is built from the callee's name components. Refactoring passes the
 * context to each argument in order, while the callee and method name stay fixed from
 * construction.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * Type.method(args)
 */
public class StaticMethodCall extends Expr {
    private final Type callee;
    private final String methodName;
    private final Expr[] exprs;

    public StaticMethodCall(Class<?> callee, String methodName, Expr... exprs) {
        this(Type.forClass(callee), methodName, exprs);
    }

    public StaticMethodCall(Type callee, String methodName, Expr... exprs) {
        // No return type is passed, so the expression's type is null unless the four-argument
        // constructor is used.
        this(callee, methodName, (Type) null, exprs);
    }

    public StaticMethodCall(Type callee, String methodName, Type returnType, Expr... exprs) {
        super(returnType);
        this.callee = callee;
        this.methodName = methodName;
        // Null exprs becomes the shared empty array, so the argument loop and the conversion never
        // meet null.
        this.exprs = exprs == null ? EMPTY_EXPR_ARRAY : exprs;
    }

    public Type getCallee() {
        return callee;
    }

    public String getMethodName() {
        return methodName;
    }

    public Expr[] getExprs() {
        return exprs;
    }

    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic) {
        for (Expr e : exprs) {
            if (!e.isRefactored()) {
                e.doRefactorStatement(context, type, instance, isStatic);
            }
        }
    }

    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
        // The callee becomes an AmbiguousName made of its components, leaving Janino to resolve
        // the dotted name when it compiles; the Type itself is not converted through convertType
        // here.
        return new Java.MethodInvocation(getLocation(), new Java.AmbiguousName(getLocation(), callee.getComponents(opCtxt)),
                methodName, JaninoUtil.convertToRvalues(exprs, opCtxt));
    }

    @Override
    public String toString() {
        return callee + "." + methodName + "(...)";
    }
}
