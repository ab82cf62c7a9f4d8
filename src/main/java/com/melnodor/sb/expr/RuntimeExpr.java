/*
 * Builds, through a code-generation model, an abstract inner evaluator class for an expression,
 * and later compiles a concrete subclass of it from expression text. The constructors emit the
 * abstract method (its parameters come from the input schema's fields), an apply bridge,
 * getInputDCB, an optional map method and a static getFactory that returns an EvaluatorFactoryImpl
 * holding the generation-time parameters. At runtime the factory's createEvaluator calls
 * createRuntimeEvaluator on another thread. That method parses and type-checks the expression,
 * fills in the method body and the schema metadata overrides of RuntimeExprBase, compiles the
 * result and instantiates it. Cache keeps compiled evaluators keyed by expression string in an
 * LRU, with a fast path for the most recent string.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.DataType;
import com.melnodor.sb.NowImplementation;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.classloader.ClassLoadUtil;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.cmethoddecl.MethodFactory;
import com.melnodor.sb.codegen.CGCompilationResults;
import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.codegen.CompilationUnit;
import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.StaticVarRef;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.CallConstructor;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MainClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.expr.visitor.NeededFieldsSearch;
import com.google.common.collect.Sets;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.GeneratedOnDemand;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.StatsReporter;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LRUCache;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.ThreadUtil;
import com.melnodor.sb.util.internal.InternalProperties;

import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuntimeExpr {
    /**
     * Set by generateEvaluatorClass, which both constructors call first because
     * generateConstructor and generateGetFactory read this field.
     */
    private InnerClassDecl _classDecl;
    private CMethodDecl _evalMethod;
    /**
     * Assigned only when generateEvaluatorClass runs with runtimeExprSubClass true, which is the
     * second constructor; with the first constructor it stays null.
     */
    private CMethodDecl _mapMethod;
    /**
     * A static call expression to the generated getFactory method, so other generated code can
     * obtain the factory without knowing the inner class.
     */
    private Expr _callGetFactory;
    private final String _methodName;
    private final Schema _inputSchema;
    private final Schema _outputSchema;

    public interface EvaluatorFactory {
        public Object createEvaluator(final RuntimeEnv env, final String expression, final String description,
                final ClassLoader loader, Object[] ctorArgs) throws ExprException, CompilationException;
    }

    /**
     * Each field is filled from literals that generateNewFactory embeds in the generated static
     * initializer, so the constructor's parameter order must match the order of the expressions
     * built there.
     */
    public static class EvaluatorFactoryImpl implements EvaluatorFactory, Serializable {
        private static final long serialVersionUID = -7893953243249999067L;

        private final Class<?> _superclass;
        private final Class<?> _returnType;
        private final Schema _outputSchema;
        private final Schema _inputSchema;
        private final Class<?>[] _ctorArgTypes;
        private final String _methodName;

        public EvaluatorFactoryImpl(final Class<?> superclass, Class<?> returnType, final Schema outputSchema,
                final Schema inputSchema, final Class<?>[] ctorArgTypes, final String methodName) {
            _superclass = superclass;
            _returnType = returnType;
            _outputSchema = outputSchema;
            _inputSchema = inputSchema;
            _ctorArgTypes = ctorArgTypes;
            _methodName = methodName;
        }

        @Override
        public Object createEvaluator(final RuntimeEnv env, final String expression, final String description,
                final ClassLoader loader, final Object[] ctorArgs) throws ExprException, CompilationException {
            try {
                // The compile runs in another thread while this one waits for the result.
                return ThreadUtil.blockingRunInThread(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        return createRuntimeEvaluator(env, _superclass, _returnType, _outputSchema, _inputSchema,
                                expression, description, _ctorArgTypes, ctorArgs, loader, _methodName);
                    }
                });
            } catch (StreamBaseException e) {
                // Causes that are already ExprException or CompilationException are rethrown
                // unwrapped so that callers see the declared types; any other cause is wrapped
                // with the exception's location.
                if (InternalProperties.StreamBase.PRINT_JAVA_STACK_TRACES) {
                    Msg.error(e);
                }
                if (e.getCause() instanceof ExprException)
                    throw (ExprException) e.getCause();
                if (e.getCause() instanceof CompilationException)
                    throw (CompilationException) e.getCause();
                throw new ExprException(e.getLocation(), e);
            }
        }
    }

    /**
     * The evaluator method takes the given name, and the constructor forwards ctorArgTypes to the
     * superclass. No map method is generated.
     */
    public RuntimeExpr(ClassDecl outer, String className, Class<?> superclass, final String methodName,
            final Class<?> returnType, final Schema outputSchema, final Schema inputSchema, final Class<?>[] ctorArgTypes)
            throws IllegalArgumentException {
        _methodName = methodName;
        _inputSchema = inputSchema;
        _outputSchema = outputSchema;
        generateEvaluatorClass(outer, className, superclass, returnType, _inputSchema, false);
        generateConstructor(_classDecl, ctorArgTypes, new VarDecl[]{});
        generateGetFactory(returnType, ctorArgTypes);
    }

    /**
     * Uses a unique class name, the method name "eval" and no constructor arguments, and passes
     * true so that a map method is also generated.
     */
    public RuntimeExpr(ClassDecl outer, Class<?> superClass, final Class<?> returnType, final Schema outputSchema,
            final Schema inputSchema) {
        _methodName = "eval";
        _inputSchema = inputSchema;
        _outputSchema = outputSchema;
        generateEvaluatorClass(outer, JaninoUtil.makeUniqueVariable("evalInterfaces"), superClass, returnType,
                _inputSchema, true);
        generateConstructor(_classDecl, new Class<?>[]{}, new VarDecl[]{});
        generateGetFactory(returnType, new Class<?>[]{});
    }

    public InnerClassDecl getClassDecl() {
        return _classDecl;
    }

    public CMethodDecl getEvalMethod() {
        return _evalMethod;
    }

    public CMethodDecl getMapMethod() {
        return _mapMethod;
    }

    public Expr getFactory() {
        return _callGetFactory;
    }

    /**
     * Besides the abstract method, emits apply and getInputDCB around one shared data class
     * derived from the input schema, so that apply's cast and the object returned by getInputDCB
     * always use the same type.
     */
    private void generateEvaluatorClass(ClassDecl outer, String className, Class<?> superclass, Class<?> returnType,
            Schema inputSchema, boolean runtimeExprSubClass) {
        int classModifiers = Modifier.PUBLIC | Modifier.STATIC | Modifier.ABSTRACT;
        // sub-expressions seem to need the above modifiers.
        int evalModifiers = Modifier.PUBLIC | Modifier.ABSTRACT;
        if (superclass != null) {
            _classDecl = new InnerClassDecl(outer, className, classModifiers, superclass);
        } else {
            _classDecl = new InnerClassDecl(outer, className, classModifiers);
        }

        // The abstract evaluator method, with no leading parameter types and one parameter per
        // input-schema field; the compiled subclass later supplies its body.
        _evalMethod = MethodFactory.newDecl(returnType, _methodName, evalModifiers, Type.NO_TYPES, inputSchema,
                _classDecl);
        _evalMethod.addThrows(EvalException.class);

        _classDecl.add(_evalMethod);

        // the next segment allows runtime execution of the expression
        VarDecl dcbDecl = new VarDecl(DataClassBase.class);
        // apply receives a generic DataClassBase, casts it to the typed shared class and passes
        // its fields through to the abstract method, returning that method's result as Object.
        MethodDecl applyMethod = new MethodDecl("apply", Modifier.PUBLIC, Object.class, new VarDecl[]{dcbDecl});
        applyMethod.addThrows(EvalException.class);
        GenerationContext applyContext = new GenerationContext(applyMethod, _classDecl);
        // Created from the CTypes of the input schema; getInputDCB below returns a new instance of
        // this same class.
        DataClassGen typed = DataClassCache.createSharedDataClass(CUtil.toCTypes(inputSchema));

        VarDecl data = new VarDecl(typed.getType(), "data", new Cast(typed.getType(), dcbDecl.ref()));
        applyContext.add(data);
        applyContext
                .add(new Return(_evalMethod.callPassThrough(applyContext, new This(), typed.asMethodArgument(data))));
        _classDecl.add(applyMethod);

        // getInputDCB returns a new instance of the input data class
        MethodDecl meth = MethodDecl.override(RuntimeExprBase.class, "getInputDCB");
        _classDecl.add(meth);
        meth.add(new Return(typed.New()));

        // The generated map mirrors RuntimeExprBase.map. It asks the container of argument 3's
        // main module for a cached FieldTransformer keyed on getRequiredFields, argument 2 and the
        // literal input schema. If there is none it returns argument 0 unchanged, otherwise the
        // transform of arguments 0 and 1.
        if (runtimeExprSubClass) {
            _mapMethod = MethodFactory.newDecl(DataClassBase.class, "map", Modifier.PUBLIC, new Type[]{
                    Type.forClass(DataClassBase.class), Type.forClass(Schema.class),
                    Type.forClass(com.melnodor.sb.runtime.Module.class)}, inputSchema, _classDecl);
            _classDecl.add(_mapMethod);
            MethodDecl mapMethod = _mapMethod.getMethod();
            VarDecl transformer = new VarDecl(FieldTransformer.class, "ft",
                    mapMethod.getArg(3).call("getMainModule").call("getContainer")
                            .call("getCachedFieldTransformer", new MethodCall("getRequiredFields"),
                            mapMethod.getArg(2), CG.literal(inputSchema)));
            mapMethod.add(transformer);

            If ifNull = new If();
            mapMethod.add(ifNull);
            ifNull.addCondition(transformer.isNull()).add(new Return(mapMethod.getArg(0)));
            mapMethod.add(new Return(transformer.call("transform", mapMethod.getArg(0), mapMethod.getArg(1))));
        }

    }

    /**
     * Constructor parameters are the superclass argument types followed by extraArgs, and only the
     * first superArgTypes.length of them go to super. For example, with types {String, int} and
     * one extra, the constructor has 3 parameters and super receives the first 2.
     */
    private static MethodDecl generateConstructor(ClassDecl clazz, Class<?>[] superArgTypes, VarDecl[] extraArgs) {
        // A class with no superclass can only call the implicit Object constructor, so it may not
        // declare superclass arguments.
        assert clazz.getSuperclass() != null || superArgTypes.length == 0 : "Evaluator class cannot have constructor arguments if it has no superclass";
        int numCtorArgs = superArgTypes.length + extraArgs.length;
        int numSuperArgs = superArgTypes.length;

        VarDecl[] ctorArgDecls = new VarDecl[numCtorArgs];
        for (int i = 0; i < numSuperArgs; i++) {
            ctorArgDecls[i] = new VarDecl(superArgTypes[i]);
        }
        System.arraycopy(extraArgs, 0, ctorArgDecls, numSuperArgs, extraArgs.length);
        // The constructor takes the simple name from the last component of the class type. The
        // cast on null picks the overload that takes a Type return type.
        MethodDecl ctor = new MethodDecl(clazz.getType().getLastComponent(), Modifier.PUBLIC, (Type) null,
                ctorArgDecls);
        clazz.add(ctor);
        if (clazz.getSuperclass() != null) {
            VarDecl[] superArgDecls;
            // With no extra arguments the full parameter array is passed to super as is; otherwise
            // only its leading part is copied.
            if (numCtorArgs == numSuperArgs)
                superArgDecls = ctorArgDecls;
            else {
                superArgDecls = new VarDecl[numSuperArgs];
                System.arraycopy(ctorArgDecls, 0, superArgDecls, 0, numSuperArgs);
            }
            ctor.add(new CallConstructor.CallSuper(superArgDecls));
        }

        return ctor;
    }

    /**
     * Declares a public static final field whose initializer builds an EvaluatorFactoryImpl from
     * literals. The generated class's own type becomes the factory's superclass, and a null output
     * schema becomes a null literal.
     */
    private Expr generateNewFactory(Class<?> returnType, Class<?>[] ctorArgTypes) {
        Expr ctorArgTypesExpr = classArrayToExpr(ctorArgTypes);
        FieldDecl factory = new FieldDecl(
                EvaluatorFactory.class,
                "factory",
                Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL,
                new New(EvaluatorFactoryImpl.class, new Expr[]{_classDecl.getType().toClassExpr(),
                        Type.forClass(returnType).toClassExpr(), _outputSchema == null ? CG.Null : CG.literal(_outputSchema),
                        CG.literal(_inputSchema), ctorArgTypesExpr, CG.literal(_methodName)}));
        _classDecl.add(factory);
        return factory;
    }

    /**
     * Turns each Class into a class-literal expression inside a Class[] creation expression; an
     * empty input yields an empty array expression.
     */
    private static NewArray classArrayToExpr(Class<?>[] classes) {
        int length = classes.length;
        Expr[] classExprs = new Expr[length];
        for (int i = 0; i < length; i++)
            classExprs[i] = Type.forClass(classes[i]).toClassExpr();
        return new NewArray(Class[].class, classExprs);
    }

    /**
     * getFactory returns the static factory field, and _callGetFactory records how to call it
     * statically.
     */
    private void generateGetFactory(Class<?> returnType, Class<?>[] ctorArgTypes) {
        MethodDecl getFactoryMethod = new MethodDecl("getFactory", Modifier.STATIC | Modifier.PUBLIC,
                EvaluatorFactory.class);

        _classDecl.add(getFactoryMethod);
        getFactoryMethod.add(new Return(generateNewFactory(returnType, ctorArgTypes)));

        _callGetFactory = new StaticMethodCall(_classDecl.getType(), getFactoryMethod.getName());
    }

    /**
     * Generates and compiles a class for the expression, then instantiates it using the constructor args provided.
     */
    static Object createRuntimeEvaluator(final RuntimeEnv env, Class<?> superclass, final Class<?> expectedReturnType,
            final Schema outSchema, final Schema inputSchema, final String expression, final String description,
            final Class<?>[] ctorArgTypes, final Object[] ctorArgs, final ClassLoader loader, final String methodName)
            throws StreamBaseException {
        // Each constructor argument needs a matching type because getConstructor(ctorArgTypes) is
        // used to find the constructor before it is invoked with ctorArgs.
        assert ctorArgTypes.length == ctorArgs.length;
        // A unique type name lets each runtime compilation define a distinct class, even for the
        // same expression.
        MainClassDecl topClass = new MainClassDecl(Type.unique("runtime.RuntimeExpr"), Modifier.PUBLIC,
                Type.forClass(superclass));
        topClass.setDescription(expression);
        topClass.addComment("Eval for expression " + expression);
        topClass.addImplements(GeneratedOnDemand.class);
        // No extra arguments are given, so every constructor argument is forwarded to the
        // superclass, matching the lookup by ctorArgTypes further down.
        generateConstructor(topClass, ctorArgTypes, VarDecl.NO_ARGS);
        CMethodDecl impl = MethodFactory.newDecl(expectedReturnType, methodName, Modifier.PUBLIC, Type.NO_TYPES,
                inputSchema, topClass);
        impl.addThrows(EvalException.class);
        topClass.add(impl);

        // Without an env a fresh TypecheckEnv is used. Otherwise the env's own TypecheckEnv is
        // reused, and its now implementation is set to the system one.
        TypecheckEnv typecheckEnv = (env == null) ? (new TypecheckEnv()) : env.getTypecheckEnv();
        typecheckEnv.setNowImpl(NowImplementation.IMPL_SYSTEM);
        ExprContext ctxt = new ExprContext(typecheckEnv);
        ctxt.createFunctionsFromNamedSchema();
        // The implementation method has one parameter per input field, checked by the assertion.
        // They are bound as variables under the name "input" so the expression can refer to them.
        CValue[] cargs = impl.getCArgs();
        assert inputSchema.getFieldCount() == cargs.length;

        ctxt.addVariables("input", inputSchema, cargs);
        CExpr expr = getFilterExpression(ctxt, expression, description, expectedReturnType, outSchema);

        GenerationContext genCtxt = new GenerationContext(impl.getBody(), topClass);
        // calculate emits the expression's code into the method body and returns the value holding
        // the result, which the next step converts to its external form and returns.
        CValue value = expr.calculate(genCtxt);

        impl.getBody().add(new Return(value.toExternalExpression(genCtxt)));

        // These overrides embed the needed fields and the schema metadata as constants, so a
        // compiled evaluator can report them without the generation context.
        generateRequiredFieldsMethod(inputSchema, topClass, expr);
        generateTransformableMethod(inputSchema, topClass);
        generateDescribeInputSchemaMethod(inputSchema, topClass);
        generateInputSchemaHashString(inputSchema, topClass);
        generateGetInputSchemaMethod(inputSchema, topClass);

        // use custom classloader if called from one
        CGCompilationResults results = CompilationUnit.compile(topClass, loader);

        // Gives the loader from which the compiled class can be resolved by name, falling back to
        // the caller's loader as passed in.
        ClassLoader myLoader = results.getClassLoader(loader);

        try {
            // Any failure while loading, finding the constructor or instantiating is reported as
            // an ExprException at the expression's location.
            Class<?> clazz = ClassLoadUtil.forName(myLoader, topClass.getType().getName());
            return clazz.getConstructor(ctorArgTypes).newInstance(ctorArgs);
        } catch (Exception e) {
            throw new ExprException(expr.getLocation(), Msg.format("Unable to instantiate {0} class {1}", description,
                    topClass.getType().getName()), e);
        }
    }

    /**
     * Parses the expression and rejects it unless its external type is exactly expectedReturnType
     * and, for tuple results, its schema equals outSchema. A tuple result therefore needs a
     * non-null outSchema.
     */
    private static CExpr getFilterExpression(ExprContext ctxt, final String expression, final String description,
            final Class<?> expectedReturnType, final Schema outSchema) throws ExprException {
        // Parse and create the filter.
        Msg.debug("FilterExpression: ({0}), expected type: {1}", expression, expectedReturnType.getName());
        CExpr expr = ctxt.parse(expression, description);
        CType returnCType = expr.getType();
        Type returnSimpleType = returnCType.getExternalExpressionType();

        try {
            Class<?> clazz = returnSimpleType.toClass();
            boolean isTuple = false;
            // isTuple is assigned only when the classes match, because of short-circuiting. If the
            // expression returns long where double is expected, the first test throws with isTuple
            // still false, so the message names only the types and not the schemas.
            if (!clazz.equals(expectedReturnType)
                    || (isTuple = Tuple.class.isAssignableFrom(clazz))
                    && !outSchema.equals(((CTupleType) returnCType).getSchema())) {
                throw new ExprException(expr.getLocation(),
                        Msg.format(
                                "Expression {0} returns the wrong type.  Expected {1}, got {2}",
                                expression,
                                DataType.typeNameFor(expectedReturnType) + (isTuple ? outSchema.toHumanString() : ""),
                                DataType.typeNameFor(clazz)
                                        + (isTuple ? ((CTupleType) returnCType).getSchema().toHumanString() : "")));
            }
        } catch (ClassNotFoundException e) {
            // Raised when the external type of the expression cannot be resolved to a loadable
            // class.
            throw new ExprException(expr.getLocation(), Msg.format(
                    "Invalid return type {0} from runtime expression", returnSimpleType), e);
        }

        return expr;
    }

    /**
     * Walks the expression with NeededFieldsSearch and collects the input field names it reads.
     * The HashSet drops repeats, so a field used twice appears once. The set is stored in a static
     * final field that getRequiredFields returns.
     */
    private static void generateRequiredFieldsMethod(Schema inputSchema, MainClassDecl topClass, CExpr expr)
            throws ExprException {
        MethodDecl meth = MethodDecl.override(RuntimeExprBase.class, "getRequiredFields");
        topClass.add(meth);

        final Set<String> fields = new HashSet<String>();
        NeededFieldsSearch visitor = new NeededFieldsSearch(inputSchema) {
            @Override
            public void notifyFound(String fieldName) {
                fields.add(fieldName);
            }
        };
        expr.accept(visitor);
        Expr[] args = new Expr[fields.size()];
        int i = 0;
        for (String field : fields) {
            args[i++] = CG.literal(field);
        }
        // An expression that reads no fields gets Collections.EMPTY_SET; otherwise Sets.newHashSet
        // is called with one string literal per field.
        FieldDecl required = new FieldDecl(Set.class, CG.unique("required"), Modifier.STATIC | Modifier.FINAL,
                fields.isEmpty() ? new StaticVarRef(Collections.class, "EMPTY_SET") : new StaticMethodCall(
                        Sets.class, "newHashSet", args));
        topClass.add(required);
        meth.add(new Return(required));
    }

    /**
     * The generated transformable passes its schema argument and the literal input schema to
     * DataClassFactories.transformable and returns what that call returns.
     */
    private static void generateTransformableMethod(Schema inputSchema, MainClassDecl topClass) {
        MethodDecl transformableMethod = MethodDecl.override(RuntimeExprBase.class, "transformable");
        topClass.add(transformableMethod);
        transformableMethod.add(new Return(new StaticMethodCall(DataClassFactories.class, "transformable",
                transformableMethod.getArg(0), CG.literal(inputSchema))));
    }

    /**
     * Returns a human-readable schema string computed now and embedded as a literal.
     */
    private static void generateDescribeInputSchemaMethod(Schema inputSchema, MainClassDecl topClass) {
        MethodDecl descMeth = MethodDecl.override(RuntimeExprBase.class, "describeInputSchema");
        topClass.add(descMeth);
        descMeth.add(new Return(CG.literal(inputSchema.toHumanString())));
    }

    /**
     * Returns the input schema's hash string, computed at generation time and embedded as a
     * literal.
     */
    private static void generateInputSchemaHashString(Schema inputSchema, MainClassDecl topClass) {
        MethodDecl descMeth = MethodDecl.override(RuntimeExprBase.class, "getInputSchemaHashString");
        topClass.add(descMeth);
        descMeth.add(new Return(CG.literal(inputSchema.getHashString())));
    }

    /**
     * Returns the input schema embedded as a literal.
     */
    private static void generateGetInputSchemaMethod(Schema inputSchema, MainClassDecl topClass) {
        MethodDecl descMeth = MethodDecl.override(RuntimeExprBase.class, "getInputSchema");
        topClass.add(descMeth);
        descMeth.add(new Return(CG.literal(inputSchema)));
    }

    public enum SchemaCompat {
        EXACT, HAS_REQUIRED, NO_MATCH,
    }

    /**
     * The base of compiled evaluators. The defaults here stand for unknown metadata: null schema
     * and hash, "<UNKNOWN>" description, null required fields, and map passing its input through.
     * Generated classes override most of them.
     */
    public static abstract class RuntimeExprBase {
        private RuntimeEnv env;

        /**
         * Evaluations that need runtime services fail with EvalException unless setEnv was called
         * first.
         */
        public RuntimeEnv getEnv() throws EvalException {
            if (env != null) {
                return env;
            }

            throw new EvalException("Expression evaluated in a context without full runtime information");
        }

        public void setEnv(RuntimeEnv env) {
            this.env = env;
        }

        public String describeInputSchema() {
            return "<UNKNOWN>";
        }

        public String getInputSchemaHashString() {
            return null;
        }

        public Schema getInputSchema() {
            return null;
        }

        public DataClassBase getInputDCB() {
            return null;
        }

        /**
         * Evaluates apply on the input and stores the result in output field idx.
         */
        public void setValue(int idx, DataClassBase input, Tuple output) throws EvalException, TupleException {
            output.setField(idx, apply(input));
        }

        public abstract Object apply(DataClassBase dcb) throws EvalException;

        public abstract Class<?> getResultClass();

        public DataClassBase map(DataClassBase args, DataClassBase out, Schema actualScm,
                com.melnodor.sb.runtime.Module mod) throws StreamBaseException {
            return args;
        }

        public boolean transformable(Schema from) {
            return true;
        }

        /**
         * Null means the required fields are unknown, unlike an empty set, which the generated
         * override returns for an expression that reads no fields.
         */
        public Set<String> getRequiredFields() {
            return null;
        }

        /**
         * Looks up another evaluator stored under key by cacheVariant on this same instance; an
         * unknown key returns null.
         */
        public final RuntimeExprBase getVariant(String key) {
            return variants.get(key);
        }

        public final void cacheVariant(String key, RuntimeExprBase runExpr) {
            variants.put(key, runExpr);
        }

        /**
         * A plain HashMap, created per instance, that holds the variants stored by cacheVariant.
         */
        private final Map<String, RuntimeExprBase> variants = new HashMap<String, RuntimeExprBase>();

        /**
         * REUSE_ABLE and EXACT_MATCH are separate instances with no evaluation logic: both return
         * null from apply and getResultClass, so only their identity tells them apart.
         */
        public static final RuntimeExprBase REUSE_ABLE = new RuntimeExprBase() {

            @Override
            public Class<?> getResultClass() {
                return null;
            }

            @Override
            public Object apply(DataClassBase dcb) throws EvalException {
                return null;
            }

        };
        public static final RuntimeExprBase EXACT_MATCH = new RuntimeExprBase() {

            @Override
            public Class<?> getResultClass() {
                return null;
            }

            @Override
            public Object apply(DataClassBase dcb) throws EvalException {
                return null;
            }
        };
    }

    /**
     * On construction it registers itself for stats with the module, but only if the given object
     * is a Module. The LRU size comes from the compiler cache properties.
     */
    public static class Cache implements StatsReporter {
        private static final Logger logger = LoggerFactory.getLogger(Cache.class);

        private final LRUCache<String, RuntimeExprBase> lru = new LRUCache<String, RuntimeExprBase>(
                CompilerProperties.getInstance().CACHE.EVAL_CACHE_SIZE);
		/**
		 * localCache and lastExpr form a one-entry front cache for the most recent expression
		 * string, which avoids an LRU lookup when the same string is repeated.
		 */
		private RuntimeExprBase localCache = null;
        
		private String lastExpr = null;
        private final Object LRU_LOCK = new Object();
        
        /**
         * Hit counts change inside the lock, but missCounter is incremented after the lock is
         * released.
         */
        private long hitCounter = 0;
        private long missCounter = 0;
        private final String location;

        public Cache(Object module, String location) {
            this.location = location;
            if (module instanceof com.melnodor.sb.runtime.Module) {
                ((com.melnodor.sb.runtime.Module) module).registerStatsReporter(this);
            }
        }

        /**
         * Resets the LRU, both counters and the front entry, so the next getExpr of any string is
         * a miss.
         */
        public void clear() {
            lru.clear();
            hitCounter = 0;
            missCounter = 0;
            lastExpr = null;
            localCache = null;
        }

        public int getSize() {
            return lru.size();
        }

        public int getCapacity() {
            return lru.getCapacity();
        }

        /**
         * Example: after cacheExpr("a+b", r), getExpr("a+b") matches lastExpr and returns r with
         * one hit. getExpr("c") then checks the LRU; on a hit it moves "c" into the front slot,
         * and otherwise it counts a miss and returns null. expr must be non-null, since equals is
         * called on it.
         */
        public RuntimeExprBase getExpr(String expr) {
            RuntimeExprBase ret = null;

            synchronized (LRU_LOCK) {
                if (expr.equals(lastExpr)) {
                    hitCounter++;
                    return localCache;
                }
                ret = lru.get(expr);
                if (ret != null) {
                    hitCounter++;
                    lastExpr = expr;
                    localCache = ret;
                    return ret;
                }
            }
            missCounter++;
            return ret;
        }

        /**
         * Stores the evaluator in the LRU and also makes it the front entry, so an immediate
         * getExpr for the same string is a fast hit.
         */
        public void cacheExpr(String expr, RuntimeExprBase reb) {
            synchronized (LRU_LOCK) {
                lastExpr = expr;
                localCache = reb;
                lru.put(expr, reb);
            }
            // When the property is set, each store logs the expression together with the current
            // miss and hit totals.
            if (CompilerProperties.getInstance().CACHE.DUMP_EVAL_CACHE_STATS_ON_MISS) {
                logger.info("cache miss for expression '{}'\n\ttotal misses {}\n\ttotal hits {}", expr, missCounter,
                        hitCounter);
            }
        }

        public String getLocation() {
            return location;
        }

        public long getHitCounter() {
            return hitCounter;
        }

        public long getMissCounter() {
            return missCounter;
        }

        /**
         * Capacity only grows. With a capacity of 100, setCapacity(50) changes nothing and
         * setCapacity(200) raises it to 200.
         */
        public void setCapacity(int capacity) {
            if (capacity > lru.getCapacity())
                lru.setCapacity(capacity);
        }

        // StatsReporter Method
        @Override
        public String getStatsDescription() {
            // The stats text shows the location, the hit and miss counters, and the current LRU
            // size.
            return Msg.format("{0}\n\tRuntimeExprCache: numHits={1}; numMisses={2}; size={3};", location,
                    hitCounter, missCounter, lru.size());
        }

        @Override
        public String toString() {
            // Lists every LRU entry with its expression text, the evaluator's class and its
            // input-schema description.
            StringBuilder ret = new StringBuilder();
            for (Map.Entry<String, RuntimeExprBase> entry : lru.entrySet()) {
                ret.append("EXPR: [").append(entry.getKey()).append("] ==> [")
                        .append(entry.getValue().getClass()).append(entry.getValue().describeInputSchema())
                        .append("]\n\n");
            }
            return ret.toString();
        }
    }

}
