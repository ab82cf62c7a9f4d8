/*
 * Supplies the shared machinery for turning one operator into code inside its module class.
 * preGenerateSetup must run first. It records the operator, registers this generator on it, adds
 * tuple counters and wraps every input method in a try, pushing the try block so that all later
 * code of that method lands inside it. AppGenerator then calls doGenerate for the forward and
 * backward passes. During these passes subclasses use the context factories, the callOutputs
 * family (which bumps an output counter before calling a stream's method), the check emitters and
 * the pool factories. generateSnapshotMethod and generateInitMetaDataMethod read the counters and
 * the explanation afterwards.
 */
package com.melnodor.sb.appgen;

import com.lanbeto.platform.annotation.ByReference;

import com.melnodor.sb.Schema;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.ObjectPoolGenerator;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FieldRef;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Comment;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.runtime.Box;
import com.melnodor.sb.runtime.Key;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Pool;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Path;

import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

/**
 * Base of the generators of operators. AppGenerator gives the generator the operator and one
 * generated input method per input port (preGenerateSetup), then calls doGenerate twice: the
 * first call runs generateForwards (the input methods' bodies), the second generateBackwards.
 * The input method bodies run inside a try whose catch sends an EvalException to the operator's
 * error port, or reports it to the module when there is none.
 */
public abstract class OpGenerator {

    /** The key under which an operator keeps its generator (set by preGenerateSetup). */
    private static final Key OPGEN_KEY = new Key(OpGenerator.class.getName() + ".OPGEN_KEY");

    /** Leaves the input method: the rest of the tuple's processing is skipped. */
    protected final Return BREAK = new Return();

    /**
     * Set by preGenerateSetup; until then getClassDecl and the context factories have nothing to
     * work on.
     */
    private ItemGenerationContext itemGenCtxt;
    private Operator operator;
    /**
     * The input method of each port, indexed by port number; getInputMethod and getInputArgs index
     * it directly.
     */
    private CMethodDecl[] methods;
    /**
     * An optional override; newExprContext falls back to the owning application's environment
     * while this is null.
     */
    private TypecheckEnv typecheckEnv;
    /**
     * Null here appears as empty text in the metadata.
     */
    private String explanation;
    /**
     * Counts doGenerate calls; only the first call runs generateForwards.
     */
    private int pass = 0;
    /**
     * A generated long field on the module counting the tuples that enter any input port of the
     * operator.
     */
    private FieldDecl inCounter;
    /**
     * A generated long array on the module, one slot per output port, counting the tuples sent.
     */
    private FieldDecl outCounter;
    /**
     * Names already handed out by createName for this generator only; other generators keep their
     * own sets.
     */
    private final Set<String> names = new HashSet<>();

    /** Input port numbers as written in generators (INPUT(0) is the first input port). */
    protected static int INPUT(int port) {
        // The identity: the port is returned unchanged, so INPUT(0) is 0.
        return port;
    }

    /** Output port numbers as written in generators. */
    protected static int OUTPUT(int port) {
        return port;
    }

    public void setTypecheckEnv(TypecheckEnv typecheckEnv) {
        this.typecheckEnv = typecheckEnv;
    }

    /**
     * Gives the generator its operator and input methods, and wraps each input method body in the
     * error handling try.
     */
    protected void preGenerateSetup(ItemGenerationContext itemGenCtxt, Operator operator, CMethodDecl[] methods) {
        this.itemGenCtxt = itemGenCtxt;
        this.operator = operator;
        this.methods = methods;
        // Registered on the operator so that the static generateErrorCall can find this generator
        // from the operator alone.
        operator.setProperty(OPGEN_KEY, this);

        // Added to the module class even when the operator's state goes to the transactional
        // memory class.
        inCounter = new FieldDecl(long.class, createName("tuplesIn"), Modifier.PUBLIC);
        getClassDecl().add(inCounter);
        // The array always has at least one slot: 0 outputs gives length 1, and 3 outputs gives
        // length 3.
        outCounter = new FieldDecl(long[].class, createName("tuplesOut"), Modifier.PUBLIC,
                new NewArray(Type.LONG, CG.literal(Math.max(operator.getOutputCount(), 1))));
        getClassDecl().add(outCounter);

        for (int port = 0; port < methods.length; port++) {
            CMethodDecl m = methods[port];
            // The increment goes before the try, so a tuple is counted even when its processing
            // throws.
            m.getBody().add(new Op.PreIncr(inCounter.ref(moduleRef())));
            Try t = new Try();
            m.getBody().add(t);
            // Makes the try block appear to throw EvalException, since Java rejects a catch of a
            // checked exception that the try cannot throw.
            CGUtil.pretendToThrow(EvalException.class, t.getBlock());
            VarDecl err = new VarDecl(EvalException.class);
            IStmtContainer catchBlock = t.addCatch(err);
            // From here on, code added to the input method goes into the try block rather than
            // after it.
            m.pushBlock(t.getBlock());
            // Error code is generated in the catch with the module class as enclosing class, and
            // the port passed on is this method's index.
            GenerationContext catchCtxt = new GenerationContext(catchBlock, getClassDecl());
            prepareAndSendError(itemGenCtxt, operator, port, catchCtxt, err, getInputSchema(port), m.getInputArgs());
        }
    }

