/*
 * Emits a this reference, qualified by an enclosing type when one is given, unless refactoring has
 * redirected it to another expression. refactorStatement records the instance passed for a static
 * helper. From then on createRValue emits that expression instead.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * "this", or "Outer.this" when built with the type of an enclosing class. During refactoring into
 * helper methods the reference is replaced by the instance passed to the helper.
 */
public class This extends Expr {
    private final Type qualifier;
    private Expr redirected;

    public This() {
        this((Type) null);
    }

    public This(Type qualifier) {
        // The qualifier doubles as the expression type, so a plain this has a null type.
        super(qualifier);
        this.qualifier = qualifier;
    }

    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic) {
        // Only static refactoring targets redirect, and never to this expression itself; once set,
        // redirected is never cleared here, so every later createRValue emits the instance.
        if (isStatic && instance != null && instance != this) {
            redirected = instance;
        }
    }

    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
        if (redirected != null) {
            return redirected.createRValue(opCtxt);
        }
        if (qualifier != null) {
            return new Java.QualifiedThisReference(getLocation(), JaninoUtil.convertType(qualifier, opCtxt));
        }
        return new Java.ThisReference(getLocation());
    }

    @Override
    public String toString() {
        return qualifier == null ? "this" : qualifier + ".this";
    }
}
