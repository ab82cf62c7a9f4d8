/*
 * Declares, on the generated module class, the methods that carry one stream's tuples: stream_S,
 * output_S, dispatch_S when the stream needs a call queue, a dynamic-variable setter when there
 * are dynamic-variable consumers, and error_S for the error streams. It also declares an inner
 * StreamTarget class and, for enqueueable streams, a static Enqueuer class. The constructor builds
 * all of these declarations and adds the trace check to the dispatch body at once. Appending the
 * consumer calls to that body is deferred through appGen.addForwardRunnable, so they always follow
 * the trace check. addStreamInfoCall reads targetClass and enqueuerClass, which only the
 * constructor sets.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.cmethoddecl.DataClassMethodDecl;
import com.melnodor.sb.cmethoddecl.MethodFactory;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.control.While;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.CallConstructor;
import com.melnodor.sb.codegen.cg.structure.CtorMethodDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.containers.TraceOptions;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.Enqueuer;
import com.melnodor.sb.runtime.InputPort;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.runtime.StreamTargetImpl;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Path;

import java.lang.reflect.Modifier;
import java.util.Iterator;

/**
 * Generates the code of one stream of a module:
 * <ul>
 * <li>stream_S(dc): a tuple written to the stream (by an upstream operator, an enqueuer, a
 * dynamic-variable update). When the stream has a call queue (it is an input or output stream),
 * AppGenerator fills it with the hand-over to the stream's output stream processor, which passes
 * the tuple to the stream's target and to the subscribers. Otherwise it calls the consumers.</li>
 * <li>dispatch_S(dc): calls the consumers (operator input methods, module references, the
 * dynamic-variable setter) and the targets the runtime added to the stream; streams with a call
 * queue only.</li>
 * <li>output_S(dc): passes the tuple to the subscribers (filled by AppGenerator).</li>
 * <li>the target class the runtime makes for the stream (Module.newStreamTarget): it calls
 * dispatch_S, and output_S when asked to call the stream outputs; and for enqueueable streams an
 * Enqueuer class, whose enqueueImpl calls stream_S.</li>
 * </ul>
 */
public class StreamGen implements IStreamGen {
    /**
     * The generator of the module that this stream belongs to; its class declaration receives
     * every method and inner class made here.
     */
    private final AppGenerator appGen;
    private final Stream stream;
    private final TopClassDecl modClazz;
    private final CMethodDecl methodDecl;
    /**
     * The same object as methodDecl when the stream has no call queue, so the trace check and the
     * consumer calls then go straight into stream_S.
     */
    private final CMethodDecl dispatchDecl;
    private final CMethodDecl outputMethodDecl;
    /**
     * Stays null unless the stream has dynamic-variable consumers; generateDispatch tests this
     * before adding the setter call.
     */
    private CMethodDecl dynvarSetterDecl;
    /**
     * Set by the constructor for error streams, or later by getErrorStreamMethod.
     */
    private MethodDecl errorStreamMethod;
    /**
     * Always set by the constructor; addStreamInfoCall dereferences it without a null check.
     */
    private InnerClassDecl targetClass;
    /**
     * Null unless the stream is enqueueable, in which case addStreamInfoCall registers CG.Null in
     * its place.
     */
    private InnerClassDecl enqueuerClass;

