/*
 * Models a local variable or parameter of generated code and emits its Janino forms: declaration
 * statement, declarator, formal parameter, a name for reading and writing, and assignments. A
 * VarDecl can be pointed at a replacement through setDirectedVar, after which most emitting and
 * assignment methods forward to that replacement, so code holding the original object produces
 * output for the other one. Refactoring walks the initializer and records a redirected instance
 * taken from the RefactorContext. Builder gathers type, name, initializer and modifiers before
 * build creates the VarDecl.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.IAssignable;
import com.melnodor.sb.codegen.cg.IBuilder;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.codegen.cg.structure.ModifierBuilder;

import java.lang.reflect.Modifier;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * Represents a variable defined in the code
 *
 */
public class VarDecl extends Expr implements IAssignable {
    /** Convenient array for variable declarations with no Args */
    public static final VarDecl[] NO_ARGS = {};

    /**
     * Shared by all instances and threads; it maps each toString text to one String instance, so
     * equal representations can share a single object.
     */
    private static final ConcurrentMap<String,String> CANONIC_STRING_REP = new ConcurrentHashMap<>();

    private final Type type;
    private final Expr expr;
    /**
     * Set from the same constructor argument as expr, so both fields hold the same object; the
     * isRefactored checks in refactorStatement keep it from being refactored twice.
     */
    private final Expr initialVal;
    private final String name;
    /**
     * Changed only by setFinal; it decides whether the declaration and parameter carry the final
     * modifier.
     */
    private boolean isFinal;
    /**
     * Built lazily by toString and possibly swapped for the cached instance by
     * cacheStringRepresentation.
     */
    private String toStringRep;

    /**
     * Stays null until refactorStatement or an assignment statement's refactor asks the
     * RefactorContext for it.
     */
    private Expr redirectedInstance = null;
    /**
     * When non-null, declaration, assignment and reference methods delegate to this variable
     * instead of using this one.
     */
    private VarDecl replacementVar = null;

    public VarDecl(Class<?> clazz) {
        this(clazz, (String)null);
    }

    public VarDecl(Class<?> clazz, String name) {
        this(clazz, name, null);
    }
    public VarDecl(Class<?> clazz, String name, Expr initialization) {
    	this(Type.forClass(clazz), name, initialization);
    }

    public VarDecl(Type type) {
        this(type, (String)null);
    }

    public VarDecl(Type type, String name) {
        this(type, name, null);
    }

    /**
     * Copies type, name and initializer but not the final flag, replacement or redirected
     * instance; because type and name match, the copy equals the source.
     */
    public VarDecl(final VarDecl from) {
        this(from.type, from.name, from.expr);
    }

    public VarDecl(Type type, String name, Expr initialization) {
        super(type);
        this.type = type;
        // A null name is replaced by a generated unique one, so name is never null afterwards,
        // which equals, hashCode and toString depend on.
        this.name = name == null ? JaninoUtil.makeUniqueVariable("") : name;
        this.expr = initialization;
        this.initialVal = initialization;
    }

    /**
     * From here on, assign, assignment, ref, addTo, arrayElement, the declarator methods and the
     * rvalue, lvalue and statement builders all forward to var.
     */
    public void setDirectedVar(VarDecl var) {
        this.replacementVar = var;
    }

    public final Expr getRedirectedInstance() { return redirectedInstance; }

    /**
     * toString runs first so toStringRep is filled; putIfAbsent returns an earlier equal string if
     * one was cached, and this instance then adopts that shared object, otherwise its own string
     * becomes the cached one.
     */
    public VarDecl cacheStringRepresentation() {
        String str = this.toString();
        assert str != null;
        assert str.equals(toStringRep);
        String inCache = CANONIC_STRING_REP.putIfAbsent(str, str);
        if (inCache != null) {
            this.toStringRep = inCache;
        }
        return this;
    }

    @Override
    protected void refactorStatement(RefactorContext context, final Type type, Expr instance, boolean isStatic) {
        // The initializer is refactored before the redirected instance is recorded, and an
        // expression already marked refactored is skipped.
        if (initialVal != null && !initialVal.isRefactored()) {
            initialVal.doRefactorStatement(context, type, instance, isStatic);
        }
        if (expr != null && !expr.isRefactored()) {
            expr.doRefactorStatement(context, type, instance, isStatic);
        }

        redirectedInstance = context.getRefactoredInstance(instance, this);
    }

