/*
 * Models a class instance creation and turns it into a Janino NewClassInstance node. The
 * constructors turn a null argument array into EMPTY_EXPR_ARRAY. refactorStatement passes the
 * refactoring context to the outer instance and then to each argument. createRValue converts them
 * in that same order and picks either the plain form or the outer-qualified form.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * new Type(args), or outer.new Type(args) for an inner class.
 */
public class New extends Expr {
    private Expr outer;
    private final Expr[] args;

    public New(Type type, Expr... args) {
        // The cast selects the three-argument constructor, so this creation has no outer instance.
        this((Expr) null, type, args);
    }

    public New(Class<?> clazz, Expr... args) {
        this((Expr) null, Type.forClass(clazz), args);
    }

    public New(Expr outer, Type type, Expr... args) {
        super(type);
        this.outer = outer;
        // Null args becomes the shared empty array, so the refactoring loop and the conversion
        // never meet null.
        this.args = args == null ? EMPTY_EXPR_ARRAY : args;
    }

    public Expr[] getArgs() {
        return args;
    }

    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic) {
        // Visits the outer instance before the arguments and skips any expression already marked
        // refactored.
        if (outer != null && !outer.isRefactored()) {
            outer.doRefactorStatement(context, type, instance, isStatic);
        }
        for (Expr e : args) {
            if (!e.isRefactored()) {
                e.doRefactorStatement(context, type, instance, isStatic);
            }
        }
    }

    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
        if (outer != null) {
            // a qualified creation names the inner class by its simple name
            return new Java.NewClassInstance(getLocation(), outer.createRValue(opCtxt),
                    new Java.ReferenceType(getLocation(), new String[] {getType().getLastComponent()}, null),
                    JaninoUtil.convertToRvalues(args, opCtxt));
        }
        // With no outer instance the whole type is converted, so the created class is named by its
        // full type rather than its last component.
        return new Java.NewClassInstance(getLocation(), null, JaninoUtil.convertType(getType(), opCtxt),
                JaninoUtil.convertToRvalues(args, opCtxt));
    }

    @Override
    public String toString() {
        return "new " + getType() + "(...)";
    }
}
