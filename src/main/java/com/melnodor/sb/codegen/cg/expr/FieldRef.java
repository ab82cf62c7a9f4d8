/*
 * Models a field access in one of three forms: a bare field name, a field of an instance
 * expression, or a static field of a type. createLValue picks the form by checking first whether
 * both the object and the static type are missing, then whether the static type is missing. The
 * object expression can be filled in late: refactoring copies the supplied reference into it when
 * none was given. assign returns a statement that writes a value into this field, and reading the
 * field reuses the lvalue because a Janino lvalue also serves as an rvalue.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.IAssignable;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.stmt.Stmt;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public class FieldRef extends Expr implements IAssignable {
    /**
     * Not final, because refactoring may set it after construction.
     */
    private Expr expr;
    private Type staticallyContainingType; // If specified, and expr is null, field is static
    private final String fieldName;

    public FieldRef(String field) {
        this((Expr) null, field);
    }

    public FieldRef(Type type, String field) {
        this.staticallyContainingType = type;
        this.fieldName = field;
    }

    public FieldRef(Expr expr, String field) {
        this.expr = expr;
        this.fieldName = field;
    }

    public Expr getObject() {
        return this.expr;
    }

    public String getName() {
        return this.fieldName;
    }

    /**
     * Unlike the assign statement below, this recurses into an existing object without checking
     * isRefactored first.
     */
    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr reference,
            boolean isStatic) {
        if (this.expr == null && reference != null) {
            this.expr = reference; // Fills in what is left from the constructor, if applicable
        } else if (this.expr != null) {
            this.expr.doRefactorStatement(context, type, reference, isStatic);
        }
    }

    @Override
    public Stmt assign(final Expr value) {
        return new Stmt() {
            @Override
            public void refactorStatement(RefactorContext context, Type type, Expr reference,
                    boolean isStatic) {
                // Nested nodes are refactored only when not yet refactored, so an expression
                // shared by several statements is processed once.
                if (FieldRef.this.expr == null && reference != null) {
                    FieldRef.this.expr = reference; // Fills in what is left from the constructor,
                    // if applicable
                } else if (FieldRef.this.expr != null && !FieldRef.this.expr.isRefactored()) {
                    FieldRef.this.expr.doRefactorStatement(context, type, reference, isStatic);
                }
                if (!value.isRefactored()) {
                    value.doRefactorStatement(context, type, reference, isStatic);
                }
            }

            @Override
            public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt)
                    throws CompileException {
                // Emits a plain assignment of the form target = value.
                return new Java.ExpressionStatement(new Java.Assignment(getLocation(), FieldRef.this
                        .createLValue(opCtxt), "=", value.createRValue(opCtxt)));
            }
        };
    }

    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
        return createLValue(opCtxt);
    }

    @Override
    public Java.Lvalue createLValue(OptimizationContext opCtxt) throws CompileException {
        Java.Lvalue lValue;
        // A static containing type takes priority whenever it is set, even if refactoring later
        // filled in expr, because only a missing static type leads to the instance form.
        if (this.expr == null && this.staticallyContainingType == null) {
            lValue = new Java.AmbiguousName(getLocation(), new String[] {this.fieldName});
        } else if (this.staticallyContainingType == null) {
            lValue = new Java.FieldAccessExpression(getLocation(), this.expr.createRValue(opCtxt),
                    this.fieldName);
        } else {
            lValue = new Java.FieldAccessExpression(getLocation(), this.staticallyContainingType
                    .getFullyQualifiedTypeName(opCtxt), this.fieldName);
        }

        return lValue;
    }

    @Override
    public Op.ArrayRef arrayElement(final Expr index) {
        return new Op.ArrayRef(this, index);
    }
}