    public StreamGen(AppGenerator appGen, Stream stream) {
        this.appGen = appGen;
        this.stream = stream;
        this.modClazz = appGen.getClassDecl();
        Schema schema = stream.getSchema();
        String mangled = AppGenUtil.mangle(stream.getName());

        // Every method takes the stream schema's data class as its argument. stream_S is named by
        // AppGenUtil.getStreamMethodName, and the others by a prefix plus the mangled stream name.
        methodDecl = MethodFactory.newDecl(AppGenUtil.getStreamMethodName(stream), Modifier.PUBLIC, schema, modClazz);
        methodDecl.addThrows(EvalException.class);
        outputMethodDecl = MethodFactory.newDecl("output_" + mangled, Modifier.PUBLIC, schema, modClazz);
        outputMethodDecl.addThrows(EvalException.class);
        // Only a call-queue stream gets a separate dispatch_S method, and it is added to the
        // module class here.
        if (stream.requiresCallQueue()) {
            dispatchDecl = MethodFactory.newDecl("dispatch_" + mangled, Modifier.PUBLIC, schema, modClazz);
            dispatchDecl.addThrows(EvalException.class);
            modClazz.add(dispatchDecl);
        } else {
            dispatchDecl = methodDecl;
        }
        if (stream.hasDynamicVariableConsumers()) {
            dynvarSetterDecl = MethodFactory.newDecl("dynvarSetter_" + mangled, Modifier.PUBLIC, schema, modClazz);
            dynvarSetterDecl.addThrows(EvalException.class);
        }
        // error_S is built right away for a stream flagged as an error stream and for the app's
        // error input and error output streams. Any other stream gets it only when
        // getErrorStreamMethod first asks for it.
        if (stream.isErrorStream() || stream == appGen.getApp().getErrorInputStream()
                || stream == appGen.getApp().getErrorOutputStream()) {
            generateErrorStreamMethod(mangled);
        }
        generateTargetClass(mangled);
        if (stream.isEnqueueable()) {
            generateEnqueuerClass(mangled);
        }
        // The trace check is generated before generateDispatch is registered, so in the dispatch
        // body it always comes ahead of the consumer calls.
        if (TraceOptions.shouldGenerate()) {
            generateTrace();
        }
        appGen.addForwardRunnable(this::generateDispatch);
    }

    /** The generator of stream (made on first use). */
    public static StreamGen getGen(Stream stream) {
        // The cast assumes the generator registered for a Stream is a StreamGen; any other kind
        // would throw ClassCastException.
        return (StreamGen) AppGenUtil.getGen(stream);
    }

    public Stream getStream() {
        return stream;
    }

    @Override
    public Schema getSchema() {
        return stream.getSchema();
    }

    @Override
    public CMethodDecl getMethodDecl() {
        return methodDecl;
    }

    public CMethodDecl getOutputMethodDecl() {
        return outputMethodDecl;
    }

    /** The method updating the dynamic variables set from this stream, or null when there are none. */
    public CMethodDecl getDynamicVariableSetterMethod() {
        return dynvarSetterDecl;
    }

    /** error_S(EvalException): writes the error tuple of the exception to the stream. */
    public MethodDecl getErrorStreamMethod() {
        // The null test keeps error_S from being generated, and added to the module class, a
        // second time on one instance.
        if (errorStreamMethod == null) {
            generateErrorStreamMethod(AppGenUtil.mangle(stream.getName()));
        }
        return errorStreamMethod;
    }

    /**
     * Writes the values (a tuple of schema) to the stream from ctxt; module is the module object
     * (null: the generated module itself).
     */
    public void callCopyArgs(GenerationContext ctxt, CValue[] values, Schema schema, Expr callOutputs, Expr module) {
        // A null module means the call is made on the generated module itself.
        Expr obj = module != null ? module : new This(modClazz.getType());
        ctxt.add(methodDecl.createCallSite(ctxt, values).call(ctxt, obj));
    }