    /**
     * @return null if no initialization
     */
    public Expr getInitialVal() {
        return initialVal;
    }

    public Java.VariableDeclarator getVariableDeclarator(OptimizationContext opCtxt) throws CompileException {
        if (replacementVar != null) {
            return replacementVar.getVariableDeclarator(opCtxt);
        }
        // Uses createArrayInitializerOrRvalue, so an array initializer in braces can appear here,
        // whereas createBlockStatement only produces an rvalue.
        return new Java.VariableDeclarator(getLocation(), name, 0, expr != null ? expr.createArrayInitializerOrRvalue(opCtxt) : null);
    }

    public Java.FunctionDeclarator.FormalParameter getParameterDeclarator(OptimizationContext opCtxt) {
        if (replacementVar != null) {
            return replacementVar.getParameterDeclarator(opCtxt);
        }
        return new Java.FunctionDeclarator.FormalParameter(getLocation(), isFinal(), JaninoUtil.convertType(getType(), opCtxt), name);
    }

    /**
     * A copy of this declaration
     */
    public VarDecl copyDeclaration() {
        // The copy keeps type and name, drops the initializer and is always final; setFinal
        // returns the fresh copy because it has no replacement.
        return new VarDecl(getType(), name).setFinal();
    }


    /**
     * Declare this VarDecl to be final (which means it can't be reassigned).
     * @see #copyDeclaration()
     */
    public VarDecl setFinal() {
        // The flag is set on this object even when a replacement exists, yet the replacement is
        // returned, so chained calls continue on the replacement without changing its flag.
        isFinal = true;
        return replacementVar == null ? this : replacementVar;
    }

    /**
     * @see #setFinal()
     */
    public boolean isFinal() {
        return isFinal;
    }