    /** Runs generateForwards on the first call, generateBackwards on the second. */
    protected void doGenerate() {
        // Post-increment: the first call sees 0, and the second and any later calls run
        // generateBackwards.
        if (pass++ == 0) {
            generateForwards();
        } else {
            generateBackwards();
        }
    }

    /** Generates the bodies of the input methods. */
    protected abstract void generateForwards();

    /** Runs after every operator's generateForwards, in reverse order of the operators. */
    protected void generateBackwards() {
    }

    /** Adds the operator's statistics (tuples in and out, size) to the module's snapshot method. */
    protected void generateSnapshotMethod(MethodDecl snapshotMethod) {
        Expr snapshot = AppGenUtil.SNAPSHOT_ARG_DECL.ref();
        Expr name = CG.literal(operator.getFullyQualifiedPath().toString());
        // The input count is reported as tin, under the operator's fully qualified path as name.
        snapshotMethod.add(snapshot.call("addOperatorStat", CG.literal("tin"), name, inCounter.ref(moduleRef())));
        // One tout entry per real output, so with no outputs the spare slot of the array is never
        // reported.
        for (int i = 0; i < operator.getOutputCount(); i++) {
            snapshotMethod.add(snapshot.call("addOperatorStat", CG.literal("tout"), name, CG.literal(i),
                    new Op.ArrayRef(outCounter.ref(moduleRef()), CG.literal(i))));
        }
        Expr size = setupSizeExpr();
        // Only operators whose setupSizeExpr returns an expression report a size.
        if (size != null) {
            snapshotMethod.add(snapshot.call("addOperatorStat", CG.literal("size"), name, size));
        }
    }

    /** The expression giving the number of tuples the operator holds, or null when it holds none. */
    protected Expr setupSizeExpr() {
        return null;
    }

    /** Registers the operator in the module's metadata. */
    protected void generateInitMetaDataMethod(FieldRef metaDataRef, MethodDecl initMetaDataMethod) {
        // The explanation becomes empty text when setExplanation was never called.
        initMetaDataMethod.add(metaDataRef.call("addOperator", CG.literal(operator.getName()),
                CG.literal(operator.getType()), CG.literal(explanation == null ? "" : explanation)));
    }

    /** A text shown with the operator in the module's metadata (e.g. why it is a placeholder). */
    protected void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public ItemGenerationContext getItemGenerationContext() {
        return itemGenCtxt;
    }

    public Operator getOperator() {
        return operator;
    }

    public TypecheckInfo getTypecheckInfo() {
        return operator.getTypecheckInfo();
    }

    public String getOperatorName() {
        return operator.getName();
    }

    /** The operator's path as an identifier. */
    public String getFullyQualifiedOperatorName() {
        return AppGenUtil.mangle(operator.getFullyQualifiedPath().toString());
    }

    /** name, made specific to the operator (the same name gives the same result). */
    public String getOperatorScopedName(String name) {
        // No uniqueness check is made: the same name always gives the same result, so two uses may
        // clash, which createName avoids by adding a suffix.
        return AppGenUtil.mangle(operator.getName()) + "_" + name;
    }

    /** A member name specific to the operator, not given out before by this generator. */
    public String createName(String name) {
        String base = getOperatorScopedName(name);
        String ret = base;
        // names.add returns false for a name already taken, so suffixes are tried in order: for a
        // base X_a, first X_a, then X_a_1, X_a_2 and so on.
        for (int i = 1; !names.add(ret); i++) {
            ret = base + "_" + i;
        }
        return ret;
    }

    public Location getLocation() {
        return operator.getLocation();
    }

    /** The class of the module being generated. */
    public TopClassDecl getClassDecl() {
        return itemGenCtxt.getContainingModule();
    }

    /**
     * The class holding the operator's state: the transactional memory class of the module when
     * the operator keeps its data in transactional memory, else the module class.
     */
    public ClassDecl getStateClassDecl() {
        // getStateClassRef makes the same isTransactionalMemory choice, so the class and the
        // reference to its object always agree.
        if (isTransactionalMemory()) {
            return itemGenCtxt.getAppgen().getTransactionalMemoryClass();
        }
        return getClassDecl();
    }