    /** Registers the stream in the module's metadata (initMetaData), with its enqueuer and target class. */
    public void addStreamInfoCall(Stream s) {
        Stream.ContainerConnectionExpression conn = s.getConnection();
        // The connection text and its where clause each become CG.Null when there is no connection
        // or the expression is absent.
        Expr connection = conn == null || conn.getStringExpression() == null ? CG.Null
                : CG.literal(conn.getStringExpression().toString());
        Expr connectionWhere = conn == null || conn.getWhereStringExpression() == null ? CG.Null
                : CG.literal(conn.getWhereStringExpression().toString());
        Schema schema = s.getSchema();
        // Every stream property goes into the module's metadata as a literal in the generated
        // code. An absent schema name, scope or enqueuer class is passed as CG.Null.
        appGen.getInitMetaDataMethod().add(appGen.getInitMetaDataField().call("addStream",
                CG.literal(s.getName()),
                schema.getName() == null ? CG.Null : CG.literal(schema.getName()),
                CG.literal(schema),
                CG.literal(s.isInputStream()),
                CG.literal(s.isOutputStream()),
                CG.literal(s.isDequeueable()),
                CG.literal(s.isInternallyGenerated()),
                CG.literal(s.hasMultipleTargets()),
                s.getScope() == null ? CG.Null : CG.enumRef(s.getScope()),
                enqueuerClass == null ? CG.Null : enqueuerClass.getType().toClassExpr(),
                connection,
                connectionWhere,
                targetClass.getType().toClassExpr()));
    }

    /**
     * Starts dispatch_S (stream_S when the stream has no call queue) with the tracing of the tuple
     * written to the stream: when the parallel region traces the stream, the tuple goes to its trace
     * as CSV text. Every tuple on the stream reaches dispatch_S once: from stream_S through the
     * output stream processor, from a container connection or from a parent module.
     */
    private void generateTrace() {
        Expr module = new This(modClazz.getType());
        Expr root = module.call("getParallelRoot");
        // shouldTrace is evaluated for each tuple at run time, and the tuple is turned into CSV
        // only inside this branch. So no text is built while the stream is not traced.
        GenerationContext ctxt = dispatchDecl.getBody().startIf(root.call("shouldTrace", CG.literal(stream.getName())));
        ctxt.add(root.call("traceTuple", CG.literal(stream.getName()), TupleStringGen.createTupleString(module,
                dispatchDecl.getInputArgs().getDataClassInstance(ctxt), CG.literal(stream.getSchema()),
                TupleStringGen.Format.CSV)));
    }

    /** Adds the calls of the stream's consumers to the dispatch method (run once all items are generated). */
    private void generateDispatch() {
        GenerationContext body = dispatchDecl.getBody();
        Expr module = new This(modClazz.getType());
        CMethodArguments args = dispatchDecl.getInputArgs();
        // Ports whose box generator does not implement IStreamConsumer add no code to dispatch.
        for (InputPort port : stream.getTargets()) {
            Object gen = AppGenUtil.getGen(port.getBox());
            if (gen instanceof IStreamConsumer) {
                ((IStreamConsumer) gen).consumeStream(port, body, module, args);
            }
        }
        // The dynamic-variable setter is called after all the port consumers, with the same
        // arguments passed through.
        if (dynvarSetterDecl != null) {
            body.add(dynvarSetterDecl.callPassThrough(body, module, args));
        }
        if (stream.requiresCallQueue()) {
            // the targets the runtime added to the stream, under each capture strategy: a parent
            // module's stream fed by this output stream (RAW), container connections (FLATTEN, NEST)
            for (CaptureTransformStrategy cts : CaptureTransformStrategy.values()) {
                // The generated code calls getStreamConnections twice, once for the null test and
                // once to iterate. When there is no connection, the empty iterator makes the loop
                // below run zero times.
                VarDecl it = body.add(new VarDecl(Iterator.class, null, Op.TERNARY(module.call("getStreamConnections",
                        CG.literal(stream.getName()), CG.enumRef(cts)).isNull(),
                        new StaticMethodCall(java.util.Collections.class, "emptyIterator"),
                        module.call("getStreamConnections", CG.literal(stream.getName()), CG.enumRef(cts))
                        .call("getStreamTargets").call("iterator"))));
                While loop = body.add(new While(it.ref().call("hasNext")));
                // Each runtime target gets the dispatch argument's data class through its enqueue
                // method.
                loop.add(new Cast(StreamTarget.class, it.ref().call("next")).call("enqueue",
                        args.getDataClassInstance(body)));
            }
        }
    }