    /**
     * Creates an anonymous statement that writes expr into this variable; its refactor records the
     * redirected instance on the outer VarDecl before refactoring the value.
     */
    private Stmt doAssign(final Expr expr) {
        return new Stmt() {

            @Override
            public String toString() {
                // For a variable named count this gives "count <-- " followed by the value's own
                // text.
                return VarDecl.this.name + " <-- " + expr.toString();
            }

            @Override
            protected void refactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic) {
                VarDecl.this.redirectedInstance = context.getRefactoredInstance(instance, VarDecl.this);
                if (!expr.isRefactored()) {
                    expr.doRefactorStatement(context, type, instance, isStatic);
                }
            }

            @Override
            public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
                Java.Lvalue lValue = VarDecl.this.createLValue(opCtxt);
                Java.Rvalue rValue = expr.createRValue(opCtxt);
                return new Java.ExpressionStatement(new Java.Assignment(getLocation(), lValue, "=", rValue));
            }
        };
    }

    @Override
    public Stmt assign(final Expr expr) {
        assert (expr != null) : this;
        if (replacementVar == null) {
            return doAssign(expr);
        }
        return replacementVar.assign(expr);
    }
    /**
     * Returns an Expr that houses an assignment of a value.
     * Example: (a = 5)
     */
    public Expr assignment(final Expr valueExpr) {
        if (replacementVar != null) return replacementVar.assignment(valueExpr);
        // Unlike assign, which yields a statement, this yields an expression that can be nested
        // inside a larger one.
        return new Op.Assign(this, valueExpr);
    }


    /**
     * The name of this variable
     */
    @Deprecated
    public String getNameIfDefined() {
        return getName();
    }
    public String getName() {
        return name;
    }

    /**
     * Get a CG.Expr that can be used as a reference to this variable
     * (e.g. as a source for values in assignment operations)
     */
    public Expr ref() {
        // Follows the chain of replacements to the last one, so the reference always names the
        // variable that is actually emitted.
        return replacementVar == null ? this : replacementVar.ref();
    }

    /**
     * Add this VarDecl to a given statement block
     * @return this
     */
    public VarDecl addTo(IStmtContainer block) {
        if (replacementVar != null) return replacementVar.addTo(block);
        // Adds the declaration itself as a statement, which the block later turns into code
        // through createBlockStatement.
        block.add(this);
        return this;
    }

    /**
     * Create a reference to an element of an array variable
     */
    @Override
    public Op.ArrayRef arrayElement(Expr index) {
        if (replacementVar != null) return replacementVar.arrayElement(index);
        return new Op.ArrayRef(this, index);
    }

    @Override
    public String toString() {
        if (toStringRep == null) {
            // For type int and name i this gives the type's text, a space, then "i"; "?" appears
            // only for a null type, as name is never null.
            toStringRep = (getType() != null ? getType().toString() : "?") + " " + (name != null ? name : "?");
        }
        return toStringRep;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj instanceof VarDecl) {
            VarDecl vd = (VarDecl)obj;
            // Compares type and name only; initializer, final flag and replacement are ignored, so
            // two declarations with the same type and name are equal.
            return getType().equals(vd.getType()) && name.equals(vd.name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal declarations get equal hash codes.
        return (getType().hashCode() << 1) + name.hashCode();
    }


    @Override
    public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
		if (replacementVar != null) {
			return replacementVar.createBlockStatement(opCtxt);
		}
		// Emits a local declaration, final when isFinal is set, whose initializer comes from
		// createRValue, and null when there is none.
		return new Java.LocalVariableDeclarationStatement(getLocation(), JaninoUtil.convertModifiersAndAnotations(isFinal() ? Modifier.FINAL : 0), JaninoUtil.convertType(getType(), opCtxt), new Java.VariableDeclarator[] { new Java.VariableDeclarator(getLocation(), name, 0, expr == null ? null : expr.createRValue(opCtxt)) });
    }

    /**
     * Create a Rvalue for this VarDecl. Used for reading the value.
     */
    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
        // Reading uses the same simple name as writing, so the rvalue is the lvalue built for this
        // variable.
        return replacementVar == null ? createLValue(opCtxt) : replacementVar.createRValue(opCtxt);
    }

    /**
     * Create a Lvalue for this VarDecl. Used to set the value of this variable in the generated java code.
     * @see #assign(Expr)
     */
    @Override
    public Java.Lvalue createLValue(OptimizationContext opCtxt) throws CompileException {
        // A one-part name made of the variable's name alone, which refers to the variable by that
        // name in the generated code.
        return replacementVar == null ?
                new Java.AmbiguousName(getLocation(), new String[] {name})
                : replacementVar.createLValue(opCtxt);
    }


    @Override
    public Type getType() {
        return type;
    }


    public static abstract class AbstractVarDeclBuilder {
        private final Type type;
        private final String name;
        private boolean isFinal = false;
        /**
         * @param type {@link #getType()}
         * @param name {@link #getName()}
         */
        public AbstractVarDeclBuilder(Type type, String name) {
            this.type = type;
            this.name = name;
        }

        public Type getType() {
            return type;
        }
        public String getName() {
            return name;
        }
        public boolean isFinal() {
            return isFinal;
        }
    }

    public static class Builder extends AbstractVarDeclBuilder implements IBuilder<VarDecl> {
        /**
         * Starts from Modifier.parameterModifiers, and build only checks it for FINAL.
         */
        private final ModifierBuilder modifierBuilder =
                new ModifierBuilder(Modifier.parameterModifiers());
        private Expr initialization;

        public Builder(Type type, String name) {
            super(type, name);
        }

        public Builder withInitValue(Expr init) {
            this.initialization = init;
            return this;
        }

        public Builder withModifier(Consumer<ModifierBuilder> modifierBuilderConsumer) {
            modifierBuilderConsumer.accept(modifierBuilder);
            return this;
        }

        @Override
        public VarDecl build() {
            // The type, name and initializer are passed to the new VarDecl; FINAL from the
            // modifiers marks it final.
            VarDecl var = new VarDecl(getType(), getName(), initialization);
            // setFinal returns var itself because a newly built VarDecl has no replacement.
            return Modifier.isFinal(modifierBuilder.getModifier()) ? var.setFinal() : var;
        }
    }
}