    /** The object of getStateClassDecl as seen from the module's code. */
    public Expr getStateClassRef() {
        if (isTransactionalMemory()) {
            return itemGenCtxt.getAppgen().getTransactionalMemoryFieldRef();
        }
        return moduleRef();
    }

    private boolean isTransactionalMemory() {
        // All three must hold: the operator has a storage method, that method is transactional,
        // and the application's module storage is transactional too.
        return getTypecheckInfo().getDataStorageMethod() != null
                && getTypecheckInfo().getDataStorageMethod().isTransactionalMemory()
                && itemGenCtxt.getAppgen().getApp().getModuleStorageMethod().isTransactionalMemory();
    }

    private Expr moduleRef() {
        // A this reference typed as the module class; it is the receiver for counters, output
        // calls and error calls.
        return new This(getClassDecl().getType());
    }

    /**
     * Marks field (of the state class) as held by reference when the operator's state is in
     * transactional memory.
     */
    public void addByReferenceAnnotationIfNeeded(FieldDecl field) {
        if (isTransactionalMemory()) {
            field.addAnnotation(ByReference.class);
        }
    }

    public int getInputCount() {
        return operator.getInputCount();
    }

    protected int getOutputCount() {
        return operator.getOutputCount();
    }

    public Schema getInputSchema(int port) {
        return operator.getInput(port).getSchema();
    }

    public TupleItem getInputTupleItem(int port) {
        return operator.getInput(port);
    }

    public CMethodDecl getInputMethod(int port) {
        return methods[port];
    }

    /** The arguments of the input method of port, as seen inside it. */
    public DataClassCache.DataClassMethodArguments getInputArgs(int port) {
        // Casts without checking, so input methods whose arguments are not data class arguments
        // make this throw ClassCastException.
        return (DataClassCache.DataClassMethodArguments) methods[port].getInputArgs();
    }

    public ExprContext newExprContext() {
        return new ExprContext(typecheckEnv != null ? typecheckEnv : operator.getOwnerApp().getTypecheckEnv());
    }

    /** A context in the body of the input method of port, where the input fields are known. */
    public GenerationContext newGenerationContext(int port) {
        // The capture manager comes from an unqualified getCaptureManager() call in the generated
        // method.
        return newGenerationContextForMethod(methods[port], operator.getInput(port), new MethodCall("getCaptureManager"));
    }

    /** A context adding to block in the module class, knowing constants and dynamic variables. */
    public GenerationContext newGenerationContext(IStmtContainer block) {
        GenerationContext ret = itemGenCtxt.getAppgen().newGenerationContext(block, getClassDecl(),
                new MethodCall("getCaptureManager"));
        // Operator dynamic variables are defined after the context is made, so expressions added
        // to block can refer to them.
        itemGenCtxt.getAppgen().defineOperatorDynamicVariables(ret, operator);
        return ret;
    }

    public GenerationContext newGenerationContextForMethod(CMethodDecl method, TupleItem item) {
        return newGenerationContextForMethod(method, item, new MethodCall("getCaptureManager"));
    }

    /** A context in the body of method, where the fields of item are its tuple argument's values. */
    public GenerationContext newGenerationContextForMethod(CMethodDecl method, TupleItem item, Expr captureManager) {
        GenerationContext ret = itemGenCtxt.getAppgen().newGenerationContext(method.getBody(),
                method.getEnclosingClass(), captureManager);
        itemGenCtxt.getAppgen().defineOperatorDynamicVariables(ret, operator);
        // Field definitions come last, after the dynamic variables, and bind the fields of item to
        // the method's tuple argument.
        method.defineFields(ret, item);
        return ret;
    }

    /** Passes a tuple of the values to the stream of output port (in ctxt, under the module lock). */
    public void callOutputs(GenerationContext ctxt, int port, CExprList values) {
        CValue[] vals = new CValue[values.size()];
        for (int i = 0; i < vals.length; i++) {
            // Each expression is evaluated in ctxt in list order, which may add statements to ctxt
            // before the output call.
            vals[i] = values.get(i).calculate(ctxt);
        }
        callOutputs(ctxt, port, vals);
    }

