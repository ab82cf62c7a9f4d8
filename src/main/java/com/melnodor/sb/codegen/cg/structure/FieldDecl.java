package com.melnodor.sb.codegen.cg.structure;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.IAnnotateable;
import com.melnodor.sb.codegen.cg.IAssignable;
import com.melnodor.sb.codegen.cg.IBuilder;
import com.melnodor.sb.codegen.cg.IClassPart;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.util.Util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * A Field Declaration.
 */
public class FieldDecl
        extends VarDecl
        implements IClassPart, IAssignable, IAnnotateable {

    /** A zero length array of FieldDecls. */
    public static final FieldDecl[] EMPTY_FIELD_DECL_ARRAY = new FieldDecl[0];
    /**
     * A linked set drops a repeated annotation and keeps the order in which annotations were
     * added, so the emitted order is stable.
     */
    private final Set<Type> annos = new LinkedHashSet<Type>();
    private final int modifiers;

    /**
     * Create a new field without a value.
     * @param type
     * @param name
     * @param modifiers
     * @see Modifier
     */
    public FieldDecl(Class<?> type, String name, int modifiers) {
        this(type, name, modifiers, null);
    }

    /**
     * Create a field with a value.
     * @param type
     * @param name
     * @param value
     * @see Modifier
     */
    public FieldDecl(Class<?> type, String name, int modifiers, Expr value) {
        this(Type.forClass(type), name, modifiers, value);
    }

    /**
     * Create a field of a given type and name without a value.
     * @param type
     * @param name
     */
    public FieldDecl(Type type, String name, int modifiers) {
        this(type, name, modifiers, null);
    }

    /**
     *
     * @param type
     * @param name
     * @param modifiers
     * @param value the value (may be null)
     */
    public FieldDecl(Type type, String name, int modifiers, Expr value) {
        super(type, name, value);
        // A null name is accepted. Otherwise the name must be a valid Java identifier with no
        // colon, and this is checked only when assertions are enabled.
        assert name == null
                || (!name.contains(":") && Util.isValidIdentifier(name)) : MessageFormat
                .format("\"{0}\" is not a valid field", name);
        this.modifiers = modifiers;
    }

    /**
     * Access the modifiers of this field.
     *
     * @return the modifiers of this field.
     * @see Modifier
     */
    public int getModifiers() {
        return modifiers;
    }

    /**
     * Create a declaration object.
     *
     * @return Declaration object.
     */
    @Override
    public FieldDecl copyDeclaration() {
        // The copy carries the type, name and modifiers only. The value and any added annotations
        // are not carried over.
        return new FieldDecl(getType(), getName(), modifiers);
    }

    /**
     * Call with <code><i>object</i>.<i>field</i> = <i>expr</i></code>
     *
     * @param object
     * @param expr
     * @return statment
     */
    public Stmt assign(final Expr object, final Expr expr) {

        assert object != null;

        return new Stmt() {

            @Override
            protected void refactorStatement(RefactorContext context,
                    Type returnType,
                    Expr ins,
                    boolean startNewMethod) {
                // The object is refactored before the value, and each is skipped if already
                // refactored so a shared expression is not refactored twice.
                if (!object.isRefactored()) {
                    object.doRefactorStatement(context, returnType, ins,
                            startNewMethod);
                }
                if (!expr.isRefactored()) {
                    expr.doRefactorStatement(context, returnType, ins,
                            startNewMethod);
                }
            }

            @Override
            public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt)
                    throws CompileException {

                // Emits "object.name = expr" with the field selected explicitly on the given
                // object.
                return new Java.ExpressionStatement(new Java.Assignment(getLocation(),
                        FieldDecl.this.createLValue(object, opCtxt), "=", expr
                        .createRValue(opCtxt)));
            }
        };
    }

    /**
     * Call with <code><i>staticClass</i>.<i>field</i> = <i>expr</i></code>
     *
     * @param staticClass
     * @param expr
     * @return statment
     */
    public Stmt assign(final Type staticClass, final Expr expr) {

        return new Stmt() {

            @Override
            protected void refactorStatement(RefactorContext context,
                    Type returnType,
                    Expr ins,
                    boolean startNewMethod) {
                // A static target has no receiver expression, so only the assigned value needs
                // refactoring.
                if (!expr.isRefactored()) {
                    expr.doRefactorStatement(context, returnType, ins,
                            startNewMethod);
                }
            }

            @Override
            public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt)
                    throws CompileException {

                // Emits "pkg.Outer.name = expr" using the fully qualified type name, so the class
                // need not be in scope.
                return new Java.ExpressionStatement(new Java.Assignment(getLocation(),
                        FieldDecl.this.createLValue(staticClass, opCtxt), "=", expr
                        .createRValue(opCtxt)));
            }
        };
    }

    @Override
    public Java.Lvalue createLValue(OptimizationContext opCtxt) throws CompileException {
        // Both the ref case and non-ref case need to return the same type.
        // An AmbiguousName refers to something in the current scope,
        // while a redirected instance is selected explicitly.
        Java.Lvalue lValue;
        // A redirected instance forces an explicit "instance.name" access. Otherwise the bare name
        // is resolved by whatever is in scope where the code is emitted.
        if (getRedirectedInstance() != null) {
            lValue = createLValue(getRedirectedInstance(), opCtxt);
        }
        else {
            lValue = new Java.AmbiguousName(getLocation(), new String[] { getName() });
        }
        return lValue;
    }

    private Java.Lvalue createLValue(Expr object, OptimizationContext opCtxt) throws CompileException {
        return new Java.FieldAccessExpression(getLocation(), object
                .createRValue(opCtxt), getName());
    }

    private Java.Lvalue createLValue(Type type, OptimizationContext opCtxt) throws CompileException {
        return new Java.FieldAccessExpression(getLocation(), type
                .getFullyQualifiedTypeName(opCtxt), getName());
    }

    /**
     * Refer to the field in the context of the given object.
     *
     * @param obj
     * @return new variable
     */
    public VarDecl ref(final Expr obj) {

        assert obj != null : "ref object is null";

        // Checked again outside the assert so a null object is rejected even when assertions are
        // disabled.
        if (obj == null) {
            throw new UnsupportedOperationException("obj is null");
        }

        // The returned variable is an access path, not a new declaration. Both reads and writes
        // emit "obj.name" against this field's name.
        return new VarDecl(getType()) {

            @Override
            public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
                // Reading goes through the same field access as writing, so both sides of an
                // assignment render identically.
                return createLValue(opCtxt);
            }

            @Override
            protected void refactorStatement(RefactorContext context,
                    Type returnType,
                    Expr ins,
                    boolean startNewMethod) {
                if (!obj.isRefactored()) {
                    obj.doRefactorStatement(context, returnType, ins,
                            startNewMethod);
                }
            }

            @Override
            public Java.Lvalue createLValue(OptimizationContext opCtxt) throws CompileException {

                return new Java.FieldAccessExpression(getLocation(), obj
                        .createRValue(opCtxt), FieldDecl.this.getName());
            }
        };
    }

    boolean isStatic() {
        return Modifier.isStatic(modifiers);
    }

    /**
     * Generate the abstract syntax tree for the field.
     *
     * @param decl
     *        declaration to add the field to.
     * @param opCtxt optimization context
     */
    @Override
    public void addToDeclaration(Java.AbstractTypeDeclaration decl, OptimizationContext opCtxt)
            throws CompileException {
        assert decl instanceof Java.AbstractClassDeclaration;

        Java.AbstractClassDeclaration cdecl = (Java.AbstractClassDeclaration) decl;
        // FINAL is added when the base declaration is final even if the modifier bits lack it. The
        // field carries no doc comment.
        Java.FieldDeclaration field = new Java.FieldDeclaration(getLocation(), null,
                JaninoUtil.convertModifiersAndAnotations(isFinal() ? Modifier.FINAL | modifiers
                        : modifiers,
                        getAnnotations(),
                        opCtxt,
                        getLocation()),
                JaninoUtil.convertType(getType(), opCtxt),
                new Java.VariableDeclarator[] { super.getVariableDeclarator(opCtxt) });

        cdecl.addFieldDeclaration(field);
    }

    /**
     * Return an array reference to this object, using the given object and index.
     *
     * @param object
     * @param index
     * @return the array ref expression
     */
    public Op.ArrayRef arrayElement(Expr object, Expr index) {
        assert object != null;
        return new Op.ArrayRef(ref(object), index);
    }

    /**
     * Determines if the field is final or not.
     *
     * @return If it's final or not.
     */
    @Override
    public boolean isFinal() {
        // The field counts as final if either the base declaration says so or the modifier bits
        // include FINAL.
        return super.isFinal() || Modifier.isFinal(modifiers);
    }

    @Override
    public void addAnnotation(Class<? extends Annotation> clazz) {
        this.annos.add(Type.forClass(clazz));
    }

    @Override
    public List<Type> getAnnotations() {
        // Returns a copy, so callers cannot change the annotation set through it.
        return new ArrayList<>(this.annos);
    }

    public static class Builder extends AbstractVarDeclBuilder implements IBuilder<FieldDecl> {

        /**
         * Given the mask of modifiers Java allows on a field.
         */
        private final ModifierBuilder modifierBuilder = new ModifierBuilder(Modifier.fieldModifiers());
        private Expr value;

        public Builder(Type type, String name) {
            super(type, name);
        }

        public Builder withModifiers(Consumer<ModifierBuilder> builderConfiguration) {
            builderConfiguration.accept(this.modifierBuilder);
            return this;
        }

        public Builder withDefault(Expr defaultValue) {
            // The default may be set at most once. This is checked only when assertions are
            // enabled.
            assert value == null;
            this.value = defaultValue;
            return this;
        }

        @Override
        public FieldDecl build() {
            return new FieldDecl(this.getType(), this.getName(), this.modifierBuilder.getModifier(), this.value);
        }
    }
}
