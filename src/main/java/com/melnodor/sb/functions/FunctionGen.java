/*
 * Turns an expression body into a generated Java subclass of FunctionBase and creates instances of
 * it. The constructor rewrites recursive calls in tail position into tail-call nodes. The inner
 * Builder then emits apply, isCacheable, getBodyText, getStringRep, getEnvironmentSchema and
 * isError for the class named by the per-instance type. New submits that Builder for background
 * compilation and returns a constructor-call expression for generated code. The static compile
 * parses a body string against argument, metadata, environment and recursion handles, checks its
 * type and purity, then compiles the class at once and instantiates it through reflection.
 */
package com.melnodor.sb.functions;

import com.alibaba.fastjson.JSON;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.appgen.ArtifactBuilder;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.codegen.CGCompilationResults;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CFunctionCallExpr;
import com.melnodor.sb.expr.CFunctionExpr;
import com.melnodor.sb.expr.CStringValue;
import com.melnodor.sb.expr.CTailCallExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.WrappedCExpr;
import com.melnodor.sb.expr.op.CLogicalOp;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.functions.activevoice.FunctionBase;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class FunctionGen {
    /**
     * Never contains THROW_ERROR, so a body that fails to compile under these options becomes a
     * ThrowFunc body instead of an exception. ALLOW_IMPURE is added only when the
     * ALLOW_ALL_FUNCTION_INPUT property is set.
     */
    public static final Set<CompileOptions> OPTIONS_FOR_ENQUEUE = CompilerProperties.getInstance().APPGEN.ALLOW_ALL_FUNCTION_INPUT ? EnumSet.of(CompileOptions.ALLOW_IMPURE)
            : EnumSet.noneOf(CompileOptions.class);
    /**
     * Always contains THROW_ERROR. It also allows impure bodies only when ALLOW_ALL_FUNCTION_INPUT
     * is set.
     */
    public static final Set<CompileOptions> OPTIONS_FOR_COMPILE_FUNCTION = CompilerProperties.getInstance().APPGEN.ALLOW_ALL_FUNCTION_INPUT ? EnumSet.of(CompileOptions.ALLOW_IMPURE,
            CompileOptions.THROW_ERROR) : EnumSet.of(CompileOptions.THROW_ERROR);
    /**
     * Contains both options regardless of compiler properties, so neither the purity check nor the
     * recursion check in compile runs.
     */
    public static final Set<CompileOptions> OPTIONS_FOR_COMPILE_UNSAFE = EnumSet.of(CompileOptions.ALLOW_IMPURE, CompileOptions.THROW_ERROR);

    /**
     * THROW_ERROR makes compile rethrow an ExprException; without it the body is replaced by a
     * ThrowFunc carrying the message. ALLOW_IMPURE skips the purity and recursion checks.
     */
    public enum CompileOptions {
        THROW_ERROR, ALLOW_IMPURE
    }

    /**
     * The three keys below are set as properties on the loop-body context, but only when the body
     * contains tail calls. They expose the next-call argument variable, the result variable and
     * the loop flag to code generated inside the loop.
     */
    public static final String INPUT_DC_KEY = "INPUT_DC_KEY";
    public static final String OUTPUT_DC_KEY = "OUTPUT_DC_KEY";
    public static final String DO_TAILCALL_KEY = "DO_TAILCALL_KEY";

    /**
     * Its hash is the class name, which the counter makes unique for each FunctionGen, so every
     * instance yields its own artifact. The build promise is attached to that same type.
     */
    private class Builder implements ArtifactBuilder<FunctionGen> {
        @Override
        public TopClassDecl buildArtifact() {
            TopClassDecl clazz = new TopClassDecl(Type.forNameNonCached(getType().getName()), Modifier.PUBLIC, Type.forClass(FunctionBase.class), null);
            clazz.addComment("Function:        " + name);
            clazz.addSuperConstructorCall();
            generateApplyMethod(clazz);
            generateIsCacheableMethod(clazz);
            generateBodyTextMethod(clazz);
            generateStringRepMethod(clazz);
            generateGetEnvironmentSchemaMethod(clazz);
            generateIsErrorMethod(clazz);
            return clazz;
        }

        @Override
        public String getHash() {
            return getType().getName();
        }

        @Override
        public FunctionGen getGenerator() {
            return FunctionGen.this;
        }

        @Override
        public void setBuildPromise(Future<?> buildPromise) {
            getType().setTypePromise(buildPromise);
        }

        private void generateIsCacheableMethod(TopClassDecl clazz) {
            MethodDecl isCacheableMethod = MethodDecl.override(FunctionBase.class, "isCacheable");
            isCacheableMethod.add(new Return(CG.literal(isCacheable)));
            clazz.add(isCacheableMethod);
        }

        private void generateIsErrorMethod(TopClassDecl clazz) {
            MethodDecl isError = MethodDecl.override(FunctionBase.class, "isError");

            // True only when the body was replaced by a ThrowFunc because compile ran without
            // THROW_ERROR. The value is fixed into the class when the class is generated.
            boolean result = expr.getUnwrappedVersion() instanceof ThrowFunc;
            isError.add(new Return(CG.literal(result)));
            clazz.add(isError);
        }

        /**
         * Apply receives the argument data class as arg 0, the result data class as arg 1 and the
         * argument count as arg 2. It binds every argument and environment field to its handle so
         * the body's field references resolve to data class values. Then it writes the coerced
         * body value into slot 0 of the result and returns that same result object.
         */
        private void generateApplyMethod(TopClassDecl clazz) {
            MethodDecl apply = MethodDecl.override(FunctionBase.class, "apply");
            GenerationContext ctxt = new GenerationContext(apply, clazz);

            DataClassGen argDC = DataClassCache.createSharedDataClass(in);
            DataClassGen envDC = DataClassCache.createSharedDataClass(environment);
            // The result data class has exactly one value, the function's return value.
            DataClassGen resultDC = DataClassCache.createSharedDataClass(new CType[] { returnType });

            VarDecl castArgs = argDC.cast(ctxt, apply.getArg(0).ref());
            VarDecl castResult = resultDC.cast(ctxt, apply.getArg(1).ref());

            // A shared data class reports the names of the first schema of its types, so the
            // fields are named from this function's own schemas.
            VarDecl castEnv = envDC.cast(ctxt, new This().call("getEnvironment"));
            // Fields are matched by index, so argDC must hold as many values as the in schema has
            // fields, in the same order.
            for (int i = 0; i < argDC.getValueCount(); i++)
                ctxt.defineField(argHandle, in.getField(i).getName(), argDC.getValue(castArgs, i));
            for (int i = 0; i < envDC.getValueCount(); i++)
                ctxt.defineField(envHandle, environment.getField(i).getName(), envDC.getValue(castEnv, i));
            // Exposes the third apply argument to the body as metadata field "argc", read as an
            // INT.
            ctxt.defineField(metadataHandle, "argc", CType.INT.fromExternalExpression(ctxt, apply.getArg(2).ref()));

            VarDecl nextCallArgs = null;
            if (tailcalls) {
                // Starts true so the loop body runs at least once.
                VarDecl doTailcall = new VarDecl(boolean.class, CG.unique("doTailcall"), CG.literal(true));
                ctxt.add(doTailcall);
                // A separate copy of the incoming arguments. A tail call can write the next
                // arguments here while the current iteration still reads castArgs.
                nextCallArgs = argDC.varDecl(CG.unique("nextCallArgs"), new Cast(argDC.getType(), new StaticMethodCall(Util.class, "clone", castArgs)));
                ctxt.add(nextCallArgs);

                // From here until endWhile, every statement added goes inside the loop.
                ctxt = ctxt.startWhile(doTailcall.ref());
                // Cleared at the start of each iteration, so the loop repeats only when code
                // inside it sets the flag again.
                ctxt.add(doTailcall.assign(CG.literal(false)));
                ctxt.setProperty(DO_TAILCALL_KEY, doTailcall);
                ctxt.setProperty(INPUT_DC_KEY, nextCallArgs);
                ctxt.setProperty(OUTPUT_DC_KEY, castResult);
            }
            // Binds the function's own name under recursionHandle to a value whose component is
            // this. A call to that name therefore invokes the same generated instance.
            if (name != null) {
                ctxt.defineField(recursionHandle, name, new CValue(Location.NOWHERE, new CFunctionType(in, returnType)) {
                    @Override
                    public Expr componentRef(int i) {
                        return new This();
                    }

                    @Override
                    protected String getStringRepImpl() {
                        return name;
                    }
                });
            }

            // The body is coerced to the declared return type, for example an int body for a long
            // return type. compile has already checked with canCoerce that this coercion exists.
            CValue result = Coercer.coerce(expr, returnType).calculate(ctxt);
            resultDC.assignValue(ctxt, 0, castResult, result);

            if (tailcalls) {
                // Swaps the two argument objects. The next iteration reads the arguments a tail
                // call wrote into nextCallArgs, and the old arguments become the scratch copy, so
                // no new data class is allocated per iteration.
                VarDecl swapArgs = argDC.varDecl(CG.unique("swapArgs"), castArgs);
                ctxt.add(swapArgs);

                ctxt.add(castArgs.assign(nextCallArgs));
                ctxt.add(nextCallArgs.assign(swapArgs));
                ctxt = ctxt.endWhile();
            }
            // Returns the caller's own result object (arg 1), now filled in, rather than a new
            // one.
            ctxt.add(new Return(castResult));
            clazz.add(apply);
        }

        private void generateGetEnvironmentSchemaMethod(TopClassDecl clazz) {
            MethodDecl getEnvironmentSchema = MethodDecl.override(FunctionBase.class, "getEnvironmentSchema");
            // The environment schema is embedded as a literal, so it is fixed when the class is
            // generated.
            getEnvironmentSchema.add(new Return(CG.literal(environment)));
            clazz.add(getEnvironmentSchema);
        }

        private void generateBodyTextMethod(TopClassDecl clazz) {
            MethodDecl bodyText = MethodDecl.override(FunctionBase.class, "getBodyText");
            bodyText.add(new Return(CG.literal(expr.getUnwrappedVersion().getStringRep())));
            clazz.add(bodyText);
        }

        private void generateStringRepMethod(TopClassDecl clazz) {
            MethodDecl stringRep = MethodDecl.override(FunctionBase.class, "getStringRep");
            // For example, name "f" gives "function f " + args + "-> " + returnType + " { " + body
            // + " }". An empty name drops the name and its trailing space.
            stringRep.add(new Return(CG.literal("function " + (Util.isEmpty(name) ? "" : name + " ") + in.toHumanString() + "-> " + returnType + " { "
                    + expr.getUnwrappedVersion().getStringRep() + " }")));
            clazz.add(stringRep);
        }
    }

    /**
     * Shared by all instances and threads. It makes class names unique even for functions with the
     * same name, for example "fib_0" then "fib_1".
     */
    private static final AtomicInteger _COUNTER = new AtomicInteger();
    private static final String _FUNCTION_PACKAGE = "function";
    private final Schema in;
    private final CType returnType;
    private final Schema environment;
    private final CExpr expr;
    private final TupleHandle envHandle;
    private final TupleHandle argHandle;
    private final TupleHandle recursionHandle;
    private final TupleHandle metadataHandle;
    private final String name;
    private final boolean tailcalls;
    private final boolean isCacheable;
    private final Type type;
    /**
     * Each instance owns one Builder, which generates the class for this instance's fields.
     */
    private final Builder builder = new Builder();

    private Type getType() {
        return type;
    }

    // Use FunctionGen.compile to get a new FunctionBase sub-class.
    // Alternatively don't use any static methods in this class, invoke constructor
    // and then afterwards call
    // BinDirManager.getManager().submitArtifactCompilation(builder);
    public FunctionGen(Schema in, CType returnType, Schema environment, CExpr expr, TupleHandle envHandle, TupleHandle argHandle, TupleHandle recursionHandle,
            TupleHandle metadataHandle, String name, boolean isCacheable) {
        this.in = in;
        this.returnType = returnType;
        this.environment = environment;
        // Only calls to the recursion handle in tail position are rewritten. The cast relies on
        // markTailCalls returning a CExpr for a CExpr input.
        this.expr = (CExpr) markTailCalls(expr, recursionHandle);
        this.envHandle = envHandle;
        this.argHandle = argHandle;
        this.recursionHandle = recursionHandle;
        this.metadataHandle = metadataHandle;
        // A null name is stored as "", so the later code that reads name never sees null.
        this.name = name == null ? "" : name;
        // True when rewriting changed the body by exprEquals. Only then does apply get the while
        // loop and the swapped argument buffers.
        this.tailcalls = !this.expr.exprEquals(expr);
        this.isCacheable = isCacheable;

        // For example, name "fib" with counter 3 gives class com.melnodor.cache.function.fib_3. An
        // empty name gives "_3".
        String typeName = this.name + "_" + _COUNTER.getAndIncrement();
        this.type = Type.forNameNonCached("com.melnodor.cache.function." + typeName);
    }

    /**
     * Reduce all tail call, and return an expression that actually creates the
     * function. This will create a new CG Type (java class).
     * 
     * @param runtimeEnv
     *            the runtime environment
     * @param dcb
     *            the environment passed into the function
     * @param name
     *            the name of the function
     */
    public Expr New(Expr runtimeEnv, Expr dcb, String name) {
        // Compilation is only submitted here, and the returned expression calls the generated
        // constructor with runtimeEnv, dcb and the name literal. The generated code must run after
        // the class is built, which the build promise on the type tracks.
        BinDirManager.getManager().submitArtifactCompilation(builder);
        return getType().New(runtimeEnv, dcb, CG.literal(name));
    }

    /**
     * Compiles the function class right away and instantiates it.
     * 
     * @param runtimeEnv
     *            the runtime environment
     * @param env
     *            the environment passed into the function
     * @param name
     *            the name of the function
     */
    private FunctionBase newImmediate(RuntimeEnv runtimeEnv, DataClassBase env, String name, ClassLoader loader) {
        try {
            // Builds the class synchronously. When no results come back, the class is loaded
            // through the loader that was passed in.
            CGCompilationResults results = BinDirManager.getManager().compileImmediately(loader, builder, false);
            if (results != null) {
                loader = results.getClassLoader();
            }
            // The generated class must expose a public (RuntimeEnv, DataClassBase, String)
            // constructor, which addSuperConstructorCall is expected to provide.
            return (FunctionBase) loader.loadClass(getType().getName())
                    .getConstructor(RuntimeEnv.class, DataClassBase.class, String.class).newInstance(runtimeEnv, env, name);
        } catch (StreamBaseException | IOException | InstantiationException | IllegalAccessException | ClassNotFoundException | SecurityException
                | InvocationTargetException | NoSuchMethodException e) {
            // should not happen since the function was type checked
            throw new RuntimeException(e);
        }
    }

    /**
     * Descends only through tail positions: a wrapper's single child, both branches of an if
     * (never its condition), and the last statement of a function body. A call there whose callee
     * unwraps to a field of recursionHandle becomes a CTailCallExpr. In "if n <= 1 then acc else
     * f(n-1, acc*n)" the else branch is rewritten, while "n * f(n-1)" is left unchanged because
     * its top node is not a call.
     */
    private AggregateExpr markTailCalls(AggregateExpr body, TupleHandle recursionHandle) {
        try {
            if (body instanceof WrappedCExpr) {
                // unwrap cached versions
                return body.copyWithDifferentChildren(Arrays.asList(new AggregateExpr[] { markTailCalls(body.getOnlyChild(), recursionHandle) }));
            } else if (body instanceof CLogicalOp.If) {
                CLogicalOp.If ifBody = (CLogicalOp.If) body;
                return ifBody.copyWithDifferentChildren(Arrays.asList(new AggregateExpr[] { body.getChild(0), markTailCalls(ifBody.getTrueValue(), recursionHandle),
                        markTailCalls(ifBody.getFalseValue(), recursionHandle) }));
            } else if (body instanceof com.melnodor.sb.expr.CFunctionBodyExpr) {
                // a literal's statements: the last one gives the body's value
                AggregateExpr[] statements = body.getChildrenArray().clone();
                // Earlier statements are not in tail position, so only the last one is rewritten.
                statements[statements.length - 1] = markTailCalls(statements[statements.length - 1], recursionHandle);
                return body.copyWithDifferentChildren(Arrays.asList(statements));
            } else if (!(body instanceof CFunctionCallExpr)) {
                return body;
            }
            CFunctionCallExpr funCall = (CFunctionCallExpr) body;
            CExpr function = (CExpr) funCall.getChild(0).getUnwrappedVersion();
            // Calls to other functions, or to a function reached through another handle, stay
            // ordinary calls.
            if (!(function instanceof TupleFieldRef) || !((TupleFieldRef) function).getTupleHandle().equals(recursionHandle)) {
                return body;
            } else {
                return new CTailCallExpr(funCall);
            }
        } catch (ExprException ex) {
            // treat unparsable unknown parts as not tailcalls
            return body;
        }
    }

    public static FunctionBase compile(String name, String exprStr, Schema args, CompleteDataType returnType, Tuple environment, ClassLoader loader,
            CaptureManager captureManager, RuntimeEnv runtimeEnv, Set<CompileOptions> options, boolean isWholeExpr) throws StreamBaseException {
        // The parse context gets four handles: arguments, metadata, environment and recursion.
        // Body references resolve through these, and FunctionGen later binds the same handles to
        // data class values in apply.
        ExprContext ctxt = new ExprContext(runtimeEnv.getTypecheckEnv());
        ctxt.createFunctionsFromNamedSchema();

        final TupleHandle argHandle = new TupleHandle("arguments");
        ctxt.addHandle("arguments", argHandle);
        ctxt.addFieldReferences(argHandle, args, "__arguments");

        final TupleHandle metadataHandle = new TupleHandle("metadata");
        ctxt.addHandle("metadata", metadataHandle);
        ctxt.addFieldReferences(metadataHandle, CFunctionExpr.METADATA, "metadata");

        final TupleHandle envHandle = new TupleHandle("environment");
        ctxt.addHandle("environment", envHandle);
        // With no environment tuple, an empty schema is used. The environment data class is then
        // created but never populated.
        Schema envSchema = SchemaUtil.EMPTY_SCHEMA;
        if (environment != null) {
            envSchema = environment.getSchema();
            ctxt.addFieldReferences(envHandle, envSchema, "__environment");
        }

        final TupleHandle recursionHandle = new TupleHandle("recursion");
        ctxt.addHandle("recursion", recursionHandle);

        // TODO: Add a test for recursion of a single field function
        if (!Util.isEmpty(name)) {
            // Registers the function's own name as a function-typed field, so the body can call
            // itself and markTailCalls can recognise those calls.
            ctxt.addFieldReferences(recursionHandle,
                    new Schema(null, new Schema.Field(name, CompleteDataType.forFunction(args, returnType))), "__recursion");
        }

        CExpr bodyExpr = null;
        boolean isAnnotatedAsCacheable = false;
        try {
            // In this mode exprStr is a whole function literal. Its argument schema must match
            // args, and only its body is compiled.
            if (isWholeExpr) {
                CExpr parsedFuncExpr = (CExpr) ctxt.parse(exprStr).getUnwrappedVersion();
                assert parsedFuncExpr instanceof CFunctionExpr : "expression " + exprStr + " is NOT a function expr";

                Schema actual = ((CFunctionType) parsedFuncExpr.getType()).getArgumentSchema();
                if (!args.sameFieldsAs(actual)) {
                    throw new ExprException(Location.NOWHERE, Msg.format("Expecting function with argument schema \"{0}\" but got \"{1}\".",
                            args.toHumanString(), actual.toHumanString()));
                }
                CFunctionExpr funcExpr = (CFunctionExpr) parsedFuncExpr;
                isAnnotatedAsCacheable = funcExpr.isAnnotatedAsCacheable();
                bodyExpr = funcExpr.getBody();
                // A name given in the literal replaces the name passed in, and that name is later
                // used for the recursion binding and the class name.
                if (parsedFuncExpr.getName() != null) {
                    if (name != null) {
                        assert name.equals(parsedFuncExpr.getName().getString()) : "defined name and actual name are not the same:" + name
                                + " != " + parsedFuncExpr.getName();
                    }
                    name = parsedFuncExpr.getName().getString();
                }
            } else {
                bodyExpr = ctxt.parse(exprStr);
            }

            // Rejects bodies whose type cannot reach the return type, such as a string body for an
            // int return type.
            if (!Coercer.canCoerce(bodyExpr.getType(), CUtil.toCType(returnType))) {
                throw new ExprException(Location.NOWHERE,
                        Msg.format("Cannot coerce function body of type {0} to return type {1}", bodyExpr.getType(), returnType));
            }
            // A null functional-input list means the body is not purely functional and is
            // rejected. Otherwise, unless recursion counts as pure, any input on recursionHandle,
            // such as a call to the function's own name, is rejected.
            if (!options.contains(CompileOptions.ALLOW_IMPURE)) {
                if (bodyExpr.getFunctionalInputs() == null) {
                    throw new ExprException(Location.NOWHERE,
                            "current security options prevent calling any operation that is not purely functional from enqueued or compiled functions");
                } else if (!CompilerProperties.getInstance().APPGEN.ALLOW_RECURSION_AS_PURE) {
                    for (TupleFieldRef ref : bodyExpr.getFunctionalInputs()) {
                        if (ref.getTupleHandle().equals(recursionHandle)) {
                            throw new ExprException(Location.NOWHERE,
                                    "current security options prevent calling any operation that recurses from enqueued or compiled functions");
                        }
                    }
                }
            }
        } catch (ExprException ex) {
            // Without THROW_ERROR, compilation still succeeds. The resulting function throws the
            // message when applied, and its isError reports true.
            if (options.contains(CompileOptions.THROW_ERROR)) {
                throw ex;
            } else {
                String message = Msg.format("Compilation error preparing function \"{0}\" : {1}", exprStr, ex.getMessage());
                bodyExpr = new ThrowFunc(Location.NOWHERE, new CStringValue(message));
            }
        }
        // The environment values are captured into a data class now, then passed to the
        // constructor as the function's environment.
        DataClassBase environmentDC = DataClassFactories.getDataClass(envSchema);
        if (environment != null) {
            try {
                environmentDC.populateFromTuple(captureManager, environment, runtimeEnv);
            } catch (TupleException e) {
                throw new RuntimeException(e);
            }
        }
        FunctionGen gen = new FunctionGen(args, CUtil.toCType(returnType), envSchema, bodyExpr, envHandle, argHandle, recursionHandle, metadataHandle, name,
                isAnnotatedAsCacheable);
        // Compiled and loaded right away, so the returned object can be called immediately.
        return gen.newImmediate(runtimeEnv, environmentDC, name, loader);
    }

    /**
     * Treats the text as a bare body rather than a whole function literal. Any StreamBaseException
     * is rethrown as an ExprException that keeps its location.
     */
    public static FunctionBase compile(String name, String body, Schema args, CompleteDataType returnType, Tuple environment, ClassLoader loader,
            CaptureManager captureManager, RuntimeEnv runtimeEnv, Set<CompileOptions> options) throws ExprException {
        try {
            return compile(name, body, args, returnType, environment, loader, captureManager, runtimeEnv, options, false);
        } catch (StreamBaseException e) {
            throw new ExprException(e.getLocation(), e);
        }
    }

    /**
     * Builds a generated-code call, so the JSON is read when the generated code runs, not when
     * this method is called.
     */
    private static Expr readFromJSON(Expr type, Expr object) {
        return new StaticMethodCall(TupleJSONUtil.class, "readFunctionFromJSONCatchException", type, object);
    }

    /**
     * Returns an Expr that reads the function from its JSON string form.
     */
    public static Expr readFromString(Expr type, Expr string) {
        // The string is first parsed at run time with fastjson's JSON.parse, and that result is
        // handed to the function reader.
        return readFromJSON(type, new StaticMethodCall(JSON.class, "parse", string));
    }
}