    public void callOutputs(GenerationContext ctxt, int port, CValue[] values) {
        Stream out = operator.getOutput(port).getStream();
        // An output port with no stream connected generates nothing, not even the counter
        // increment.
        if (out == null) {
            return;
        }
        // The counter increment precedes the call, so a tuple is counted even if the downstream
        // code throws.
        ctxt.add(new Op.PreIncr(new Op.ArrayRef(outCounter.ref(moduleRef()), CG.literal(port))));
        CMethodDecl m = StreamGen.getGen(out).getMethodDecl();
        // The stream's method is called on the module, with the call site built from values in
        // ctxt.
        ctxt.add(m.createCallSite(ctxt, values).call(ctxt, moduleRef()));
    }

    public void callOutputs(GenerationContext ctxt, int port, CMethodArguments values) {
        Stream out = operator.getOutput(port).getStream();
        if (out == null) {
            return;
        }
        ctxt.add(new Op.PreIncr(new Op.ArrayRef(outCounter.ref(moduleRef()), CG.literal(port))));
        CMethodDecl m = StreamGen.getGen(out).getMethodDecl();
        ctxt.add(m.createCallSite(ctxt, values).call(ctxt, moduleRef()));
    }

    /**
     * Passes a tuple to output port from a thread that does not hold the module lock: takes the
     * parallel root's lock, and drops the tuple when the module never starts.
     */
    public void callOutputsAsync(ClassDecl enclosing, GenerationContext ctxt, int port, CMethodArguments values) {
        // The generated code takes the parallel root's lock, because the calling thread holds no
        // module lock.
        Expr root = moduleRef().call("getParallelRoot");
        GenerationContext locked = ctxt.startLockSync(root.call("getLock"));
        // When waitForStart returns false the guarded code is skipped, so the tuple is dropped
        // without being counted.
        locked = locked.startIf(root.call("waitForStart"));
        // The tuple id advances only while the lock is held and after start, just before the tuple
        // goes out.
        AppGenUtil.createIncrementTupleIdCall(moduleRef(), locked);
        callOutputs(locked, port, values);
        locked = locked.endIf();
        // endIf returns the lock context, which then closes the synchronized block, so the closing
        // order mirrors the opening order.
        locked.endLockSync();
    }

    /** Fills method (which takes the output port number as port) with the count of tuples out. */
    public void incrementOutputStats(MethodDecl method, VarDecl port) {
        // The slot is picked at run time from the port variable, which must be a valid output
        // index when the generated code runs.
        method.add(new Op.PreIncr(new Op.ArrayRef(outCounter.ref(moduleRef()), port.ref())));
    }

    /** A new block added to ctxt, starting with a comment naming it; returns the context of the block. */
    public static GenerationContext pushBlock(GenerationContext ctxt, String name) {
        Block b = ctxt.add(new Block());
        b.add(new Comment(name));
        // Later statements go into the new block through the returned context.
        return ctxt.push(b);
    }

    /** Whether debugging code (APPGEN.DEBUG) is generated. */
    public boolean generateDebug() {
        return CompilerProperties.getInstance().APPGEN.DEBUG;
    }

    /** Adds to ctxt: throw an EvalException with msg when value is null. */
    public void generateNotNullCheck(GenerationContext ctxt, CValue value, String msg) {
        // The if opens on the value's null test, and endIf closes it so that later code added to
        // ctxt follows the check.
        GenerationContext c = ctxt.startIf(value.nullExpr());
        c.add(new Throw(EvalException.class, CG.literal(msg)));
        c.endIf();
    }

    /** Adds to ctxt: throw an EvalException with msg unless value is greater than zero (of its type). */
    public void generateIsPositiveCheck(GenerationContext ctxt, CValue value, String msg) {
        CValue zero;
        // The comparison value is chosen by the value's type so that compareToExpr compares like
        // with like; any type not listed compares against an int 0.
        if (value.getType() == CType.TIMESTAMP) {
            zero = CValue.literal(Timestamp.setValue(Timestamp.encode(1, 0)));
        } else if (value.getType() == CType.LONG) {
            zero = CValue.literal(0L);
        } else if (value.getType() == CType.DOUBLE) {
            zero = CValue.literal(0.0);
        } else {
            zero = CValue.literal(0);
        }
        // Throws when the comparison is zero or negative, so a long value of 0 fails and 5 passes.
        GenerationContext c = ctxt.startIf(Op.LTE(value.compareToExpr(zero, ctxt), CG.INT_0));
        c.add(new Throw(EvalException.class, CG.literal(msg)));
        c.endIf();
    }

    /** Adds to ctxt: throw an EvalException with msg when value is less than other. */
    public void generateIsGTECheck(GenerationContext ctxt, CValue value, CValue other, String msg) {
        // Only a negative comparison throws, so an equal value passes: 3 against 3 passes, while 2
        // against 3 throws.
        GenerationContext c = ctxt.startIf(Op.LT(value.compareToExpr(other, ctxt), CG.INT_0));
        c.add(new Throw(EvalException.class, CG.literal(msg)));
        c.endIf();
    }

