/*
 * Models a class literal such as Foo.class: the expression's own type is Class, while the named
 * type is kept separately and converted through JaninoUtil only when the code is generated.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * Type.class
 */
public class ClassLiteralRef extends Expr {
    private final Type referenced;

    public ClassLiteralRef(Type referenced) {
        // The expression is typed as the raw Class for any referenced type.
        super(Type.forClass(Class.class));
        this.referenced = referenced;
    }

    public Type getReferencedType() {
        return referenced;
    }

    /**
     * Nothing to refactor: the node holds a type, not sub-expressions.
     */
    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic) {
    }

    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
        return new Java.ClassLiteral(getLocation(), JaninoUtil.convertType(referenced, opCtxt));
    }

    @Override
    public String toString() {
        return referenced + ".class";
    }
}
