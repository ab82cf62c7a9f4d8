/*
 * Represents a constructor as a MethodDecl with no return type, named by the last component of the
 * class's type, and keeps the class it belongs to.
 */
package com.melnodor.sb.codegen.cg.structure;

import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.VarDecl;

/**
 * A constructor of a generated class: a method named after the class, without a return type.
 * Constructors are never refactored.
 */
public class CtorMethodDecl extends MethodDecl {
    private final ClassDecl classDecl;

    public CtorMethodDecl(ClassDecl classDecl, int modifiers, VarDecl... args) {
        super(classDecl.getType().getLastComponent(), modifiers, (Type) null, false, args);
        this.classDecl = classDecl;
    }

    public ClassDecl getClassDecl() {
        return classDecl;
    }
}