    /** Adds a Msg.debug of the message to block when generated-code debugging is on. */
    public void debug(IStmtContainer block, String format, Object... args) {
        AppGenUtil.debugMessage(block, format, args);
    }

    public static void comment(IStmtContainer block, String text) {
        block.add(new Comment(text));
    }

    /**
     * A pool giving out objects of the data class.
     * @param poolRows whether freed objects may be given out again (CACHE.*_POOL_ROWS)
     */
    public ObjectPoolGenerator addPool(DataClassGen dataClass, String name, boolean poolRows, Pool.Concurrent concurrent) {
        // The final false builds the pooled objects without the module as outer instance;
        // addPoolWithExternalState passes true instead.
        return new ObjectPoolGenerator(this, dataClass.getType(), dataClass.isManaged(), name, poolRows, concurrent, false);
    }

    public ObjectPoolGenerator addPool(DataClassWrapperGen dataClass, String name, boolean poolRows,
            Pool.Concurrent concurrent) {
        return new ObjectPoolGenerator(this, dataClass.getType(), dataClass.isManaged(), name, poolRows, concurrent, false);
    }

    public ObjectPoolGenerator addPool(Type type, boolean managed, String name, boolean poolRows,
            Pool.Concurrent concurrent) {
        return new ObjectPoolGenerator(this, type, managed, name, poolRows, concurrent, false);
    }

    /** A pool of objects of an inner class of the module (made with the module as outer instance). */
    public ObjectPoolGenerator addPoolWithExternalState(Type type, boolean managed, String name, boolean poolRows,
            Pool.Concurrent concurrent) {
        return new ObjectPoolGenerator(this, type, managed, name, poolRows, concurrent, true);
    }

    /** In catchBlock (of a method of a class holding the module in moduleField), sends the error on. */
    public void generateErrorCall(IStmtContainer catchBlock, Operator op, int port, VarDecl err, FieldDecl moduleField) {
        // The module receiver is the moduleField reference, for code in a class other than the
        // module itself, and no tuple text is attached.
        sendError(catchBlock, op, port, err, moduleField.ref(), null);
    }

    /** In block (code of the module class or of an inner class of it), sends the error of op on. */
    public static void generateErrorCall(IStmtContainer block, Operator op, int port, VarDecl err) {
        // Requires that preGenerateSetup has run for op, since the generator is taken from the
        // property it set.
        OpGenerator gen = (OpGenerator) op.getProperty(OPGEN_KEY);
        sendError(block, op, port, err, gen.moduleRef(), null);
    }

    /**
     * Fills in err (operator path, input port, the tuple as text) and sends it to the error port
     * of box, or to the module's error handling when box has no error port.
     */
    public static void prepareAndSendError(ItemGenerationContext itemGenCtxt, Box box, int port, GenerationContext ctxt,
            VarDecl err, Schema schema, CMethodArguments inputArgs) {
        // The error is reported on the containing module, addressed through a this reference of
        // its type.
        Expr module = new This(itemGenCtxt.getContainingModule().getType());
        Expr tupleString = null;
        // Tuple text is attached only for data class arguments with a known schema and an
        // available instance; otherwise the error goes on without it.
        if (inputArgs instanceof DataClassCache.DataClassMethodArguments && schema != null) {
            Expr dc = ((DataClassCache.DataClassMethodArguments) inputArgs).getDataClassInstance(ctxt);
            if (dc != null) {
                tupleString = TupleStringGen.createTupleString(module, dc, CG.literal(schema),
                        TupleStringGen.Format.LEGACY_ERROR);
            }
        }
        sendError(ctxt, box, port, err, module, tupleString);
    }

    private static void sendError(IStmtContainer block, Box box, int port, VarDecl err, Expr module, Expr tupleString) {
        // The operator path is built from the module's run-time path plus the box name.
        block.add(err.ref().call("setOperatorPath", new New(Path.class, module.call("getPath"), CG.literal(box.getName()))));
        block.add(err.ref().call("setInputPort", CG.literal(port)));
        if (tupleString != null) {
            block.add(err.ref().call("setTupleString", tupleString));
        }
        // A box with an error port sends the error through its error stream's method on the
        // module; otherwise the module's reportError handles it.
        if (box.hasErrorPort()) {
            block.add(new MethodCall(module, StreamGen.getGen(box.getErrorStream()).getErrorStreamMethod().getName(),
                    err.ref()));
        } else {
            block.add(module.call("reportError", err.ref()));
        }
    }
}
