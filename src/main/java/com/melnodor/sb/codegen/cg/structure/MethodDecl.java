/*
 * Models one generated method or constructor: its name, modifier bits, return type, parameters,
 * thrown types and a Block that holds its statements. Callers fill the block through add,
 * insertFirst or the Builder's withBody, may run refactor with a RefactorContext to restructure
 * it, and last call addToDeclaration to turn it into a Janino method or constructor declarator. A
 * null or Type.NULL return type marks a constructor everywhere in this class. The static override
 * helpers copy the signature from a reflected Method. The nested Builder creates its MethodDecl
 * lazily and caches it, so signature settings must be made before the first withBody or build.
 */
package com.melnodor.sb.codegen.cg.structure;

import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.RefactorException;
import com.melnodor.sb.codegen.cg.IBuilder;
import com.melnodor.sb.codegen.cg.IClassPart;
import com.melnodor.sb.codegen.cg.IStatementContainerVisitor;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.CallConstructor;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.BitOps;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.commons.compiler.Location;
import org.codehaus.janino.Java;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*-
 * Declaration of a generated method or constructor. Instances can be created directly or through
 * the nested Builder.
 */
public class MethodDecl implements IClassPart, IStmtContainer
{
    private static final Logger _LOGGER = LoggerFactory.getLogger(MethodDecl.class);
    private final VarDecl[] args;
    private final int modifiers;
    private final String name;
    private final Type retType;
    private final Block block;
    /**
     * A set, so adding the same thrown type twice keeps one entry; the initial capacity of 1 is
     * only a sizing hint.
     */
    private final Set<Type> exceptions = new HashSet<>(1);
    /**
     * Not final because disableRefactoring can turn it off after construction; canRefactor reads
     * it when refactor runs.
     */
    private boolean allowRefactoring;

    /**
     * Captured when the object is created; comments are kept only when this is a
     * JaninoUtil.StackFrameLocations, otherwise addComment drops them.
     */
    private Location location = JaninoUtil.getLocation();

    public MethodDecl(final String name, final int modifiers, final Class<?> ret)
    {
        // No parameters and refactoring allowed by default.
        this(name, modifiers, ret, true, new VarDecl[0]);
    }

    public MethodDecl(final String name, final int modifiers, final Class<?> ret, final boolean allowRefactoring)
    {
        this(name, modifiers, ret, allowRefactoring, new VarDecl[0]);
    }

    public MethodDecl(final String name, final int modifiers, final Class<?> ret, final VarDecl... args)
    {
        this(name, modifiers, ret, true, args);
    }

    public MethodDecl(final String name, final int modifiers, final Class<?> ret, final boolean allowRefactoring, final VarDecl... args)
    {
        // A null Class becomes a null Type, which makes this a constructor declaration and rules
        // out refactoring.
        this(name, modifiers, ret == null ? null : Type.forClass(ret), allowRefactoring, args);
    }

    public MethodDecl(final String name, final int modifiers, final Type ret, final VarDecl... args)
    {
        this(name, modifiers, ret, true, args);
    }

    /**
     * Construct a MethodDecl.
     * @param name method name.
     * @param modifiers modifiers, e.g. Modifier.PRIVATE | Modifier.STATIC.
     * @param ret method return type.
     * @param allowRefactoring if true, allow refactoring after the method is created, e.g. removing variables to help with the JVM class file limitation
     * @param args arguments.
     */
    public MethodDecl(final String name, final int modifiers, final Type ret, final boolean allowRefactoring, final VarDecl... args)
    {
        this.name = name;
        this.modifiers = modifiers;
        retType = ret;
        // A null varargs array becomes an empty one; a non-null array is stored as passed, not
        // copied.
        this.args = args == null ? new VarDecl[0] : args;
        block = new Block(name, retType);
        this.allowRefactoring = allowRefactoring;
        // The bound uses this.args, so a null args array gives zero iterations and is never
        // indexed.
        for (int i = 0; i < this.args.length; i++) {
            assert args[i] != null : "got null value for method params at index " + i;
        }
        // Both comments reach the generated source only through the location's comment list.
        addComment("");
        addComment("Allow refactoring:  " + this.allowRefactoring);
    }

