/*
 * Models a reference to an enum constant as a static field access on the constant's declaring enum
 * type, keeping the Java constant itself and emitting only its name.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * A reference to an enum constant: EnumType.NAME
 */
public class EnumRef extends Expr {
    private final Enum<?> value;

    public EnumRef(Enum<?> value) {
        // getDeclaringClass rather than getClass, so a constant with its own body is still typed
        // as the enum itself.
        super(Type.forClass(value.getDeclaringClass()));
        this.value = value;
    }

    public Enum<?> getValue() {
        return value;
    }

    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic) {
    }

    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
        // Only the constant's name goes into the output; the generated code reaches it through the
        // fully qualified name of its type.
        return new Java.FieldAccessExpression(getLocation(), getType().getFullyQualifiedTypeName(opCtxt), value.name());
    }

    @Override
    public String toString() {
        return getType() + "." + value.name();
    }
}