    /**
     * The target the runtime makes for the stream: an inner class of the module with the
     * constructor (Path, boolean callStreamOutputs).
     */
    private void generateTargetClass(String mangled) {
        // The class extends StreamTargetImpl, and the runtime instantiates it through the (Path,
        // boolean) constructor built below.
        targetClass = new InnerClassDecl(modClazz, "StreamTarget_" + mangled, Modifier.PUBLIC | Modifier.FINAL,
                StreamTargetImpl.class);
        modClazz.add(targetClass);
        FieldDecl callOutputs = new FieldDecl(boolean.class, "callOutputs", Modifier.PRIVATE | Modifier.FINAL);
        targetClass.add(callOutputs);
        VarDecl path = new VarDecl(Path.class, "path");
        VarDecl call = new VarDecl(boolean.class, "callStreamOutputs");
        CtorMethodDecl ctor = new CtorMethodDecl(targetClass, Modifier.PUBLIC, path, call);
        ctor.add(new CallConstructor.CallSuper(path.ref()));
        ctor.add(callOutputs.assign(call.ref()));
        targetClass.add(ctor);

        // The cast requires that MethodFactory returned a DataClassMethodDecl for stream_S.
        // newDataClass hands out a fresh instance of that data class type.
        Type dcType = ((DataClassMethodDecl) methodDecl).getType();
        MethodDecl newDataClass = new MethodDecl("newDataClass", Modifier.PUBLIC, DataClassBase.class);
        newDataClass.add(new Return(new New(dcType)));
        targetClass.add(newDataClass);

        VarDecl dc = new VarDecl(DataClassBase.class, "dc");
        MethodDecl enqueue = new MethodDecl("enqueue", Modifier.PUBLIC, void.class, dc);
        enqueue.addThrows(EvalException.class);
        Expr module = new This(modClazz.getType());
        // enqueue always calls dispatch_S, or stream_S when there is no call queue. It calls
        // output_S only if the target was made with callStreamOutputs true, so a target made with
        // false reaches the consumers only.
        enqueue.add(new MethodCall(module, dispatchDecl.getName(), dc.ref()));
        If ifOutputs = new If();
        ifOutputs.addCondition(callOutputs.ref()).add(new MethodCall(module, outputMethodDecl.getName(), dc.ref()));
        enqueue.add(ifOutputs);
        targetClass.add(enqueue);
    }

    /** Enqueuer_S: static, made by the runtime with (module, stream name, capture strategy). */
    private void generateEnqueuerClass(String mangled) {
        // Being static, the class has no enclosing module instance; enqueueImpl reaches the module
        // through getModule and casts it to the generated module type.
        enqueuerClass = new InnerClassDecl(modClazz, "Enqueuer_" + mangled,
                Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL, Enqueuer.class);
        modClazz.add(enqueuerClass);
        VarDecl module = new VarDecl(Module.class, "module");
        VarDecl name = new VarDecl(String.class, "streamName");
        VarDecl cts = new VarDecl(CaptureTransformStrategy.class, "strategy");
        CtorMethodDecl ctor = new CtorMethodDecl(enqueuerClass, Modifier.PUBLIC, module, name, cts);
        ctor.add(new CallConstructor.CallSuper(module.ref(), name.ref(), cts.ref()));
        enqueuerClass.add(ctor);

        VarDecl dc = new VarDecl(DataClassBase.class, "dc");
        VarDecl transformer = new VarDecl(FieldTransformer.class, "transformer");
        VarDecl enqDC = new VarDecl(DataClassBase.class, "enqDC");
        MethodDecl enqueueImpl = new MethodDecl("enqueueImpl", Modifier.PROTECTED, void.class, dc, transformer, enqDC);
        enqueueImpl.addThrows(com.melnodor.sb.StreamBaseException.class);
        // With a null transformer dc is used unchanged; otherwise the tuple passed on is
        // transformer.transform(dc, enqDC).
        VarDecl in = new VarDecl(DataClassBase.class, "in", Op.TERNARY(transformer.ref().isNull(), dc.ref(),
                transformer.ref().call("transform", dc.ref(), enqDC.ref())));
        enqueueImpl.add(in);
        // Enqueued tuples enter through stream_S rather than dispatch_S, so on a call-queue stream
        // they take stream_S's hand-over like any other written tuple.
        enqueueImpl.add(new MethodCall(new Cast(modClazz.getType(), new MethodCall("getModule")),
                methodDecl.getName(), in.ref()));
        enqueuerClass.add(enqueueImpl);
    }