    /**
     * Override clazz.method with refactoring allowed
     * @param clazz clazz
     * @param method method to over.
     * @return method decl.
     */
    public static MethodDecl override(final Class<?> clazz, final String method)
    {
        // Passing 0 extra modifiers makes the result plain public.
        return override(clazz, method, true, 0);
    }

    /**
     * Override clazz.method
     * @param clazz clazz
     * @param method method to over.
     * @param allowRefactoring refactoring allowed or not
     * @return method decl.
     */
    public static MethodDecl override(final Class<?> clazz, final String method, final boolean allowRefactoring)
    {
        return override(clazz, method, allowRefactoring, 0);
    }

    private static MethodDecl override(final Class<?> clazz, final String method, final boolean allowRefactoring, final int mods)
    {
        final List<Method> methodList = MethodMapCache.getMethodList(clazz, method);
        // The name must match exactly one method; with assertions off, the first listed entry is
        // used.
        assert methodList.size() == 1 : "Attempting to override " + clazz.getName() + "#" + method + " but method list size is: " + methodList.size();
        return override(methodList.get(0), allowRefactoring, mods);
    }

    public static MethodDecl override(final Class<?> clazz, final String method, final Class<?>... args)
    {
        try {
            // getDeclaredMethod only finds methods declared on clazz itself, matched by exact
            // parameter types; its checked exceptions are rethrown unchecked.
            final Method over = clazz.getDeclaredMethod(method, args);
            return override(over, true, 0);
        } catch (SecurityException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    private static MethodDecl override(final Method m, final boolean allowRefactoring, final int mod)
    {
        final Class<?>[] args = m.getParameterTypes();
        final VarDecl[] decls = new VarDecl[args.length];
        for (int i = 0; i < args.length; i++) {
            // Parameters are named by position, e.g. a (int, String) method gets p_0 of type int
            // and p_1 of type String.
            final String name = "p_" + i;
            decls[i] = new VarDecl(args[i], name);
        }
        // Only the public bit plus mod is applied; the reflected method's own modifiers are not
        // copied.
        final MethodDecl decl = new MethodDecl(m.getName(), Modifier.PUBLIC | mod, m.getReturnType(), allowRefactoring, decls);
        // Copies every declared exception so the override may throw the same checked types.
        for (final Class<?> ex : m.getExceptionTypes()) {
            decl.addThrows(ex);
        }
        return decl;
    }

    public Block getBlock()
    {
        return block;
    }

    public VarDecl getArg(final int i)
    {
        return args[i];
    }

    public boolean allowRefactoring()
    {
        return allowRefactoring;
    }

    public void disableRefactoring()
    {
        allowRefactoring = false;
    }

    @Override
    public void doRefactorStatement(final RefactorContext context, final Type type, final Expr ins, final boolean isStatic)
    {
        // Skipped once the block reports it has been refactored, so a repeated call does not
        // restructure it again.
        if (!block.isRefactored()) {
            block.doRefactorStatement(context, type, ins, isStatic);
        }
    }

    /**
     * Unlike refactor, this does not check canRefactor and does not push args, exceptions or name;
     * it only sets the block as top with a null name.
     */
    public void refactorWithPreparedContext(final RefactorContext ctxt)
    {
        final RefactorContext subMethodContext = ctxt.setTop(null, block);
        subMethodContext.initializeRefactoringMarkers(this);
        block.refactor(subMethodContext);
    }

    public void refactor(final RefactorContext ctxt)
    {
        // Requires the global ALLOW_REFACTORING codegen property whenever assertions are enabled.
        assert CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING : this;
        if (!canRefactor()) {
            _LOGGER.debug("Refactoring not supported for method " + getMethodDetails());
            return;
        }

        try {
            _LOGGER.debug("Refactoring method " + getMethodDetails());
            // Pushes the parameters, thrown types and name so code moved out of the block can be
            // given matching signatures, then makes this block the top of the new context.
            final RefactorContext methodRefactoringContext = ctxt.push(args, exceptions, name).setTop(name, block);
            methodRefactoringContext.initializeRefactoringMarkers(this);
            block.refactor(methodRefactoringContext);
        } catch (final RefactorException e) {
            // Rewraps with the full signature text from getMethodDetails so the failing method can
            // be identified.
            throw new RefactorException("Error refactoring method " + getMethodDetails(), e);
        }
    }

    private boolean canRefactor()
    {
        if (!allowRefactoring) {
            return false;
        }
        // Constructors, marked by a null or Type.NULL return type, are never refactored.
        return (retType != null && retType != Type.NULL);
    }

    public MethodDecl addThrows(final Class<?> clazz)
    {
        return addThrows(Type.forClass(clazz));
    }

    public MethodDecl addThrows(final Collection<? extends Type> throwables)
    {
        exceptions.addAll(throwables);
        return this;
    }

    /**
     * Returns the live set, so changes by the caller change what gets declared.
     */
    public Set<Type> getThrows()
    {
        return exceptions;
    }

    @Override
    public String toString()
    {
        return name;
    }
    /**
     * Builds a readable signature for logs, e.g. PUBLIC|STATIC bits, return type int, name foo and
     * two args give "public static int foo [a, b]" with each arg shown by its own toString; the
     * order of keywords is fixed and other bits such as abstract are left out.
     */
    public String getMethodDetails()
    {
        final StringBuilder builder = new StringBuilder();
        if (BitOps.isSet(modifiers, Modifier.PUBLIC)) {
            builder.append("public ");
        }
        if (BitOps.isSet(modifiers, Modifier.PRIVATE)) {
            builder.append("private ");
        }
        if (BitOps.isSet(modifiers, Modifier.PROTECTED)) {
            builder.append("protected ");
        }
        if (BitOps.isSet(modifiers, Modifier.STATIC)) {
            builder.append("static ");
        }
        if (BitOps.isSet(modifiers, Modifier.FINAL)) {
            builder.append("final ");
        }
        builder.append(retType == null ? "" : retType);
        builder.append(" ");
        builder.append(name);
        builder.append(" ");
        builder.append(Arrays.toString(args));
        return builder.toString();
    }

    private MethodDecl addThrows(final Type type)
    {
        exceptions.add(type);
        return this;
    }

    public MethodCall call(final Expr obj)
    {
        // Only the name is reused; argument expressions are not checked against this declaration's
        // parameters.
        return new MethodCall(obj, name);
    }

    public MethodCall call(final Expr obj, final Expr... exprs)
    {
        return new MethodCall(obj, name, exprs);
    }

    public void callSuper(final Expr... exprs)
    {
        // Appends the super call at the current end of the block, so call it first if it must run
        // before the other statements.
        block.add(new MethodCall.SuperMethodCall(name, exprs));
    }

    @Override
    public void addComment(final String comment)
    {
        if (location instanceof JaninoUtil.StackFrameLocations) {
            final JaninoUtil.StackFrameLocations loc = (JaninoUtil.StackFrameLocations)location;
            loc.addComment(comment);
        }
    }

    @Override
    public void addToDeclaration(final Java.AbstractTypeDeclaration decl, final OptimizationContext opCtxt) throws CompileException
    {
        int adjustedModifiers = modifiers;
        // The interface's abstract flag is added to a local copy only; the stored modifiers stay
        // unchanged.
        if (Modifier.isInterface(decl.getModifierFlags())) {
            // methods declared in an interface are abstract
            adjustedModifiers |= Modifier.ABSTRACT;
        }
        if (Modifier.isAbstract(adjustedModifiers)) {
            // Abstract methods get no body, so any statement added would be lost.
            assert block.isEmpty() : MessageFormat.format("abstract method {0}.{1} has a non-empty block", decl, name);
        }
        final List<Java.BlockStatement> body = new ArrayList<>();
        Java.ConstructorInvocation ci = null;
        for (final Stmt s : block.getStatements()) {
            // A CallConstructor goes into the declarator's explicit invocation slot rather than
            // the body; the assertion requires it to be the only one and to come before any body
            // statement.
            if (s instanceof CallConstructor) {
                assert ci == null && body.isEmpty();
                ci = ((CallConstructor)s).createBlockStatement(opCtxt);
            }
            else {
                final Java.BlockStatement bs = s.createBlockStatement(opCtxt);
                // Statements that produce no Janino statement are left out of the body.
                if (bs != null) {
                    body.add(bs);
                }
            }
        }

        // Varargs is read from the modifier bits, not from the parameter types.
        final boolean isVarargs = JaninoUtil.isVarargs(adjustedModifiers);
        // Constructor path: the enclosing class must be a named class whose name equals this
        // declaration's name.
        if (retType == null || retType == Type.NULL) {
            // constructor
            assert decl instanceof Java.NamedClassDeclaration;
            final Java.NamedClassDeclaration classDecl = (Java.NamedClassDeclaration)decl;
            assert classDecl.getName().equals(name);

            final Java.ConstructorDeclarator cons = new Java.ConstructorDeclarator(location, CGUtil.buildComment(location),
                JaninoUtil.convertModifiersAndAnotations(adjustedModifiers), JaninoUtil.convertToFormalParameters(location, args, opCtxt, isVarargs),
                JaninoUtil.convertTypes(exceptions, opCtxt), ci, body);
            classDecl.addConstructor(cons);
        }
        else {
            // An ordinary method must not contain a constructor invocation, since only
            // constructors have a slot for it.
            assert ci == null;
            // No type parameters are declared, and abstract methods get a null body.
            final Java.MethodDeclarator method = new Java.MethodDeclarator(location, CGUtil.buildComment(location),
                JaninoUtil.convertModifiersAndAnotations(adjustedModifiers), null, JaninoUtil.convertType(retType, opCtxt), name,
                JaninoUtil.convertToFormalParameters(location, args, opCtxt, isVarargs), JaninoUtil.convertTypes(exceptions, opCtxt),
                Modifier.isAbstract(adjustedModifiers) ? null : body);
            decl.addDeclaredMethod(method);
        }
    }

    @Override
    public <T extends Stmt> T add(final T stmt)
    {
        return block.add(stmt);
    }

    @Override
    public void accept(final IStatementContainerVisitor v)
    {
        // Visits the unexpanded statements, whereas getStatements goes through
        // block.getStatements.
        for (final Stmt st : block.getUnExpandedStatements()) {
            v.visit(st);
        }
    }

    @Override
    public List<Stmt> getStatements()
    {
        return block.getStatements();
    }

    @Override
    public void insertFirst(final Stmt stmt)
    {
        block.insertFirst(stmt);
    }

    @Override
    public boolean isEmpty()
    {
        return block.isEmpty();
    }

    public VarDecl[] getArgs()
    {
        return args;
    }

    public int getModifiers()
    {
        return modifiers;
    }

    public String getName()
    {
        return name;
    }

    public Type getRetType()
    {
        return retType;
    }

    /**
     * Builder of method declaration.
     */
    public static class Builder implements IBuilder<MethodDecl>
    {

        /**
         * Null for a constructor builder, whose declaration takes its name from the class.
         */
        private final String name;

        /**
         * Restricted to the modifiers legal on a method; read only when the MethodDecl is created.
         */
        private final ModifierBuilder modifierBuilder = new ModifierBuilder(Modifier.methodModifiers());

        private final ClassDecl classDecl;

        private final boolean constructor;

        private final List<Class<? extends Exception>> thrownExceptions = new ArrayList<>();

        /**
         * Defaults describe a no-argument void method; setting either one switches off override
         * mode.
         */
        private VarDecl[] arguments = VarDecl.NO_ARGS;

        private Type returnType = Type.VOID;

        private boolean allowRefactoring = true;

        /**
         * While true, build copies the signature of the superclass method of the same name instead
         * of using arguments and returnType.
         */
        private boolean override = true;

        /**
         * Created once by doGetMethod and returned unchanged on every later call.
         */
        private MethodDecl method;

        /**
         * Package-private: only code in this package can start a named-method builder.
         */
        Builder(final String name, final ClassDecl classDecl)
        {
            this(name, classDecl, false);
        }

        /**
         * Public entry point for constructor builders.
         */
        public Builder(final ClassDecl classDecl)
        {
            this(null, classDecl, true);
        }

        private Builder(final String name, final ClassDecl classDecl, final boolean constructor)
        {
            this.name = name;
            this.classDecl = classDecl;
            this.constructor = constructor;
        }

        private Builder noOverride()
        {
            override = false;
            return this;
        }

        public Builder withReturnType(final Type returnType)
        {
            this.returnType = returnType;
            noOverride();
            return this;
        }

        public Builder withArgs(final VarDecl... args)
        {
            this.arguments = args;
            noOverride();
            return this;
        }

        public Builder withArgs(final List<VarDecl> args)
        {
            return withArgs(args.toArray(VarDecl.NO_ARGS));
        }

        /**
         * Recorded here and applied only when the MethodDecl is first created; later calls have no
         * effect on it.
         */
        public Builder withThrows(final Class<? extends Exception> thrownException)
        {
            thrownExceptions.add(thrownException);
            return this;
        }

        public Builder noRefactoring()
        {
            // The flag is read only when the MethodDecl is created, so changing it afterwards is
            // asserted against.
            checkMethodNotCreated();
            allowRefactoring = false;
            return this;
        }

        public Builder withModifiers(final Consumer<ModifierBuilder> modifierBuilderConsumer)
        {
            // The consumer edits the shared ModifierBuilder in place.
            modifierBuilderConsumer.accept(modifierBuilder);
            return this;
        }

        public String getName()
        {
            return name;
        }

        ModifierBuilder getModifierBuilder()
        {
            return modifierBuilder;
        }

        public boolean allowRefactoring()
        {
            return allowRefactoring;
        }

        private void checkMethodNotCreated()
        {
            assert method == null : "Cannot call this builder method when the MethodDecl oject is allocated";
        }

        /**
         * Creates the MethodDecl on first use from the current settings; later setter calls do not
         * change the cached object.
         */
        private MethodDecl doGetMethod()
        {
            if (method != null) {
                return method;
            }
            if (constructor) {
                // Constructors go through CtorMethodDecl with the owning class, so name,
                // returnType and override mode are not used.
                method = new CtorMethodDecl(classDecl, modifierBuilder.getModifier(), arguments);
            }
            else {
                if (override) {
                    // Override mode needs the superclass as a Class, and the superclass must have
                    // exactly one method with this name.
                    final Optional<Class<?>> clsOpt = classDecl.getSuperclass().toClassNoLoad();
                    assert clsOpt.isPresent() : classDecl.getName();
                    method = MethodDecl.override(clsOpt.get(), name, allowRefactoring, modifierBuilder.getModifier());
                }
                else {
                    method = new MethodDecl(name, modifierBuilder.getModifier(), returnType, allowRefactoring,
                        arguments);
                }

            }
            // Applied once, right after creation, because later calls return early above.
            method.addThrows(thrownExceptions.stream().map(Type::forClass).collect(Collectors.toList()));
            return method;
        }

        public Builder implementGetterOf(final Expr expr)
        {
            // Creates the method and appends a single return of expr to its body.
            return withBody(b -> b.add(new Return(expr)));
        }

        public Builder withBody(final Consumer<Block> blockConsumer)
        {
            // Each call appends to the same block, so several withBody calls build one body in
            // order.
            blockConsumer.accept(doGetMethod().getBlock());
            return this;
        }

        /**
         * Populate the body of the method with code.
         * @param blockConsumer Consumer that takes MethodDecl, and the method block
         * @return this builder
         */
        public Builder withBody(final BiConsumer<MethodDecl, Block> blockConsumer)
        {
            final MethodDecl methodDecl = doGetMethod();
            blockConsumer.accept(methodDecl, methodDecl.getBlock());
            return this;
        }

        @Override
        public MethodDecl build()
        {
            // Returns the same instance each time, creating it first if no withBody call has.
            return doGetMethod();
        }

    }

}