    /**
     * error_S(EvalException e): makes the tuple of the error schema fields (type, time, nodeName,
     * operatorName, inputPort, description, action, originalTuple; other fields null) and writes
     * it to the stream. An error while doing so goes to the runtime environment's error handling.
     */
    private void generateErrorStreamMethod(String mangled) {
        VarDecl e = new VarDecl(EvalException.class, "e");
        errorStreamMethod = new MethodDecl("error_" + mangled, Modifier.PUBLIC, void.class, e);
        modClazz.add(errorStreamMethod);
        Try t = new Try();
        errorStreamMethod.add(t);
        // All value building and the final stream_S call are generated inside the try block, so
        // the catch below covers them.
        GenerationContext ctxt = new GenerationContext(t.getBlock(), modClazz);
        Schema schema = stream.getSchema();
        // types[i] matches schema.getField(i). For example, with fields (type string, count int),
        // "type" gets the cast getType value, while "count" matches no case and becomes the int
        // type's null value.
        CType[] types = CUtil.toCTypes(schema);
        CValue[] values = new CValue[types.length];
        Expr ex = e.ref();
        for (int i = 0; i < types.length; i++) {
            Schema.Field f = schema.getField(i);
            Expr v = null;
            switch (f.getName()) {
            case "type":
                v = new Cast(String.class, ex.call("getType"));
                break;
            case "time":
                // a ternary takes its condition's type: the cast gives the value's
                v = new Cast(Timestamp.class, Op.TERNARY(ex.call("getTime").isNull(),
                        new StaticMethodCall(Timestamp.class, "now"), ex.call("getTime")));
                break;
            case "nodeName":
                v = new Cast(String.class, ex.call("getNodeName"));
                break;
            case "operatorName":
                v = new Cast(String.class, ex.call("getOperatorPath"));
                break;
            case "inputPort":
                // getInputPort is boxed with Integer.valueOf before being converted to the field's
                // type.
                v = new StaticMethodCall(Integer.class, "valueOf", ex.call("getInputPort"));
                break;
            case "description":
                // When the exception has no description, its message is used instead.
                v = new Cast(String.class, Op.TERNARY(ex.call("getDescription").isNull(), ex.call("getMessage"),
                        ex.call("getDescription")));
                break;
            case "action":
                v = new Cast(String.class, ex.call("getAction"));
                break;
            case "originalTuple":
                // originalTuple is filled only when the field is a string; for any other type it
                // stays null.
                v = types[i] == CType.STRING ? new Cast(String.class, ex.call("getTupleString")) : null;
                break;
            default:
                break;
            }
            // a getter of the field's own class may return null: taken as is, not type-checked
            values[i] = v == null ? types[i].createNullValue()
                    : types[i].getExternalExpressionType().equals(v.getType()) && !v.getType().isPrimitive()
                            ? types[i].fromExternalExpression(ctxt, v) : types[i].fromJavaObject(ctxt, v);
        }
        // The finished tuple is written through stream_S on this module, which is the same path as
        // any other write to the stream.
        ctxt.add(methodDecl.createCallSite(ctxt, values).call(ctxt, new This(modClazz.getType())));
        VarDecl x = new VarDecl(EvalException.class, "x");
        // Only EvalException is caught, and it is passed to the environment's reportError instead
        // of propagating from error_S.
        t.addCatch(x).add(new MethodCall(new This(modClazz.getType()), "getEnv").call("reportError", x.ref()));
    }

    @Override
    public String toString() {
        return "StreamGen[" + stream.getName() + "]";
    }
}
