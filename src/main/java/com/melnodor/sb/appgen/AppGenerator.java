/*
 * Builds, as an in-memory code model, the Java class that runs one StreamBase app (module), plus
 * its transactional-memory class and interface types, and records them in a shared AppGenResults.
 * The constructor lays out the skeleton: a constructor that calls initMetaData and
 * registerOutputStreamProcessors, one init method per InitLevels block, and empty lifecycle
 * overrides. generate() then fills them in a fixed order, and stores each item's generator on the
 * item under GEN_KEY so later steps can find it. Operator bodies and some stream output are
 * deferred to runnables that run only after every item is declared. Generators for sub-modules
 * point to their parent, sharing its module-reference type cache and searching up that chain for
 * transactional memory, constants and dynamic variables.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.appgen.modulerefgen.ModuleReferenceGen;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.cmethoddecl.MethodFactory;
import com.melnodor.sb.codegen.ArtifactCache;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.SkipForCodeGenComments;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IClassPart;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.For;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.ClassLiteralRef;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FieldRef;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.MsgCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Assert;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.CallConstructor;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.CtorMethodDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MainClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.TraceOptions;
import com.melnodor.sb.dataclass.ConstantsGen;
import com.melnodor.sb.dataclass.DataClassTupleGen;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CTupleValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.RuntimeExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.op.CStandardFunctions;
import com.melnodor.sb.expr.op.CStandardOps;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.dtm.gen.DTMQueryTableGen;
import com.melnodor.sb.qt.gen.ActiveVoiceQueryTableGen;
import com.melnodor.sb.qt.gen.ConnectionTableGen;
import com.melnodor.sb.qt.gen.ImportQueryTableGen;
import com.melnodor.sb.qt.gen.InputTableGen;
import com.melnodor.sb.qt.gen.QueryTableGen;
import com.melnodor.sb.qt.gen.SubmoduleTableGen;
import com.melnodor.sb.qt.gen.TableConsumerGen;
import com.melnodor.sb.qt.memory.mutable.gen.MutableQueryTableGen;
import com.melnodor.sb.qt.memory.shadowing.gen.ShadowingQueryTableGen;
import com.melnodor.sb.qt.runtime.MappingProxyRuntimeTable;
import com.melnodor.sb.qt.runtime.ProxyRuntimeTable;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppItemVisitor;
import com.melnodor.sb.runtime.AppJDBCTable;
import com.melnodor.sb.runtime.AppMaterializedWindow;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.ConstantItem;
import com.melnodor.sb.runtime.ConstantNamedSchemaItem;
import com.melnodor.sb.runtime.DynamicVariable;
import com.melnodor.sb.runtime.ImplementsItem;
import com.melnodor.sb.runtime.ImportQueryTable;
import com.melnodor.sb.runtime.InitLevels;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.Key;
import com.melnodor.sb.runtime.LockSet;
import com.melnodor.sb.runtime.MainModule;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.ModuleDynamicVariable;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.runtime.NamedIndexItem;
import com.melnodor.sb.runtime.NamedSchemaItem;
import com.melnodor.sb.runtime.NoopAppItemVisitor;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.OperatorDynamicVariable;
import com.melnodor.sb.runtime.OutputStreamProcessor;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.SchemaItem;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.StreamTargetProvider;
import com.melnodor.sb.runtime.SystemApp;
import com.melnodor.sb.runtime.SystemModule;
import com.melnodor.sb.runtime.TableSchemaItem;
import com.melnodor.sb.runtime.TableSourceDefinition;
import com.melnodor.sb.runtime.Window;
import com.melnodor.sb.runtime.dtm.DtmTimer;
import com.melnodor.sb.runtime.dtm.TransactionalMemory;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.filtersub.FSPredicateImpl;
import com.melnodor.sb.runtime.filtersub.FSPredicateManager;
import com.melnodor.sb.sbd.OutputQueue;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Version;

import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance generates exactly one module class. Instances link through parentGenerator, which
 * is null only for the top-level module. Fields set in the constructor are final; the
 * transactional-memory, snapshot, constants and dynvar-schema fields are filled during generate(),
 * so the methods that read them work only once the matching step of generate() has run.
 */
public class AppGenerator {

    /**
     * Used for the cache-skip debug message, the optional evaluator cache report and optional
     * dynamic-variable tracing.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AppGenerator.class);

    /**
     * Name of the ArtifactCache that only a top-level generator creates; every sub-module
     * generator reuses its parent's instance instead.
     */
    public static final String MODULE_REFERENCE_CACHE_NAME = "ModuleReference";

    /**
     * Options flag indicating no options.
     */
    public static final int NO_FLAGS = 0;
    /**
     * Options flag indicating that you wish to have lock checking code generated
     * for all modules.
     */
    public static final int CHECK_LOCKS = 0x10;
    /**
     * Key to the property that holds the generator of an item.
     */
    public static final Key GEN_KEY = new Key(AppGenerator.class.getName() + ".GEN_KEY");

    /**
     * Key to the property that holds an {@link IGenCreator} creating the generator of an item.
     */
    public static final Key GEN_CREATOR_KEY = new Key(AppGenerator.class.getName() + ".GEN_CREATOR_KEY");

    static {
        // Eagerly load these classes so that their static initializers run.
        CStandardOps.class.toString();
        CStandardFunctions.class.toString();
    }

    /**
     * The app being generated; the constructor resets it before reading any of its settings.
     */
    private final App app;
    /**
     * Queue settings for a parallel module; may be null, and then generateParallelModuleMethods
     * adds no overrides even for a parallel module.
     */
    private final ModuleDispatchDescriptor parallelDescriptor;
    /**
     * A MainClassDecl for the main module and a plain TopClassDecl otherwise; every method, field
     * and inner class generated here is added to it.
     */
    private final TopClassDecl modClazz;
    /**
     * Set only when this app's own storage method is transactional memory, by
     * generateTransactionalMemoryClass; child generators read it directly from their ancestors.
     */
    private TopClassDecl tMKlass = null;
    /**
     * The public final m_tm field, created only when this app or an ancestor uses transactional
     * memory; getTransactionalMemoryFieldRef asserts that it exists.
     */
    private FieldDecl tMField = null;
    /**
     * Declared only for parallel modules that use transactional memory; both this and
     * timerFieldRef stay null in every other case.
     */
    private FieldDecl timerDecl = null;
    private FieldRef timerFieldRef = null;

    /**
     * Null for the top-level module; otherwise the generator of the enclosing module, walked by
     * the transactional-memory lookups and the AsParent definition methods.
     */
    private final AppGenerator parentGenerator;
    /**
     * Results shared by the whole generation run: it holds the main class, the registered
     * interfaces and the list of compilable artifacts.
     */
    private final AppGenResults ctxt;
    /**
     * Bit set of option flags: isCheckLocksEnabled reads the CHECK_LOCKS bit (0x10), and the whole
     * value passes unchanged to each module reference generator.
     */
    private final int flags;
    /**
     * One entry per module reference item, added by generateModuleReference; in this class it is
     * read only by toString.
     */
    private final List<ModuleReferenceGen> moduleRefs = new ArrayList<>();
    /**
     * Created empty in the constructor; generateStartMethod later adds the super call.
     */
    private final MethodDecl startMethod;
    /**
     * One init method per InitLevels.Blocks value, added in values() order so that getInitBlock
     * can index the list by ordinal.
     */
    private final List<MethodDecl> initImpls = new ArrayList<>();
    /**
     * Shutdown override; transactional-memory and timer delete calls are added before
     * generateShutdownImplMethod appends the debug message and super call, so those deletes run
     * first.
     */
    private final MethodDecl shutdownImpl;
    private final MethodDecl resumeMethod;
    private final MethodDecl suspendMethod;
    /**
     * Expression this.metaData, the receiver of every metadata call written into initMetaData and
     * the METADATA init block.
     */
    private final FieldRef metaRef;
    /**
     * Null until generateSnapshotMethod runs at the start of generate(); generateOperator and the
     * addCreateSnapshotCall methods need it set.
     */
    private MethodDecl snapshotMethod;
    /**
     * Invoked from the generated constructor; generateOutputStreamProcessor adds one field
     * assignment per stream that requires a call queue.
     */
    private final MethodDecl registerOutputStreamProcessorDecl;
    /**
     * Invoked from the METADATA init-level method rather than directly from the constructor.
     */
    private final MethodDecl registerTablesDecl;
    /**
     * Runnables run last-to-first, after all forward runnables have run.
     */
    private final LinkedList<Runnable> onCompletionBackwards = new LinkedList<>();
    /**
     * Runnables run in the order added, after every item is generated; other classes in the
     * package add to it through addForwardRunnable.
     */
    private final ArrayList<Runnable> onCompletionForwards = new ArrayList<>();
    /**
     * Built at the end of the constructor, so code that uses it, such as
     * addTransactionalMemoryField and preGenerateDynamicVariable, can only run from generate().
     */
    private final ItemGenerationContext itemGenCtxt;
    private final TypecheckEnv typecheckEnv;
    /**
     * Method that the generated constructor calls right after the super call; generateMetaData and
     * the operator runnables append metadata registration to it.
     */
    private final MethodDecl initMetaData;
    /**
     * Shared with all generators below the top-level one, taken from the parent in the
     * constructor.
     */
    private final ArtifactCache<Type> moduleReferenceTypeCache;
    /**
     * Created in generateItems from the app's constant schema items; defineConstants and the
     * constants getter methods dereference it, so they must run after that step.
     */
    private ConstantsGen constGen;
    /**
     * Field m_constants of the generated class, assigned in the constructor from
     * constGen.getConstants.
     */
    private FieldDecl constants;
    /**
     * Tuple copy of the constants, null unless the event-flow debugger is enabled and at least one
     * constant exists.
     */
    private FieldDecl constantsTuple;
    /**
     * Unnamed schema with one field per module dynamic variable, or null when there are none; set
     * by generateDynvarGetterMethod, which runs before generateGetDynVarsSchemaMethod reads it.
     */
    private Schema allDynvarSchema;

    /**
     * When true, addCompilableArtifacts registers nothing for this module.
     */
    private boolean isCachedModule = false;

    /**
     * Generate a new Java class representing the input app.
     *
     * @param app
     *            the SB app to generate Java code for
     * @param type
     *            the type to use for the new class
     * @return the results of code generation
     * @throws TypecheckException
     *             app does not typecheck
     * @throws AppGenerationException
     *             app is not well-formed, such as a duplicate symbols
     */
    public static AppGenResults generateForTest(App app, Type type) throws TypecheckException, AppGenerationException {
        // Same as generate but with the test typecheck environment and NO_FLAGS.
        return generate(app, type, TypecheckEnv.createTestTypecheckEnv(), AppGenerator.NO_FLAGS);
    }

    /**
     * Generate a new Java class representing the input app.
     * 
     * @param app
     *            the SB app to generate Java code for
     * @param type
     *            the type to use for the new class
     * @param typecheckEnv
     *            defines operators used in the app
     * @param flags
     *            controls some of the output
     * @return the results of code generation
     * @throws TypecheckException
     *             app does not typecheck
     * @throws AppGenerationException
     *             app is not well-formed, such as a duplicate symbols
     */
    public static AppGenResults generate(App app, Type type, TypecheckEnv typecheckEnv, int flags)
            throws TypecheckException, AppGenerationException {
        // A fresh results object per top-level call, so interfaces and artifacts from earlier runs
        // are never mixed in.
        final AppGenResults ctxt = new AppGenResults();
        // Null parent and null parallel descriptor make this the top-level generator, which
        // creates its own cache and clears the static caches when generate() finishes; type
        // bindings come from the app's stream and table schemas.
        new AppGenerator(app, type, typecheckEnv, ctxt,
                CapturedSchemas.makeForTopLevel(AppGenUtil.getStreamAndTableSchemas(app)), flags, null, null).generate();
        // Returned after generate() has filled it, including the main class and all compilable
        // artifacts.
        return ctxt;
    }

    /**
     * Builds the class skeleton in a fixed order: the constructor and super call first, then
     * initMetaData and registerOutputStreamProcessors calls in the constructor, the init-level
     * methods, registerTables, the lifecycle methods, the profile holder, and finally itemGenCtxt.
     * Statements added to the constructor later, during generate(), run after those two calls in
     * the generated code.
     */
    public AppGenerator(App app, final Type type, TypecheckEnv typecheckEnv, final AppGenResults ctxt,
            Map<String, Schema> typeBindings, int flags, AppGenerator parentGenerator,
            final ModuleDispatchDescriptor parallelDescriptor) throws AppGenerationException {
        app.reset();
        this.parentGenerator = parentGenerator; // null for the top-level module
        this.app = app;
        this.typecheckEnv = typecheckEnv;
        this.ctxt = ctxt;
        this.flags = flags;
        this.parallelDescriptor = parallelDescriptor;

        // Sub-module generators take the parent's cache, so every generator in one tree shares a
        // single cache instance; the assertion catches a parent whose cache was never set.
        if (parentGenerator != null) {
            assert parentGenerator.moduleReferenceTypeCache != null : parentGenerator;
            moduleReferenceTypeCache = parentGenerator.moduleReferenceTypeCache;
        } else {
            moduleReferenceTypeCache = ArtifactCache.make(MODULE_REFERENCE_CACHE_NAME, LOGGER);
        }

        // The super class comes from getParentClass, which checks system, then main, then
        // parallel, then falls back to Module.
        Type parentType = Type.forClass(getParentClass());
        VarDecl env = new VarDecl(RuntimeEnv.class, "env");
        VarDecl name = new VarDecl(Type.STRING, "name");
        Expr fullyQualifiedTypeName = CG.literal(app.getFullyQualifiedTypeName());
        MethodDecl constructor;
        // The main module's constructor takes env, name, container and two stream statuses; a
        // sub-module's takes env, name, parent and a capture manager. Both put env first, which
        // generateItems relies on when it reads argument 0.
        if (isMainModule()) {
            modClazz = new MainClassDecl(type, Modifier.PUBLIC | Modifier.FINAL, parentType);
            // Recorded here so that sub-module classes, interface types and transactional-memory
            // classes can pass the main class when they are created, which requires the main
            // module's generator to be constructed first.
            ctxt.setMainClass((MainClassDecl) modClazz);
            VarDecl container = new VarDecl(Container.class, "container");
            VarDecl enqueueStatus = new VarDecl(Container.StreamStatus.class, "enqueueStatus");
            VarDecl dequeueStatus = new VarDecl(Container.StreamStatus.class, "dequeueStatus");
            constructor = new CtorMethodDecl(modClazz, Modifier.PUBLIC, env, name, container, enqueueStatus,
                    dequeueStatus);

            // The capture manager is built in a static helper because an argument to the super
            // constructor call cannot use the instance being constructed.
            final MethodDecl helper = makeCaptureManagerHelper(app);
            constructor.add(new CallConstructor.CallSuper(env.ref(), name.ref(), fullyQualifiedTypeName,
                    container.ref(), enqueueStatus.ref(), dequeueStatus.ref(),
                    new StaticMethodCall(modClazz.getTopClassDecl().getType(), helper.getName())));
            // Only the main module class gets getVersion, returning the compiler's Version.VERSION
            // as a literal.
            generateVersionMethod();
        } else {
            modClazz = new TopClassDecl(type, Modifier.PUBLIC | Modifier.FINAL, parentType, ctxt.getMainClass());
            VarDecl parent = new VarDecl(com.melnodor.sb.runtime.Module.class, "parent");
            VarDecl captureManager = new VarDecl(CaptureManager.class, "captureManager");
            constructor = new CtorMethodDecl(modClazz, Modifier.PUBLIC, env, name, parent, captureManager);
            // Unlike the main module, env is not passed to the sub-module super constructor; it is
            // still available as constructor argument 0.
            constructor.add(new CallConstructor.CallSuper(name.ref(), fullyQualifiedTypeName, parent.ref(),
                    captureManager.ref()));
        }
        addModuleComments();

        // System modules also get createStatsTuple, which builds a new tuple of
        // SystemApp.STAT_SCHEMA from the module's env and capture manager.
        if (isSystemModule()) {
            MethodDecl createStatsTupleDecl = new MethodDecl("createStatsTuple", Modifier.PUBLIC, Tuple.class);
            modClazz.add(createStatsTupleDecl);
            DataClassTupleGen statsTuple = DataClassTupleGen.createTuple(SystemApp.STAT_SCHEMA);
            createStatsTupleDecl
                    .add(new Return(statsTuple.New(new MethodCall("getEnv"), new This().call("getCaptureManager"))));
        }

        // The constructor declares Exception because the calls it makes, such as initMetaData,
        // declare it.
        constructor.addThrows(Exception.class);
        modClazz.add(constructor);

        metaRef = new FieldRef(new This(), "metaData");
        initMetaData = new MethodDecl("initMetaData", Modifier.PUBLIC, void.class, VarDecl.NO_ARGS)
                .addThrows(Exception.class);
        modClazz.add(initMetaData);
        // The metadata call is the first statement after the super call, ahead of anything
        // generate() appends to the constructor later.
        constructor.add(initMetaData.call(new This()));

        registerOutputStreamProcessorDecl = new MethodDecl("registerOutputStreamProcessors", Modifier.PUBLIC, void.class);
        registerOutputStreamProcessorDecl.addThrows(StreamBaseException.class);
        modClazz.add(registerOutputStreamProcessorDecl);
        // Output stream processors are registered in the constructor before the
        // transactional-memory, constants and dynamic-variable assignments that generate() adds
        // later.
        constructor.add(registerOutputStreamProcessorDecl.call(new This()));

        // Must run before the getInitBlock call below, because getInitBlock indexes initImpls.
        generateInitMethods();

        registerTablesDecl = new MethodDecl("registerTables", Modifier.PUBLIC, void.class);
        modClazz.add(registerTablesDecl);
        // registerTables is called from the METADATA init-level method, so tables are registered
        // during initialization rather than during construction.
        getInitBlock(InitLevels.Blocks.METADATA).add(registerTablesDecl.call(new This()));

        resumeMethod = new MethodDecl("resume", Modifier.PUBLIC, void.class, VarDecl.NO_ARGS);
        modClazz.add(resumeMethod);
        shutdownImpl = new MethodDecl("shutdownImpl", Modifier.PUBLIC, void.class, VarDecl.NO_ARGS);
        modClazz.add(shutdownImpl);
        startMethod = new MethodDecl("start", Modifier.PUBLIC, void.class, VarDecl.NO_ARGS);
        modClazz.add(startMethod);
        suspendMethod = new MethodDecl("suspend", Modifier.PUBLIC, void.class, VarDecl.NO_ARGS);
        modClazz.add(suspendMethod);

        // Add profile state holder inner class
        final InnerClassDecl profileStateHolderClazz = new InnerClassDecl(modClazz, AppGenUtil.mangle("ProfileState"),
                Modifier.PUBLIC);
        // The inner ProfileState class and the public profileStateHolder field that holds an
        // instance of it are handed to ItemGenerationContext, where item generators can reach
        // them.
        modClazz.add(profileStateHolderClazz);
        final FieldDecl profileStateHolderField = new FieldDecl(profileStateHolderClazz.getType(), "profileStateHolder",
                Modifier.PUBLIC, new New(profileStateHolderClazz.getType()));
        modClazz.add(profileStateHolderField);

        // May throw AppGenerationException, which aborts construction of the generator.
        generateDebugInformation();

        // Built last because it needs the profile holder and all four lifecycle methods, which
        // exist only from this point on.
        itemGenCtxt = new ItemGenerationContext(this, modClazz, profileStateHolderClazz, profileStateHolderField,
                shutdownImpl, startMethod, resumeMethod, suspendMethod, typeBindings);

        // add the traceEnabled() method to the MainModule
        if (isMainModule() && TraceOptions.shouldGenerate()) {
            // Only the main module class gets traceEnabled, and only when trace generation is on;
            // it always returns true.
            MethodDecl traceEnabled = new MethodDecl("traceEnabled", Modifier.PUBLIC, boolean.class);
            modClazz.add(traceEnabled);
            traceEnabled.add(new Return(CG.literal(true)));
        }
    }

    /**
     * Applicable only for sub-modules; otherwise this returns the new
     * {@link ArtifactCache} created in the constructor.
     * 
     * @return the cache used for sub-modules
     */
    public ArtifactCache<Type> getModuleReferenceTypeCache() {
        return moduleReferenceTypeCache;
    }

    /**
     * Marks this module as cached, so that {@link #addCompilableArtifacts()}
     * adds no artifacts for it.
     */
    public void setCachedModule() {
        // The assertion catches a module being marked cached twice.
        assert !isCachedModule : this;
        isCachedModule = true;
    }

    private void generateInitMethods() {
        // Each generated init method first calls the super method of the same name, then receives
        // whatever items append through getInitBlock.
        for (InitLevels.Blocks b : InitLevels.Blocks.values()) {
            MethodDecl initImpl = new MethodDecl(b.getInitMethod(), Modifier.PUBLIC, void.class, true,
                    VarDecl.NO_ARGS).addThrows(Exception.class);
            modClazz.addAndRegisterMethod(initImpl);
            initImpl.add(new MethodCall.SuperMethodCall(b.getInitMethod()));
            initImpls.add(initImpl);
        }
    }

    /**
     * Writes the module's file, type, storage method and, when present, its description as header
     * comments on the generated class.
     */
    private void addModuleComments() {
        modClazz.addComment("Module File: " + app.getFilename());
        modClazz.addComment("Module Type: " + app.getFullyQualifiedTypeName());
        modClazz.addComment("Module Storage Method: " + app.getModuleStorageMethod());
        String description = app.getDescription();
        if (description != null) {
            modClazz.addComment(description);
        }
    }

    /**
     * Adds the debugger fields only when debugging is enabled; it refuses debugging combined with
     * refactoring unless the override property is set.
     */
    private void generateDebugInformation() throws AppGenerationException {
        if (!isEventFlowDebuggerEnabled()) {
            // Return early if we aren't generating debuggable code.
            return;
        }
        // With refactoring allowed and the override property off, generation fails with a message
        // naming the override property.
        if (CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING
                && !CompilerProperties.getInstance().CODEGEN.ALLOW_DEBUG_WITH_REFACTORING) {
            String message = MessageFormat.format(
                    "Debugging not supported when refactoring is enabled, "
                            + "it is unreliable.  Set the {0} system property to true to override.",
                    "streambase.codegen.allow-debug-with-refactoring");
            throw new AppGenerationException(message);
        }
        // The generated class gets a per-instance flag shouldCallModuleIntercept, initially false,
        // and a static constant with the module's fully qualified type name.
        FieldDecl breakpointFlag = new FieldDecl(boolean.class, "shouldCallModuleIntercept",
                Modifier.PUBLIC, CG.literal(false));
        modClazz.add(breakpointFlag);
        FieldDecl fileNameString = new FieldDecl(String.class, "moduleScopedNameForDebugger", Modifier.PUBLIC
                | Modifier.STATIC | Modifier.FINAL, CG.literal(app.getFullyQualifiedTypeName()));
        modClazz.add(fileNameString);
    }

    /**
     * Order matters for a transactional-memory app: the policy and the class must exist before
     * addTransactionalMemoryField looks up the class, and the timer is added last.
     */
    private void generateTransactionalMemoryIntegration() {
        if (!getApp().getModuleStorageMethod().isTransactionalMemory()) {
            // This app has no transactional memory of its own; at most it needs a field that retrieves the
            // TransactionalMemory of an enclosing module.
            addTransactionalMemoryField();
            return;
        }

        generateDataDistributionPolicyUpdate();
        generateTransactionalMemoryClass();
        addTransactionalMemoryField();
        generateDtmTimer();
    }

    private void generateTransactionalMemoryClass() {
        // Sub-apps without their own transactional memory are handled in isUsingTransactionalMemory(), not here.
        assert getApp().getModuleStorageMethod().isTransactionalMemory() : getApp();

        // The class name is the module class name with TransactionalMemory appended, for example a
        // module type x.M gives x.MTransactionalMemory.
        Type tmType = Type.forName(modClazz.getType().getName() + "TransactionalMemory");

        tMKlass = new TopClassDecl(Type.forNameNonCached(tmType.getName()), Modifier.PUBLIC | Modifier.FINAL,
                Type.forClass(TransactionalMemory.class), ctxt.getMainClass());

        VarDecl node = new VarDecl(Type.STRING, "node", CG.Null);
        VarDecl engine = new VarDecl(Type.STRING, "engine", CG.Null);

        VarDecl path = new VarDecl(Type.STRING, "path");
        VarDecl partition = new VarDecl(Type.STRING, "partition");
        // The constructor is private and passes node, engine, path and partition unchanged to the
        // TransactionalMemory super constructor.
        final CtorMethodDecl tMCtor = new CtorMethodDecl(tMKlass, Modifier.PRIVATE, node, engine, path, partition);
        tMCtor.add(new CallConstructor.CallSuper(node.ref(), engine.ref(), path.ref(), partition.ref()));
        tMKlass.add(tMCtor);
    }

    /**
     * Creates m_tm only when this app or an ancestor uses transactional memory. The constructor
     * assigns it by casting getTransactionalMemory(Class) to the class found by
     * getTransactionalMemoryClass, which may belong to an ancestor, and shutdownImpl passes it to
     * TransactionalMemory.delete.
     */
    private void addTransactionalMemoryField() {
        if (!isUsingTransactionalMemory()) {
            // This app doesn't need an external TransactionalMemory field.
            return;
        }

        TopClassDecl tm = getTransactionalMemoryClass();

        tMField = new FieldDecl(tm.getType(), "m_tm", Modifier.PUBLIC | Modifier.FINAL);

        modClazz.add(tMField);

        Expr[] parameters = { new ClassLiteralRef(tm.getType()) };
        Expr initializer = new Cast(tm.getType(), new MethodCall("getTransactionalMemory", parameters));
        modClazz.getCtorMethodDecl().add(tMField.assign(initializer));

        // The field is reached through this qualified with the containing module's type, the same
        // receiver the dynamic-variable supplier uses.
        Expr[] deleteParameters = { new FieldRef(new This(itemGenCtxt.getContainingModule().getType()),
                tMField.getName()) };
        StaticMethodCall operation = new StaticMethodCall(TransactionalMemory.class, "delete", deleteParameters);
        shutdownImpl.add(operation);
    }

    /**
     * Only parallel modules get a timer. It is obtained by key and partition with the module lock,
     * exposed by overriding getDtmTimer, and deleted in shutdownImpl.
     */
    private void generateDtmTimer() {
        assert getApp().getModuleStorageMethod().isTransactionalMemory() : getApp();

        if (!isParallelModule()) {
            return;
        }

        timerDecl = new FieldDecl(DtmTimer.class, "m_dtmTimer", Modifier.PRIVATE | Modifier.FINAL);
        timerFieldRef = new FieldRef(new This(), timerDecl.getName());
        modClazz.add(timerDecl);

        // The timer key is the module path followed by ".DtmTimer", so path a.b gives key
        // a.b.DtmTimer.
        Expr initializer = new StaticMethodCall(DtmTimer.class, "getOrCreate",
                new MethodCall("getPathString").call("concat", CG.literal(".")).call("concat", CG.literal("DtmTimer")),
                new MethodCall("getPartitionString"), new MethodCall("getLock"));
        modClazz.getCtorMethodDecl().add(timerFieldRef.assign(initializer));

        MethodDecl getDtmTimer = MethodDecl.override(com.melnodor.sb.runtime.Module.class, "getDtmTimer");
        getDtmTimer.add(new Return(timerFieldRef));
        modClazz.add(getDtmTimer);

        Expr[] deleteParameters = { new FieldRef(new This(itemGenCtxt.getContainingModule().getType()),
                timerDecl.getName()) };
        StaticMethodCall operation = new StaticMethodCall(DtmTimer.class, "delete", deleteParameters);
        shutdownImpl.add(operation);
    }

    private void generateDataDistributionPolicyUpdate() {
        assert getApp().getModuleStorageMethod().isTransactionalMemory() : getApp();

        // The policy literal is wrapped with Optional.ofNullable, so an app without a policy
        // passes an empty Optional instead of null.
        StaticMethodCall policy = new StaticMethodCall(Optional.class, "ofNullable",
                CG.literal(getApp().getDataDistributionPolicy()));
        Expr[] parameters = { policy };
        Expr setCall = new MethodCall("setDataDistributionPolicy", parameters);
        modClazz.getCtorMethodDecl().add(setCall);
    }

    /**
     * The checks run in priority order, so an app that is both a system module and a main module
     * gets SystemModule as its parent class.
     */
    private Class<?> getParentClass() {
        Class<?> mainClass = null;
        if (isSystemModule()) {
            mainClass = SystemModule.class;
        }
        else if( isMainModule()) {
            mainClass = MainModule.class;
        }
        else if (isParallelModule()) {
            mainClass = ParallelModule.class;
        }
        else {
            mainClass = com.melnodor.sb.runtime.Module.class;
        }
        return mainClass;
    }

    /**
     * Static so that the main module constructor can call it inside its super call; it returns the
     * top-level capture manager built by CaptureManagerGen.
     */
    private MethodDecl makeCaptureManagerHelper(App app) {
        final MethodDecl helper = new MethodDecl("topLevelCaptureManagerHelper", Modifier.PUBLIC | Modifier.STATIC,
                CaptureManager.class);
        Expr captureManager = CaptureManagerGen.makeCaptureManager(new GenerationContext(helper, modClazz), null, app, CG.Null);
        helper.add(new Return(captureManager));
        modClazz.add(helper);
        return helper;
    }

    /**
     * Makes the module class implement the main interface generated, or reused, for the
     * implemented interface file.
     */
    private void generateInterface(ImplementsItem item) {
        InterfaceGen inter = createInterfaceGen(ctxt, typecheckEnv, item.getInterfaceApp(), item.getFileName());
        modClazz.addImplements(inter.getMainInterfaceType());
    }

    public static InterfaceGen createInterfaceGen(AppGenResults ctxt, TypecheckEnv env, App appInterface,
            LocatedString fileName) {
        // Interfaces are cached per file name in ctxt, so every module implementing the same file
        // shares one pair of interface types.
        InterfaceGen inter = ctxt.getInterface(Loc.unwrap(fileName));
        if (inter == null) {
            // The two type names are the main class type plus the mangled file name with an
            // _interface or _parallel_interface suffix, for example suffixes M_interface and
            // M_parallel_interface when the mangled name is M.
            Type mainInterfaceType = Type.forSuffix(ctxt.getMainClass().getType(), AppGenUtil.mangle(fileName)
                    + "_interface");
            Type parallelInterfaceType = Type.forSuffix(ctxt.getMainClass().getType(), AppGenUtil.mangle(fileName)
                    + "_parallel_interface");
            TopClassDecl mainInterface = new TopClassDecl(mainInterfaceType, Modifier.PUBLIC | Modifier.INTERFACE, null,
                    ctxt.getMainClass());
            mainInterface.addImplements(StreamTargetProvider.class);
            TopClassDecl parallelInterface = new TopClassDecl(parallelInterfaceType, Modifier.PUBLIC | Modifier.INTERFACE,
                    null, ctxt.getMainClass());
            parallelInterface.addImplements(StreamTargetProvider.class);

            // Maps each explicit input stream's name to its abstract method and schema.
            Map<String, InterfaceStreamGen> streamMap = new HashMap<>();

            for (Stream stream : appInterface.getInputStreams()) {
                if (!stream.isExplicitInputStream()) {
                    // Here we ignore non-explicit (aka system/internal)
                    // streams when generating the interface
                } else {
                    // Each explicit input stream becomes an abstract method on the main interface
                    // only; the parallel interface gets no stream methods here.
                    CMethodDecl methodDecl = MethodFactory.newDecl(AppGenUtil.getStreamMethodName(stream), Modifier.PUBLIC
                            | Modifier.ABSTRACT, stream.getSchema(), mainInterface);
                    methodDecl.addThrows(EvalException.class);
                    mainInterface.add(methodDecl);
                    streamMap.put(stream.getName(), new InterfaceStreamGen(methodDecl, stream.getSchema()));
                }
            }

            List<InterfaceGen> superInterfaces = new ArrayList<>();
            // Interfaces the file itself implements are generated first and become super
            // interfaces of both new types: main extends main, parallel extends parallel.
            for (ImplementsItem it : appInterface.getImplements()) {
                InterfaceGen innerInter = createInterfaceGen(ctxt, env, it.getInterfaceApp(), it.getFileName());
                superInterfaces.add(innerInter);
                mainInterface.addImplements(innerInter.getMainInterfaceType());
                parallelInterface.addImplements(innerInter.getParallelInterfaceType());
            }

            inter = new InterfaceGen(Loc.unwrap(fileName), mainInterface, parallelInterface, streamMap, superInterfaces);

            // Registered only after the recursion over super interfaces has returned.
            ctxt.registerInterface(inter);
        }
        return inter;
    }

    /**
     * True if this app or any ancestor stores its state in transactional memory; the loop stops at
     * the first ancestor found.
     */
    private boolean isUsingTransactionalMemory() {
        if (getApp().getModuleStorageMethod().isTransactionalMemory()) {
            return true;
        }

        boolean found = false;
        for (AppGenerator parent = getParentGenerator(); parent != null; parent = parent.getParentGenerator()) {
            if (parent.getApp().getModuleStorageMethod().isTransactionalMemory()) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Returns the transactional memory class of this module, or of the nearest
     * enclosing module that uses transactional memory.
     * 
     * @return the external transactional memory class, or null if none is found
     */
    public TopClassDecl getTransactionalMemoryClass() {
        // An app with its own transactional memory returns its own class; otherwise the nearest
        // ancestor with transactional memory supplies it.
        if (getApp().getModuleStorageMethod().isTransactionalMemory()) {
            assert tMKlass != null : modClazz + ":" + getApp().getModuleStorageMethod();
            return tMKlass;
        }

        // Only a sub-module can lack its own transactional memory and still reach this point,
        // because a top-level app has no parent to search.
        assert getApp().isSubModule() : getApp();

        AppGenerator parent = getParentGenerator();

        assert parent != null : getApp();

        while (parent != null) {
            if (parent.getApp().getModuleStorageMethod().isTransactionalMemory()) {
                assert parent.tMKlass != null : parent.modClazz + ":" + parent.getApp().getModuleStorageMethod();
                return parent.tMKlass;
            }

            parent = parent.getParentGenerator();
        }

        assert false : modClazz + ":" + getApp().getModuleStorageMethod();

        // Reached only with assertions disabled, when neither this app nor any ancestor uses
        // transactional memory.
        return null; // Reached only with assertions disabled
    }

    public Expr getTransactionalMemoryFieldRef() {
        // The field exists only after addTransactionalMemoryField ran for an app where
        // isUsingTransactionalMemory is true.
        assert tMField != null : modClazz + ":" + getApp().getModuleStorageMethod();

        return tMField;
    }

    private void generateVersionMethod() {
        MethodDecl versionMethod = new MethodDecl("getVersion", Modifier.PUBLIC, String.class);
        modClazz.add(versionMethod);
        Return ret = new Return(CG.literal(Version.VERSION));
        versionMethod.add(ret);
    }

    /**
     * Add a Java class definition to the record so that it will be separately
     * compiled.
     */
    public void declareDependentClass(TopClassDecl clz) {
        // Lets item generators add extra classes to the compilable artifacts alongside the module
        // class.
        ctxt.addCompilableArtifact(clz);
    }

    /**
     * The steps run in dependency order. Transactional memory comes first so m_tm exists before
     * items use it; the snapshot method must exist before operators write into it; every stream
     * gets its lazy generator before items look one up; dynvar and constant methods come after
     * generateItems, which creates the generators and constGen they read; deferred runnables run
     * after metadata and error handling; artifacts are registered last.
     */
    public void generate() throws TypecheckException, AppGenerationException {
        try {
            ModuleGen moduleGen = new ModuleGen();
            // ModuleGen has no members; storing an instance under the app's GEN_KEY gives the app
            // a generator entry like every item.
            app.setProperty(GEN_KEY, moduleGen);
            generateTransactionalMemoryIntegration();
            generateSnapshotMethod();
            generateLifeCycleMethods();
            generateStreams();
            generateItems();
            generateDynVars();
            generateMemoryModelSettingsMethods();
            generateConstants();
            generateMainModuleMethods();
            generateParallelModuleMethods();
            generateMetaData();
            generateReportError();
            runCompletionRunables();
            generateFinsh();
            addCompilableArtifacts();
        } 
        finally {
            // Only the top-level generator clears the static caches.
            if (parentGenerator == null) {
                ArtifactCache.clearStaticCaches();
            }
        }
    }

    /**
     * Registers the module class, and its transactional memory class if any,
     * as compilable artifacts, unless the module is cached or its class was
     * already added.
     */
    private void addCompilableArtifacts() {
        // A cached module adds neither its module class nor its transactional-memory class.
        if (isCachedModule) {
            return;
        }

        // When the cache is enabled and the results already hold this class type, nothing is added
        // again; the assertion expects the matching transactional-memory class to be present as
        // well.
        if (moduleReferenceTypeCache.isEnabled() && ctxt.hasType(modClazz.getType())) {
            assert (tMKlass == null || ctxt.hasType(tMKlass.getType())) : "Can't find " + tMKlass.getType();
            LOGGER.debug("Module CACHED (already added): {}", modClazz.getType());
            return;
        }

        ctxt.addCompilableArtifact(modClazz);

        if (tMKlass != null) {
            ctxt.addCompilableArtifact(tMKlass);
        }
    }

    private void runCompletionRunables() {
        // Resolve operator methods after all methods are declared
        for (Iterator<Runnable> i = onCompletionForwards.iterator(); i.hasNext();) {
            i.next().run();
        }

        // Resolve the contents of the methods in reverse order
        for (ListIterator<Runnable> i = onCompletionBackwards.listIterator(onCompletionBackwards.size()); i.hasPrevious();) {
            // Starts a ListIterator at the end of the list so that hasPrevious walks from the last
            // runnable added back to the first.
            i.previous().run();
        }
    }

    /**
     * Only for the main module: adds the debugger flag method and appends a setupSystemModule call
     * at the end of the constructor, after every statement added earlier in generate().
     */
    private void generateMainModuleMethods() {
        if (!isMainModule()) {
            return;
        }

        modClazz.add(generateIsEventFlowDebuggerEnabledMethod());

        modClazz.getCtorMethodDecl().add(new MethodCall(new This(), "setupSystemModule"));
    }

    private void generateParallelModuleMethods() {
        // A parallel module without a descriptor keeps the inherited ParallelModule queue
        // settings.
        if (!isParallelModule() || parallelDescriptor == null) {
            return;
        }

        // Each override returns, as a compiled-in literal, the matching queue setting from the
        // descriptor: distribution policy, initial and max buffer size, max outstanding tuples,
        // max batch size and wait strategy.
        MethodDecl getParallelRegionQueueDataDistributionPolicy = MethodDecl.override(ParallelModule.class,
                "getParallelRegionQueueDataDistributionPolicy");
        modClazz.add(getParallelRegionQueueDataDistributionPolicy);
        getParallelRegionQueueDataDistributionPolicy
                .add(new Return(CG.literal(parallelDescriptor.getParallelRegionQueueDataDistributionPolicy())));

        MethodDecl getParallelRegionQueueInitialBufferSize = MethodDecl.override(ParallelModule.class,
                "getParallelRegionQueueInitialBufferSize");
        modClazz.add(getParallelRegionQueueInitialBufferSize);
        getParallelRegionQueueInitialBufferSize
                .add(new Return(CG.literal(parallelDescriptor.getParallelRegionQueueInitialBufferSize())));

        MethodDecl getParallelRegionQueueMaxBufferSize = MethodDecl.override(ParallelModule.class,
                "getParallelRegionQueueMaxBufferSize");
        modClazz.add(getParallelRegionQueueMaxBufferSize);
        getParallelRegionQueueMaxBufferSize.add(new Return(CG.literal(parallelDescriptor.getParallelRegionQueueMaxBufferSize())));

        MethodDecl getParallelRegionQueueMaxOutstandingTuples = MethodDecl.override(ParallelModule.class,
                "getParallelRegionQueueMaxOutstandingTuples");
        modClazz.add(getParallelRegionQueueMaxOutstandingTuples);
        getParallelRegionQueueMaxOutstandingTuples
                .add(new Return(CG.literal(parallelDescriptor.getParallelRegionQueueMaxOutstandingTuples())));

        MethodDecl getParallelRegionQueueMaxProcessingBatchSize = MethodDecl.override(ParallelModule.class,
                "getParallelRegionQueueMaxProcessingBatchSize");
        modClazz.add(getParallelRegionQueueMaxProcessingBatchSize);
        getParallelRegionQueueMaxProcessingBatchSize
                .add(new Return(CG.literal(parallelDescriptor.getParallelRegionQueueMaxProcessingBatchSize())));

        MethodDecl getParallelRegionQueueWaitStrategy = MethodDecl.override(ParallelModule.class,
                "getParallelRegionQueueWaitStrategy");
        modClazz.add(getParallelRegionQueueWaitStrategy);
        getParallelRegionQueueWaitStrategy.add(new Return(CG.literal(parallelDescriptor.getParallelRegionQueueWaitStrategy())));
    }

    private void generateFinsh() {
        // Logs AggregateExpr's cache hit count and breakdown only when the report property is set;
        // nothing is generated.
        if (CompilerProperties.getInstance().APPGEN.REPORT_EVALUATOR_CACHE_HIT) {
            LOGGER.info("Evaluators cache hit: {}\nBreakdowns:\n{}", AggregateExpr.getCacheHit(),
                    AggregateExpr.getCacheHitBreakdown());
        }
    }

    private void generateStreams() {
        // Stores a creator instead of a generator, so each StreamGen is built only when something
        // first asks for the stream's generator.
        for (Stream stream : app.streams()) {
            stream.setProperty(GEN_CREATOR_KEY, new IGenCreator() {

                @Override
                public Object create() {
                    return new StreamGen(AppGenerator.this, stream);
                }
            });
        }
    }

    private void generateReportError() {
        // With an error input stream, the reportErrorImpl override passes its first argument, the
        // error, to that stream's error method.
        if (app.getErrorInputStream() != null) {
            MethodDecl reportError = MethodDecl.override(com.melnodor.sb.runtime.Module.class, "reportErrorImpl");
            VarDecl e = reportError.getArgs()[0];
            StreamGen gen = (StreamGen)AppGenUtil.getGen(app.getErrorInputStream());
            reportError.add(gen.getErrorStreamMethod().call(null, e));
            modClazz.add(reportError);
        }

        // With an error output stream, a public reportErrorToParent(EvalException) method forwards
        // its argument to that stream's error method.
        if (app.getErrorOutputStream() != null) {
            VarDecl e = new VarDecl(EvalException.class);
            MethodDecl reportError = new MethodDecl("reportErrorToParent", Modifier.PUBLIC, void.class, new VarDecl[] { e });
            StreamGen gen = (StreamGen)AppGenUtil.getGen(app.getErrorOutputStream());
            reportError.add(gen.getErrorStreamMethod().call(null, e));
            modClazz.add(reportError);
        }
    }

    private void generateDynVars() {
        // The getter must run first, because it sets allDynvarSchema, which the schema method
        // reads.
        generateDynvarGetterMethod();
        generateDynvarSetterMethods();
        generateGetDynVarsSchemaMethod();
    }

    private void generateConstants() {
        generateConstantsGetterMethod();
        generateGetConstsSchemaMethod();
        generateGetConstantsAsDCBMethod();
    }

    private void generateLifeCycleMethods() {
        // Each lifecycle method gets its super call; shutdownImpl also gets a debug message before
        // its super call.
        generateResumeMethod();
        generateStartMethod();
        generateSuspendMethod();
        generateShutdownImplMethod();
    }

    private void generateMemoryModelSettingsMethods() {
        // Transactional-memory storage with isolation level NONE is rejected with
        // StreamBaseRuntimeException before any of these methods are added.
        if (app.getModuleTransactionIsolationLevel() == TransactionIsolationLevel.NONE
                && app.getModuleStorageMethod().isTransactionalMemory()) {
            throw new StreamBaseRuntimeException("Transaction isolation level not set when using transactional memory");
        }

        MethodDecl getStorageMethod = new MethodDecl("getStorageMethod", Modifier.PUBLIC, StorageMethod.class);
        modClazz.add(getStorageMethod);
        getStorageMethod.add(new Return(CG.enumRef(app.getModuleStorageMethod())));
        // The static and instance isolation-level methods return the same compiled-in enum
        // constant.
        MethodDecl getClassIsolationLevel = new MethodDecl("getClassTransactionIsolationLevel", Modifier.PUBLIC | Modifier.STATIC,
                TransactionIsolationLevel.class);
        modClazz.add(getClassIsolationLevel);
        getClassIsolationLevel.add(new Return(CG.enumRef(app.getModuleTransactionIsolationLevel())));
        MethodDecl getTxnIsolationLevel = new MethodDecl("getTransactionIsolationLevel", Modifier.PUBLIC,
                TransactionIsolationLevel.class);
        modClazz.add(getTxnIsolationLevel);
        getTxnIsolationLevel.add(new Return(CG.enumRef(app.getModuleTransactionIsolationLevel())));
    }

    private void generateConstantsGetterMethod() {
        // getConstants returns constantsTuple, which stays null unless the debugger fills it in
        // the constructor.
        MethodDecl constantsGetter = new MethodDecl("getConstants", Modifier.PUBLIC, Tuple.class);
        constantsGetter.add(new Return(constantsTuple));
        getItemGenCtxt().getContainingModule().add(constantsGetter);
    }

    private void generateGetDynVarsSchemaMethod() {
        MethodDecl meth = new MethodDecl("getDynvarsSchema", Modifier.PUBLIC, Schema.class);
        // Returns null when the module has no dynamic variables, otherwise the schema built by the
        // getter method as a literal.
        meth.add(new Return(allDynvarSchema == null ? CG.Null : CG.literal(allDynvarSchema)));
        getItemGenCtxt().getContainingModule().add(meth);
    }

    private void generateGetConstsSchemaMethod() {
        MethodDecl meth = new MethodDecl("getConstantsSchema", Modifier.PUBLIC, Schema.class);
        // Returns null when there are zero constants, otherwise the constants schema.
        meth.add(new Return(constGen.getConstantsCount() == 0 ? CG.Null : CG.literal(constGen.getSchema())));
        getItemGenCtxt().getContainingModule().add(meth);
    }

    private void generateGetConstantsAsDCBMethod() {
        MethodDecl meth = new MethodDecl("getConstantsAsDCB", Modifier.PUBLIC, DataClassBase.class);
        // Returns null when there are zero constants, otherwise the m_constants field as a
        // DataClassBase.
        meth.add(new Return(constGen.getConstantsCount() == 0 ? CG.Null : constants));
        getItemGenCtxt().getContainingModule().add(meth);
    }

    private void generateSnapshotMethod() {
        // createStatSnapshotImpl takes the shared snapshot argument; operators and the
        // addCreateSnapshotCall helpers append calls to its body.
        snapshotMethod = new MethodDecl("createStatSnapshotImpl", Modifier.PUBLIC, void.class, new VarDecl[] { AppGenUtil.SNAPSHOT_ARG_DECL });
        snapshotMethod.addThrows(TupleException.class);
        modClazz.add(snapshotMethod);
    }

    private void generateItems() throws TypecheckException, AppGenerationException {
        // Statements from this context go into the generated constructor, after the calls the
        // constructor already holds.
        GenerationContext genCtxt = new GenerationContext(modClazz.getCtorMethodDecl(), modClazz);

        // Argument 0 of both constructor shapes is the RuntimeEnv.
        Expr env = modClazz.getCtorMethodDecl().getArg(0);
        Expr tsType = env.call("getTimeServiceType");
        // Only when env has a time service type: if env's target time is null, getTimeService() is
        // used, otherwise getTimeService(targetTime).
        genCtxt = genCtxt.startIf(tsType.isNotNull());

        genCtxt.add(new MethodCall("setTimeService", Op.TERNARY(env.call("getTargetTime").isNull(),
                tsType.call("getTimeService"), tsType.call("getTimeService", env.call("getTargetTime")))));
        genCtxt = genCtxt.endIf();

        // Constants are built from the app's ConstantNamedSchemaItem items; constGen must exist
        // before any dynamic variable is generated, because their contexts call defineConstants.
        constGen = new ConstantsGen(this, app.items(ConstantNamedSchemaItem.class));
        constants = constGen.getConstantDataClassGen().newFieldDecl("m_constants", Modifier.PUBLIC);
        modClazz.add(constants);
        // The constructor assigns m_constants from constGen, evaluated with env and the module
        // instance.
        modClazz.getCtorMethodDecl().add(constants.assign(constGen.getConstants(env, new This(modClazz.getType()))));

        // Create a quick tuple version of the constants
        constantsTuple = new FieldDecl(Tuple.class, "constantsTuple_" + constGen.getConstantDataClassGen().getKey(),
                Modifier.PUBLIC, CG.Null);
        // The field name includes the constant data class key.
        modClazz.add(constantsTuple);

        // Set it only if it's needed for the debugger
        if (isEventFlowDebuggerEnabled() && constGen.getConstantsCount() > 0) {
            // A serialization failure is caught inside the constructor and only logged as a
            // warning, so construction continues with the tuple still null.
            VarDecl exc = new VarDecl(Exception.class);
            genCtxt = genCtxt.startTry();

            genCtxt.add(constantsTuple.assign(constants.call("serializeToTuple", CG.literal(constGen.getSchema()), CG.Null)));
            genCtxt = genCtxt.addCatch(exc);

            genCtxt.add(new StaticMethodCall(Msg.class, "warn",
                CG.literal("Unable to create constants tuple. This will affect using constants in conditional breakpoints : {0}"), exc));

            genCtxt = genCtxt.endTry();
        }

        // Both passes iterate this ordered copy, so they see the same items in app order even if
        // generation adds to the app's item set.
        Set<Item> itemsCopy = new LinkedHashSet<>(app.items());

        // This first pass generation is needed for dynamic variables that
        // are initialized by other dynamic variables
        for (final Item maybeDynvar : itemsCopy) {
            // Only module dynamic variables are handled in this pass; it declares their fields and
            // initial values and sets GEN_KEY on each, which the second pass and the dynvar
            // methods read.
            maybeDynvar.visit(new NoopAppItemVisitor<TypecheckException, Object>() {

                @Override
                public void visitModuleDynamicVariable(ModuleDynamicVariable item, Object visitContext) throws TypecheckException {
                    preGenerateDynamicVariable(item);
                }
            }, null);
        }

        // Typecheck and generation exceptions from the visitor propagate; other checked exceptions are rethrown as RuntimeException.
        for (Item item : itemsCopy) {
            // Each item is visited once; streams, operators, tables, lock sets, module references,
            // materialized windows, module dynamic variables and implements items generate code,
            // and the remaining kinds are left to generateMetaData or ignored.
            try {
                AppItemVisitor<StreamBaseException, Object> v = new AppItemVisitor<StreamBaseException, Object>() {
                    @Override
                    public void visitStream(Stream item, Object visitContext) {
                        generateStream(item);
                    }

                    @Override
                    public void visitOperator(Operator item, Object visitContext) throws TypecheckException {
                        generateOperator(item);
                    }

                    @Override
                    public void visitQueryTable(AppQueryTable table, Object visitContext) {
                        // Every app query table is expected to arrive through visitImportTable or
                        // visitConcreteTable; reaching this method fails generation.
                        throw new RuntimeException(MessageFormat.format("Unknown table {0} of type {1}", table, table.getClass()));
                    }

                    @Override
                    public void visitImportTable(ImportQueryTable table, Object visitContext) throws StreamBaseException {
                        TableSourceDefinition source = table.getTableSource();

                        ImportQueryTableGen queryTableGen;
                        boolean mappingProxyRequired;

                        // The source type picks both the table generator and whether the proxy
                        // must map hidden field values.
                        switch (source.getType()) {
                            case CONNECTION:
                                queryTableGen = new ConnectionTableGen(itemGenCtxt, table, app);
                                // The need for a mapping proxy for connection tables does not depend on
                                // any schema that we can inspect here.
                                mappingProxyRequired = false;
                                break;
                            case INPUT:
                                // An input table path has one component, the table name.
                                assert source.getPath().getNumComponents() == 1;
                                queryTableGen = new InputTableGen(itemGenCtxt, table, app);
                                // A mapping proxy is required if hidden field values map differently than types of schema.
                                // Essentially this is always false, unless there is capture
                                mappingProxyRequired = SchemaUtil.hasCapture(table.getHiddenSchema());
                                break;
                            case SUBMODULE:
                                // A submodule table path has two components: the module reference
                                // name, then the table name inside that sub-app.
                                assert source.getPath().getNumComponents() == 2;
                                queryTableGen = new SubmoduleTableGen(itemGenCtxt, table, app);

                                // A mapping proxy is required if hidden field values map differently than types of schema.
                                // Essentially this is always false, unless there is capture
                                App subApp = app.getModuleReference(source.getPath().getFirstComponent()).getSubApp();
                                // The sub-app's own table supplies the hidden schema to test for
                                // capture.
                                AppQueryTable subAppTable = subApp.getTable(source.getPath().getLastComponent());
                                mappingProxyRequired = SchemaUtil.hasCapture(subAppTable.getHiddenSchema());
                                break;
                            default:
                                throw new IllegalArgumentException(MessageFormat.format(
                                        "Cannot have an ImportTable with source type {0}", source.getType()));

                        }
                        // MappingProxyRuntimeTable when hidden values map differently,
                        // ProxyRuntimeTable otherwise.
                        Class<? extends RuntimeTable> tableClass = mappingProxyRequired ? MappingProxyRuntimeTable.class
                                : ProxyRuntimeTable.class;
                        queryTableGen.setImplClass(tableClass);

                        queryTableGen.generate();

                        // Give the App.AppQueryTable a TableConsumerGen to represent this consumer
                        // to the QueryTableGen of the provider
                        table.setProperty(GEN_KEY, new TableConsumerGen(queryTableGen));
                    }

                    @Override
                    public void visitConcreteTable(AppQueryTable table, Object visitContext) throws StreamBaseException {
                        // A HEAP table takes the configured default storage method, which the
                        // switch below dispatches in the same way.
                        StorageMethod method = table.getStorageMethod().getNonDeprecated();
                        if (method == StorageMethod.HEAP) {
                            method = CompilerProperties.getInstance().APPGEN.DEFAULT_MEMORY_TABLES;
                        }
                        QueryTableGen qt;
                        Relation rel = table;
                        // When the table stands in for an original Relation, the generators get
                        // that original.
                        if (table.getOriginalItem() instanceof Relation) {
                            rel = (Relation) table.getOriginalItem();
                        }
                        // HEAP and NONE use the mutable memory generator; TRANSACTIONAL_MEMORY,
                        // DTM and DISK all use the DTM generator; SHADOWING and ACTIVEVOICE have
                        // their own; any other value fails generation.
                        switch (method) {
                            case HEAP:
                            case NONE:
                                qt = new MutableQueryTableGen(itemGenCtxt,rel);
                                break;
                            case TRANSACTIONAL_MEMORY:
                            case DTM:
                                qt = new DTMQueryTableGen(itemGenCtxt,rel);
                                break;
                            case DISK:
                                qt = new DTMQueryTableGen(itemGenCtxt,rel);
                                break;
                            case SHADOWING:
                                qt = new ShadowingQueryTableGen(itemGenCtxt,rel);
                                break;
                            case ACTIVEVOICE:
                                qt = new ActiveVoiceQueryTableGen(itemGenCtxt,rel);
                                break;
                            default:
                                throw new IllegalArgumentException(MessageFormat.format(
                                        "Unexpected query table storage method {0}", method));
                        }
                        if (table.truncateOnShutdown()) {
                            qt.setTruncateOnShutdown();
                        }
                        qt.generate();

                        // Give the App.AppQueryTable a TableConsumerGen to represent this producer
                        // to the QueryTableGen of the consumers
                        table.setProperty(GEN_KEY, new TableConsumerGen(qt));
                    }

                    @Override
                    public void visitJDBC(AppJDBCTable item, Object visitContext) {
                        // ignore for the moment
                    }

                    @Override
                    public void visitLockSet(LockSet item, Object visitContext) {
                        // Lock sets only get a LockSetGen stored under GEN_KEY.
                        generateLockSet(item);
                    }

                    @Override
                    public void visitModuleReference(ModuleReference item, Object visitContext) throws TypecheckException,
                            AppGenerationException {
                        // Creates the sub-module generator for the reference and records it in
                        // moduleRefs.
                        generateModuleReference(item);
                    }

                    @Override
                    public void visitNamedSchema(NamedSchemaItem item, Object visitContext) {
                        // we handle these in generateMetaData.
                    }

                    @Override
                    public void visitUnnamedSchema(SchemaItem item, Object visitContext) {
                        // we handle these in generateMetaData.
                    }

                    @Override
                    public void visitWindow(Window item, Object visitContext) {
                        // we handle these in generateMetaData.
                    }

                    @Override
                    public void visitMaterializedWindow(AppMaterializedWindow item, Object visitContext)
                            throws TypecheckException {
                        // Materialized windows get their metadata description in generateMetaData.
                        generateMaterializedWindow(item);
                    }

                    @Override
                    public void visitModuleDynamicVariable(ModuleDynamicVariable item, Object visitContext)
                            throws TypecheckException {
                        // Second pass for module dynamic variables: adds the assignments made by
                        // setter streams, using the GEN_KEY value the first pass set.
                        generateDynamicVariable(item, null);
                    }

                    @Override
                    public void visitOperatorDynamicVariable(OperatorDynamicVariable item, Object visitContext)
                            throws StreamBaseException {
                        // we handle these in generateOperator.
                    }

                    @Override
                    public void visitImplements(ImplementsItem item, Object visitContext) throws StreamBaseException {
                        // Generates or reuses the interface types and makes the module class
                        // implement the main one.
                        generateInterface(item);
                    }

                    @Override
                    public void visitConstant(ConstantItem item, Object visitContext) {
                    }

                    @Override
                    public void visitApp(App item, Object visitContext) throws StreamBaseException {
                    }

                    @Override
                    public void visitTableSchema(TableSchemaItem item, Object visitContext) {
                    }

                    @Override
                    public void visitNamedIndex(NamedIndexItem item, Object visitContext) {
                    }

                };
                item.visit(v, null);
            } catch (TypecheckException e) {
                // Typecheck and generation failures propagate unchanged; the catch clauses are
                // ordered from the most specific exception type to StreamBaseException.
                throw e;
            } catch (AppGenerationException e) {
                throw e;
            } catch (StreamBaseException e) {
                throw new RuntimeException("Not expecting this type of exception", e);
            }
        }
    }

    void defineConstants(GenerationContext genCtxt) {
        // Resolves constant references in the context to this module's m_constants field.
        constGen.defineConstants(genCtxt, constants.ref(new This(modClazz.getType())));
    }

    /**
     * Used from a child module: resolves constants through mod.getParent().getConstantsAsDCB()
     * cast to this module's constant type. The walk continues upward only while each parent app
     * has the PUBLIC_STATE annotation, so with grandparent G and parent P, G's constants resolve
     * only if G is annotated.
     */
    public void defineConstantsAsParent(GenerationContext genCtxt, Expr mod) {
        constGen.defineConstants(genCtxt, mod.call("getParent").call("getConstantsAsDCB").cast(
                constGen.getConstantDataClassGen().getType()));
        if (parentGenerator != null && parentGenerator.app.hasAnnotation(App.AppAnnotation.PUBLIC_STATE)) {
            parentGenerator.defineConstantsAsParent(genCtxt, mod.call("getParent"));
        }
    }

    private void generateMaterializedWindow(AppMaterializedWindow matwin) throws TypecheckException {
    }

    /**
     * Defines the module's dynamic variables (as class members) onto the
     * {@code genCtxt} as resolvable entities.
     */
    public GenerationContext defineModuleDynamicVariables(GenerationContext genCtxt) {
        // Only variables whose GEN_KEY is already set are defined, so before the first pass none
        // resolve, and during it only those pre-generated earlier in item order do.
        for (ModuleDynamicVariable dynvar : app.moduleDynamicVariables()) {
            addDynamicVariableToGenCtxt(genCtxt, dynvar);
        }

        return genCtxt;
    }

    /**
     * Define the dynamic variables from the parent module on the child. Executed in the context of a module init setup expr.
     */
    void defineModuleDynamicVariablesAsParent(GenerationContext genCtxt, Expr mod) {
        for (ModuleDynamicVariable dynvar : app.moduleDynamicVariables()) {
            // From a child, each variable is reached through mod.getParent() cast to this module's
            // class; the same PUBLIC_STATE rule as for constants decides whether grandparents are
            // added.
            addDynamicVariableToGenCtxt(genCtxt, dynvar, mod.call("getParent").cast(modClazz.getType()));
        }
        if (parentGenerator != null && parentGenerator.app.hasAnnotation(App.AppAnnotation.PUBLIC_STATE)) {
            parentGenerator.defineModuleDynamicVariablesAsParent(genCtxt, mod.call("getParent"));
        }
    }

    void defineOperatorDynamicVariables(GenerationContext genCtxt, Operator op) {
        // Makes an operator's own dynamic variables resolvable, so that one variable's initializer
        // can refer to another in the same operator.
        for (OperatorDynamicVariable dynvar : op.getDynamicVariables()) {
            addDynamicVariableToGenCtxt(genCtxt, dynvar);
        }
    }

    List<ModuleDynamicVariable> getModuleDynamicVariables() {
        return app.moduleDynamicVariables();
    }

    /**
     * Variables with no generator yet are skipped; this overload uses the generator's own
     * receiver, while the next takes an explicit containing object.
     */
    private void addDynamicVariableToGenCtxt(GenerationContext genCtxt, DynamicVariable dynvar) {
        DynamicVariableGen gen = (DynamicVariableGen)dynvar.getProperty(GEN_KEY);
        if (gen != null) {
            genCtxt.defineField(dynvar.getTupleFieldRef().getTupleHandle(), dynvar.getName(), gen.fieldRef());
        }
    }

    private void addDynamicVariableToGenCtxt(GenerationContext genCtxt, DynamicVariable dynvar, Expr containingObj) {
        DynamicVariableGen gen = (DynamicVariableGen)dynvar.getProperty(GEN_KEY);
        if (gen != null) {
            genCtxt.defineField(dynvar.getTupleFieldRef().getTupleHandle(), dynvar.getName(), gen.fieldRef(containingObj));
        }
    }

    /**
     * Declares the private field dynamicVariable_<name> and, in the constructor, assigns its
     * initial value only when wasRecovered() is false, so recovered state is not overwritten.
     * GEN_KEY is set last, so the initializer sees only variables pre-generated before this one.
     */
    private void preGenerateDynamicVariable(DynamicVariable dynvar) throws TypecheckException {
        TopClassDecl containingClazz = modClazz;
        MethodDecl constructor = modClazz.getCtorMethodDecl();
        // By default the field lives on the module class and is reached through this qualified
        // with the containing module type.
        Supplier<Expr> objSupplier = () -> new This(itemGenCtxt.getContainingModule().getType());

        // For transactional-memory storage the field lives on the transactional-memory class and
        // is reached through m_tm, which requires that field to exist.
        if (dynvar.getStorageMethod().isTransactionalMemory()) {
            containingClazz = getTransactionalMemoryClass();
            objSupplier = this::getTransactionalMemoryFieldRef;
        }

        // Ensure that the field is added to the containing class at most once.
        CFieldDecl decl = CFieldDecl.makeWithoutInitializer(dynvar.getLocation(), dynvar.getType(), "dynamicVariable_"
                + dynvar.getName(), Modifier.PRIVATE);
        // A CFieldDecl may declare several Java fields; if any of them already exists on the
        // class, none of the fields is added again.
        boolean fieldDefined = false;
        for (FieldDecl d : decl.getFieldDecls()) {
            if (containingClazz.hasField(d.getName())) {
                fieldDefined = true;
                break;
            }
        }
        if (!fieldDefined) {
            decl.addTo(containingClazz);
        }

        // The initializer context defines constants and module dynamic variables explicitly on top
        // of what newGenerationContext defines.
        GenerationContext dynvarsConstInitgenCtxt = newGenerationContext(constructor, containingClazz, getCaptureManager());
        defineConstants(dynvarsConstInitgenCtxt);
        defineModuleDynamicVariables(dynvarsConstInitgenCtxt);
        If ifNotRecovered = new If();
        // The generated condition is wasRecovered() == false.
        Block ifBlock = ifNotRecovered.addCondition(Op.EQ(new MethodCall(new This(), "wasRecovered"),
                CG.BOOL_FALSE));
        GenerationContext ifContext = newGenerationContext(ifBlock, containingClazz, getCaptureManager());
        dynvarsConstInitgenCtxt.add(ifNotRecovered);
        // The initial expression is evaluated in the if-block context, so any statements it needs
        // are placed inside the guard as well.
        decl.select(objSupplier.get()).assignFrom(ifBlock, dynvar.getInitialExpr().calculate(ifContext));

        DynamicVariableGen dvgen = new DynamicVariableGen(decl, objSupplier);
        dynvar.setProperty(AppGenerator.GEN_KEY, dvgen);
    }

    /**
     * Generate a dynamic variable
     */
    private void generateDynamicVariable(DynamicVariable dynvar, Operator op) throws TypecheckException {
        // The context writes into the generated constructor and sees constants and module dynamic
        // variables.
        GenerationContext genCtxt = newGenerationContext(modClazz.getCtorMethodDecl(), modClazz,
                getCaptureManager());
        defineConstants(genCtxt);
        defineModuleDynamicVariables(genCtxt);
        // defineOperatorDynamicVariables is needed so that the init expression
        // of the
        // dynamic variable can access other dynamic variables in the same
        // operator
        if (op != null) {
            defineOperatorDynamicVariables(genCtxt, op);
        }

        if (CompilerProperties.getInstance().APPGEN.PRINT_METHOD_NAMES) {
            LOGGER.info("Adding dynamic variable {}.{}", app.getName(), dynvar.getFullyQualifiedPath());
        }

        // Set by preGenerateDynamicVariable; this method must not run before the first pass.
        DynamicVariableGen dvgen = (DynamicVariableGen)dynvar.getProperty(GEN_KEY);
        
        List<Stream> streams = dynvar.getSetterStreams();
        List<CExpr> updaters = dynvar.getSetterExprs();
        // Setter streams and setter expressions are parallel lists; index i of one belongs with
        // index i of the other.
        assert streams.size() == updaters.size();
        for (int i = 0; i < streams.size(); ++i) {
            Stream setterStream = streams.get(i);
            CExpr updateExpr = updaters.get(i);
            StreamGen setterGen = (StreamGen)AppGenUtil.getGen(setterStream);
            CMethodDecl setterMethod = setterGen.getDynamicVariableSetterMethod();
            CValue updateValue;

            GenerationContext block = setterMethod.getBody();
            // With no setter expression the new value is the setter method's single argument;
            // otherwise the expression is evaluated against the setter stream's fields.
            if (updateExpr == null) {
                assert setterMethod.getCArgs().length == 1 : setterMethod;
                updateValue = setterMethod.getCArgs()[0];
            } else {
                GenerationContext setterCtxt = genCtxt.push(block);

                setterMethod.defineFields(setterCtxt, setterStream);

                updateValue = updateExpr.calculate(setterCtxt);
            }
            // The assignment goes into the setter method's body, after any statements the
            // expression evaluation added.
            dvgen.fieldRef().assignFrom(block, updateValue);

            // When the variable has an update stream, each setter stream also emits the new value
            // on it; that call is deferred to the forward runnables so it runs after every item is
            // generated.
            final Stream updateStream = dynvar.getUpdateStream();
            if (updateStream != null) {
                final GenerationContext updateCtxt = genCtxt.push(block);
                onCompletionForwards.add(new Runnable() {
                    @Override
                    public void run() {
                        StreamGen.getGen(updateStream).callCopyArgs(updateCtxt, new CValue[] { updateValue },
                                updateStream.getSchema(), CG.BOOL_TRUE, null);
                    }
                });
            }
        }
    }

    private void generateOperatorDynamicVariables(Operator op) throws TypecheckException {
        // Loop through operator dynamic variables twice to handle the case of a
        // dynamic variable
        // that is initialized by another dynamic variable
        for (OperatorDynamicVariable dynvar : op.getDynamicVariables()) {
            // All of the operator's variables are declared before any setter assignments are
            // generated.
            preGenerateDynamicVariable(dynvar);
        }
        for (OperatorDynamicVariable dynvar : op.getDynamicVariables()) {
            // adds the assignments done by the variable's setter streams
            generateDynamicVariable(dynvar, op);
        }
    }

    private void generateMetaData() throws TypecheckException, AppGenerationException {

        List<Schema> schemas = new ArrayList<>();

        // The first metadata call sets the app name from the app's file name.
        initMetaData.add(metaRef.call("setAppName", CG.literal(app.getFilename())));

        for (Item item : app.items()) {
            try {
                // Adds one description, table or window call per item kind; schemas are collected
                // here and registered after the loop.
                item.visit(new NoopAppItemVisitor<StreamBaseException, Object>() {

                    @Override
                    public void visitJDBC(AppJDBCTable item, Object visitContext) throws StreamBaseException {
                        initMetaData.add(metaRef.call("addDescription", CG.literal("jdbc-table"), CG.literal(item.getName()),
                                CG.Null));
                    }

                    @Override
                    public void visitLockSet(LockSet item, Object visitContext) throws StreamBaseException {
                        initMetaData.add(metaRef.call("addDescription", CG.literal("data"), CG.literal(item.getName()),
                                CG.Null));
                    }

                    @Override
                    public void visitMaterializedWindow(AppMaterializedWindow item, Object visitContext)
                            throws StreamBaseException {
                        // Unlike other descriptions, this one goes into the METADATA init-level
                        // method rather than initMetaData.
                        getInitBlock(InitLevels.Blocks.METADATA).add(
                                metaRef.call("addDescription", CG.literal("materialized-window"),
                                        CG.literal(item.getName()), CG.Null));
                    }

                    @Override
                    public void visitModuleDynamicVariable(ModuleDynamicVariable item, Object visitContext)
                            throws StreamBaseException {
                        initMetaData.add(metaRef.call("addDescription", CG.literal("dynamic-variable"),
                                CG.literal(item.getName()), CG.Null));
                    }

                    @Override
                    public void visitModuleReference(ModuleReference item, Object visitContext) throws StreamBaseException {
                        initMetaData.add(metaRef.call("addDescription", CG.literal("module-reference"),
                                CG.literal(item.getName()), CG.literal(item.describe())));
                    }

                    @Override
                    public void visitNamedSchema(NamedSchemaItem item, Object visitContext) throws StreamBaseException {
                        schemas.add(item.getSchema());
                    }

                    @Override
                    public void visitOperator(Operator item, Object visitContext) {
                        // Ignore
                    }

                    @Override
                    public void visitOperatorDynamicVariable(OperatorDynamicVariable item, Object visitContext)
                            throws StreamBaseException {
                        // Operator dynamic variables among the app's items fail generation; the
                        // catch below rethrows this AppGenerationException unchanged.
                        throw new AppGenerationException("OperatorDynamicVariables don't exist any more");
                    }

                    @Override
                    public void visitQueryTable(AppQueryTable item, Object visitContext) throws StreamBaseException {
                        initMetaData.add(metaRef.call("addTable", CG.literal(item.getName()), CG.Null));
                    }

                    @Override
                    public void visitUnnamedSchema(SchemaItem item, Object visitContext) {
                        schemas.add(item.getSchema());
                    }

                    @Override
                    public void visitWindow(Window item, Object visitContext) throws StreamBaseException {
                        initMetaData.add(metaRef.call("addWindow", CG.literal(item.getName())));
                    }

                }, null);
            } catch (TypecheckException e) {
                throw e;
            } catch (AppGenerationException e) {
                throw e;
            } catch (StreamBaseException e) {
                throw new RuntimeException("Unexpected exception type", e);
            }
        }
        /*
         * Register all schemas with metadata object.
         */
        for (Schema s : schemas) {
            // Each named or unnamed schema is registered under its own name with the schema
            // literal.
            initMetaData.add(metaRef.call("addSchema", CG.literal(s.getName()), CG.literal(s)));
        }

        // Module-scope and container-scope parameters are registered as key and value literals.
        for (Map.Entry<LocatedString, LocatedString> entry : app.getModuleScopeParams().getMapReference().entrySet()) {
            initMetaData.add(metaRef.call("addModuleScopeParameter", CG.literal(entry.getKey()), CG.literal(entry.getValue())));
        }

        for (Map.Entry<LocatedString, LocatedString> entry : app.getContainerScopeParams().getMapReference().entrySet()) {
            initMetaData.add(metaRef.call("addContainerScopeParameter", CG.literal(entry.getKey()), CG.literal(entry.getValue())));
        }
    }

    /**
     * Returns a method declaration that returns true if the event flow debugger
     * is enabled.
     */
    private IClassPart generateIsEventFlowDebuggerEnabledMethod() {
        MethodDecl method = new MethodDecl("isEventFlowDebuggerEnabled", Modifier.PUBLIC, boolean.class, VarDecl.NO_ARGS);
        // The result is fixed when the code is generated, not checked again at run time.
        method.add(new Return(CG.literal(isEventFlowDebuggerEnabled())));
        return method;
    }

    private void generateLockSet(LockSet lockset) {
        // The generator is only stored under GEN_KEY for later lookups.
        LockSetGen gen = new LockSetGen(lockset, modClazz);
        lockset.setProperty(GEN_KEY, gen);
    }

    private void generateModuleReference(ModuleReference ref) throws TypecheckException, AppGenerationException {
        // The sub-module generator gets this module's item context, typecheck environment, shared
        // results and unchanged flags.
        ModuleReferenceGen gen = new ModuleReferenceGen(ref, itemGenCtxt, typecheckEnv, ctxt, getPassThroughFlags());
        ref.setProperty(GEN_KEY, gen);
        moduleRefs.add(gen);
    }

    private void generateOperator(Operator op) throws TypecheckException {
        // dynamic variables need to be declared and generated before the
        // operator
        generateOperatorDynamicVariables(op);

        // The operator generator is built from its typecheck info and uses the app's typecheck
        // environment.
        OpGenerator generator = op.getTypecheckInfo().createGenerator();
        generator.setTypecheckEnv(app.getTypecheckEnv());
        final OperatorGen gen = new OperatorGen(this, op, generator);
        op.setProperty(GEN_KEY, gen);

        // Setup runs now, before any other item's body is generated, and may fill gen.methods.
        generator.preGenerateSetup(itemGenCtxt, op, gen.methods);

        // Snapshot code is written immediately, so operators contribute to the snapshot method in
        // item order.
        generator.generateSnapshotMethod(snapshotMethod);

        onCompletionForwards.add(new Runnable() {

            @Override
            public void run() {
                // Runs after every item has been declared: generates the body, adds all of the
                // operator's methods to the module class and appends its metadata calls.
                generator.doGenerate();
                for (int j = 0; j < gen.methods.length; ++j) {
                    modClazz.add(gen.methods[j]);
                }

                generator.generateInitMetaDataMethod(metaRef, initMetaData);
            }
        });

        // runs in reverse order of registration
        onCompletionBackwards.add(new Runnable() {
            @Override
            public void run() {
                // doGenerate runs a second time here, for operators in reverse order of
                // registration.
                generator.doGenerate();
            }
        });
    }

    /**
     * Add assertion that current thread holds the module lock.
     * 
     * @param block
     *            block to add the check to
     * @param description
     *            prefix for the assertion message
     */
    void addLockCheck(IStmtContainer block, String description) {
        // The generated assertion checks that the parallel root's lock is held by the current
        // thread; description "foo" gives the message "foo invoked without holding module lock".
        block.add(new Assert(new This(modClazz.getType()).call("getParallelRoot").call("getLock").call("isHeldByCurrentThread"),
                CG.literal(description + " invoked without holding module lock")));
    }

    /**
     * Builds getDynamicVariables, which returns null when there are no module dynamic variables,
     * otherwise a tuple of their current values in declaration order.
     */
    private void generateDynvarGetterMethod() {
        MethodDecl dynvarGetterMethod = new MethodDecl("getDynamicVariables", Modifier.PUBLIC, Tuple.class);
        dynvarGetterMethod.addThrows(TupleException.class);

        List<ModuleDynamicVariable> vars = app.getModuleDynamicVariables();

        if (Util.isEmpty(vars)) {
            dynvarGetterMethod.add(new Return(CG.Null));
            allDynvarSchema = null;
        } else {
            List<Schema.Field> allDynvarFields = new ArrayList<>();
            for( ModuleDynamicVariable var : vars ) {
                // Each field takes the variable's name and the complete data type of its declared
                // type.
                allDynvarFields.add(new Schema.Field(var.getName(), var.getType().createCompleteDataType()));
            }
            // The schema has no name; it is also returned by getDynvarsSchema.
            allDynvarSchema = new Schema(null, allDynvarFields);            

            List<CValue> dynvarValues = new ArrayList<>();

            CTupleType retType = CTupleType.forSchema(allDynvarSchema);
            for (ModuleDynamicVariable var : vars) {
                // Each value is the variable's field, as set up by the first pass; a variable
                // without a generator would fail here.
                DynamicVariableGen dvgen = (DynamicVariableGen)var.getProperty(GEN_KEY);
                dynvarValues.add(dvgen.fieldRef());
            }
            // The tuple type and the values list follow the same variable order, so field i holds
            // variable i.
            CTupleValue retTuple = new CTupleValue(Location.NOWHERE, retType, dynvarValues.toArray(new CValue[dynvarValues
                    .size()]));

            dynvarGetterMethod.add(new Return(retTuple.toExternalExpression(newGenerationContext(dynvarGetterMethod,
                    getItemGenCtxt().getContainingModule(), getCaptureManager()))));
        }
        getItemGenCtxt().getContainingModule().add(dynvarGetterMethod);
    }

    private void generateDynvarSetterMethods() {
        // Each module dynamic variable gets an inner DynvarSetter class with setVariable(Object),
        // and the constructor registers an instance under the variable's name.
        for (ModuleDynamicVariable var : app.getModuleDynamicVariables()) {
            // create a class implementing Module.DynvarSetter
            InnerClassDecl dynvarSetter = new InnerClassDecl(getItemGenCtxt().getContainingModule(), "DynamicVariableSetter_"
                    + var.getName(), 0);
            dynvarSetter.addImplements(com.melnodor.sb.runtime.Module.DynvarSetter.class);
            // setVariable takes the new value as an untyped Object.
            VarDecl val = new VarDecl(Object.class, "val");
            MethodDecl innerSetterMethod = new MethodDecl("setVariable", Modifier.PUBLIC, void.class, false, new VarDecl[] { val });
            innerSetterMethod.addThrows(EvalException.class);
            innerSetterMethod.addThrows(TupleException.class);
            GenerationContext innerContext = newGenerationContext(innerSetterMethod, dynvarSetter, getCaptureManager());

            DynamicVariableGen dvgen = (DynamicVariableGen)var.getProperty(GEN_KEY);

            // Create an if while setting (if val == null then set to null value)
            If typeGuard = new If();
            GenerationContext nullBlock = innerContext.push(typeGuard.addCondition(val.ref().isNull()));
            // A null argument sets the variable to its type's null value.
            dvgen.fieldRef().assignFrom(nullBlock, var.getType().createNullValue());

            // Add a conditional that tests if the passed in value
            // is not of the right
            // type, throwing an EvalException if it isn't.
            Block typeGuardBlock = typeGuard.addCondition(new Op.Not(new Op.InstanceOf(val.ref(), var.getType()
                    .getJavaObjectClass())));
            // The message gets the variable name, the expected Java class name and the argument's
            // actual class name.
            typeGuardBlock.add(new Throw(EvalException.class,
                    "Bad type of object for setting dynamic variable {0} expected {1} got {2}", CG.literal(var.getName()),
                    CG.literal(var.getType().getJavaObjectClass().getName()), val.ref().call("getClass").call("getName")));

            // Only a non-null value of the right Java class is converted and stored.
            GenerationContext normallySettableBlock = innerContext.push(typeGuard.getElseBlock());
            CValue setValue = var.getType().fromJavaObject(normallySettableBlock, val.ref());
            dvgen.fieldRef().assignFrom(normallySettableBlock, setValue);

            // The whole if / else-if / else chain is added to the method body once all three
            // branches are filled.
            innerContext.add(typeGuard);

            dynvarSetter.add(innerSetterMethod);

            getItemGenCtxt().getContainingModule().add(dynvarSetter);

            // add the creation of the dynvarSetter inside the module's
            // constructor
            modClazz.getCtorMethodDecl().add(
                    new This().call("addDynamicVariableSetter", CG.literal(var.getName()), new New(dynvarSetter.getType())));
        }
    }

    private MethodCall getCaptureManager() {
       // A call made at run time on the generated instance, not a capture manager held by this
       // generator.
       return new MethodCall("getCaptureManager");
    }

    private void generateStartMethod() {
        startMethod.callSuper();
    }

    private void generateSuspendMethod() {
        suspendMethod.callSuper();
    }

    private void generateShutdownImplMethod() {
        // The message is the module path followed by ": shutdownImpl".
        shutdownImpl.add(new MsgCall.MsgDebug(Op.ADD(new This().call("getPath"), CG.literal(": shutdownImpl"))));
        shutdownImpl.callSuper();
    }

    private void generateStream(final Stream stream) {
        // Fetches the generator that generateStreams set up for the stream.
        final StreamGen gen = (StreamGen)AppGenUtil.getGen(stream);

        modClazz.add(gen.getMethodDecl());
        modClazz.add(gen.getOutputMethodDecl());

        // Only streams with a dynamic-variable setter method add it to the class.
        if (gen.getDynamicVariableSetterMethod() != null) {
            modClazz.add(gen.getDynamicVariableSetterMethod());
        }

        // The processor needs methods that exist only once all items are generated, so it is built
        // in a forward runnable.
        if (stream.requiresCallQueue()) {
            onCompletionForwards.add(new Runnable() {
                @Override
                public void run() {
                    generateOutputStreamProcessor(gen);
                }
            });
        }

        // Add debugging information
        gen.addStreamInfoCall(stream);
    }

    @SkipForCodeGenComments
    public void addCreateSnapshotCall(Expr snapshotItem, Expr... additionalArguments) {
        // Writes into the module's snapshot method, so it works only after generate() has created
        // that method.
        addCreateSnapshotCall(snapshotMethod, snapshotItem, additionalArguments);
    }

    /**
     * Iterates over elements of the given array in a snapshot method.
     * @param snapshotItemArray the array whose elements will be snapshotted
     * @param elementType the type of the array elements
     * @param additionalArguments additional arguments to the snapshot method besides the snapshot argument
     */
    @SkipForCodeGenComments
    public void addCreateArraySnapshotCall(Expr snapshotItemArray, Type elementType, Expr... additionalArguments) {
        For forEachElement = For.fromArray(snapshotMethod, snapshotItemArray);
        // The loop is added to the snapshot method first, then the element call goes inside the
        // loop body.
        snapshotMethod.add(forEachElement);
        addCreateSnapshotCall(forEachElement, forEachElement.getElement(), additionalArguments);
    }

    /**
     * Adds a call to state's createStatSnapshot method to a block within another snapshot method.
     * @param block the block to which the statement will be added
     * @param snapshotItem the object having a createStatSnapshot method
     * @param additionalArguments the additional arguments to pass to the call after the snapshot argument
     */
    @SkipForCodeGenComments
    public void addCreateSnapshotCall(IStmtContainer block, Expr snapshotItem, Expr... additionalArguments) {
        Expr[] exprs = Util.concat(AppGenUtil.SNAPSHOT_ARG_DECL, additionalArguments);
        // The snapshot argument always comes first, followed by any additional arguments.
        block.add(snapshotItem.call("createStatSnapshot", exprs));
    }

    /**
     * Adds a public OutputStreamProcessor[] field named s_ plus the mangled stream name, assigned
     * in registerOutputStreamProcessors. It then makes the stream's input and output methods
     * forward their arguments to the processor in the RAW slot whenever that slot is not null.
     */
    private void generateOutputStreamProcessor(StreamGen gen) {
        Stream stream = gen.getStream();
        Schema schema = stream.getSchema();

        Expr predicateFactoryInstance = createPredicateFactory(stream, modClazz);

        // A stream with a predicate gets its own inner processor class; any other uses
        // OutputStreamProcessor itself.
        Type outputStreamProcessorType = createOutputStreamProcessorClass(gen);

        FieldDecl outputStreamProcessorDecl = new FieldDecl(OutputStreamProcessor[].class, "s_"
                + AppGenUtil.mangle(stream.getName() + "OutputStreamProcessor"), Modifier.PUBLIC);
        modClazz.add(outputStreamProcessorDecl);

        // The runtime registration receives the stream name, the processor class and the predicate
        // factory, which is null unless the stream is dequeueable.
        registerOutputStreamProcessorDecl.add(outputStreamProcessorDecl.assign(new This().call(
                "registerOutputStreamProcessor", CG.literal(stream.getName()), outputStreamProcessorType.toClassExpr(),
                predicateFactoryInstance)));

        CMethodDecl sendInputDecl = MethodFactory.newDecl("sendInput", Modifier.PUBLIC, schema, modClazz);

        // Send inputs

        GenerationContext ctxt = gen.getMethodDecl().getBody();

        // Raw input
        Expr rawOSP = new Op.ArrayRef(outputStreamProcessorDecl, CG.literal(CaptureTransformStrategy.RAW.ordinal()));
        ctxt = ctxt.startIf(rawOSP.isNotNull());

        // Raw input goes to the processor's sendInput with the input method's arguments passed
        // through.
        ctxt.add((sendInputDecl.callPassThrough(ctxt, rawOSP, gen.getMethodDecl().getInputArgs())));

        ctxt = ctxt.endIf();

        // Raw output

        CMethodDecl sendOutputDecl = MethodFactory.newDecl("sendAllOutputs", Modifier.PUBLIC, schema, modClazz);

        GenerationContext ctxt1 = gen.getOutputMethodDecl().getBody();

        // Raw OSP
        Expr rawOSP1 = new Op.ArrayRef(outputStreamProcessorDecl, CG.literal(CaptureTransformStrategy.RAW.ordinal()));
        ctxt1 = ctxt1.startIf(rawOSP1.isNotNull());

        // Output goes to the processor's sendAllOutputs with the output method's arguments, using
        // the same RAW slot.
        ctxt1.add((sendOutputDecl.callPassThrough(ctxt1, rawOSP1, gen.getOutputMethodDecl().getInputArgs())));

        ctxt1 = ctxt1.endIf();
    }

    private Type createOutputStreamProcessorClass(StreamGen gen) {
        if (gen.getStream().getStreamPredicate() != null) {
            Stream stream = gen.getStream();
            Schema schema = stream.getSchema();

            // The inner class is named from the mangled stream name plus _OutputStreamProcessor
            // and extends ModuleOutputStreamProcessor.
            final InnerClassDecl outputStreamProcessorClassDecl = new InnerClassDecl(modClazz, AppGenUtil.mangle(stream.getName())
                    + "_OutputStreamProcessor", Modifier.PUBLIC,
                    com.melnodor.sb.runtime.Module.ModuleOutputStreamProcessor.class);
            modClazz.add(outputStreamProcessorClassDecl);
            outputStreamProcessorClassDecl.addSuperConstructorCall();

            // The predicate method takes a subscription, an int and a String before the stream's
            // tuple fields; simple argument 1 becomes the tuple id and argument 2 the path.
            Type[] simpleTypes = { Type.forClass(OutputQueue.Subscription.class), Type.INT, Type.STRING };
            CMethodDecl processPredicateDecl = MethodFactory.newDecl(boolean.class, "processOutputStreamPredicate",
                    Modifier.PUBLIC, simpleTypes, schema, outputStreamProcessorClassDecl);
            processPredicateDecl.addThrows(EvalException.class);
            CGUtil.pretendToThrow(EvalException.class, processPredicateDecl.getBody());

            outputStreamProcessorClassDecl.add(processPredicateDecl);

            // The predicate can read module dynamic variables, the stream's fields and the
            // constants.
            GenerationContext genCtxt = defineModuleDynamicVariables(processPredicateDecl.getBody());

            processPredicateDecl.defineFields(genCtxt, gen.getStream());
            defineConstants(genCtxt);

            // Define the output metadata fields the predicate may refer to

            CVarDecl tupleId = gen.getStream().getStreamPredicate().tupleIdDecl;
            tupleId.add(genCtxt);
            // The int argument is assigned to the tuple-id variable as a LONG.
            tupleId.assignFrom(genCtxt, CType.LONG, processPredicateDecl.getSimpleDecl(1));

            // The tuple id, path and connection id are defined under one handle named
            // OutputMetadata_ plus the stream name, so the predicate can refer to them as fields.
            TupleHandle handle = new TupleHandle("OutputMetadata_" + gen.getStream().getName());
            genCtxt.defineField(handle, tupleId.getVariableName(), tupleId);

            CVarDecl path = gen.getStream().getStreamPredicate().pathDecl;
            path.add(genCtxt);
            path.assignFrom(genCtxt, CType.STRING, processPredicateDecl.getSimpleDecl(2));

            genCtxt.defineField(handle, path.getVariableName(), path);

            CVarDecl connectionId = gen.getStream().getStreamPredicate().connectionDecl;
            connectionId.add(genCtxt);
            // The connection id is the subscription's getConnectionId() turned into a String, then
            // into a STRING value.
            connectionId.assignFrom(
                    genCtxt,
                    CType.STRING.fromExternalExpression(genCtxt, processPredicateDecl.getSimpleDecl(0).call(
                            "getConnectionId").call("toString")));

            genCtxt.defineField(handle, connectionId.getVariableName(), connectionId);

            CValue predicateValue = gen.getStream().getStreamPredicate().getPredicate().calculate(genCtxt);
            // The method returns the evaluated predicate converted to a Java boolean.
            genCtxt.add(new Return(predicateValue.toExternalExpression(genCtxt)));

            return outputStreamProcessorClassDecl.getType();
        } else {
            // If no predicate is specified, just use the pre-defined class
            return Type.forClass(OutputStreamProcessor.class);
        }
    }

    /**
     * Returns null for a stream that cannot be dequeued. Otherwise it adds an inner FSPredicate_
     * class for the stream to clazz and returns new FSPredicateManager(factory, this).
     */
    public static Expr createPredicateFactory(Stream stream, ClassDecl clazz) {
        Expr predicateFactoryInstance = CG.Null;
        if (stream.isDequeueable()) {

            // The evaluator implements FSPredicateImpl.process, returning boolean over the stream
            // schema with an FSPredicateManager and a String as extra arguments.
            RuntimeExpr predicateEvaluatorClass = new RuntimeExpr(clazz, "FSPredicate_" + AppGenUtil.mangle(stream.getName()),
                    FSPredicateImpl.class, "process", boolean.class, null, stream.getSchema(),
                    new Class[] { FSPredicateManager.class, String.class });

            InnerClassDecl predicateClass = predicateEvaluatorClass.getClassDecl();
            clazz.add(predicateClass);

            predicateFactoryInstance = new New(FSPredicateManager.class,
                    new Expr[] { predicateEvaluatorClass.getFactory(), new This() });
        }

        return predicateFactoryInstance;
    }

    private void generateResumeMethod() {
        resumeMethod.callSuper();
    }

    boolean isMainModule() {
        return app.isMainModule();
    }

    private boolean isSystemModule() {
        return app.isSystemModule();
    }

    private boolean isParallelModule() {
        return app.isParallelModule();
    }

    public boolean isEventFlowDebuggerEnabled() {
        // True when the app was parsed with debugging enabled or the global APPDEBUG property is
        // set.
        return app.getAppParseContext().isAppDebuggingEnabled() || CompilerProperties.getInstance().APPGEN.APPDEBUG;
    }

    public boolean isCheckLocksEnabled() {
        // The global property enables lock checks for every module; otherwise the CHECK_LOCKS bit
        // decides, for example flags 0x10 gives true.
        return CompilerProperties.getInstance().APPGEN.CHECK_LOCKS || (flags & CHECK_LOCKS) != 0;
    }

    private int getPassThroughFlags() {
        return flags;
    }

    public ItemGenerationContext getItemGenCtxt() {
        return itemGenCtxt;
    }

    public TopClassDecl getClassDecl() {
        return modClazz;
    }

    public ClassDecl getModuleClass() {
        return modClazz;
    }

    public App getApp() {
        return app;
    }

    public GenerationContext newGenerationContext(IStmtContainer block, ClassDecl enclosingClass) {
        // Same as the three-argument form with no capture manager.
        return newGenerationContext(block, enclosingClass, null);
    }

    public GenerationContext newGenerationContext(IStmtContainer block, ClassDecl enclosingClass, Expr captureManager) {
        // The returned context resolves module dynamic variables and constants, in that order.
        GenerationContext ret = new GenerationContext(null, block, null, enclosingClass, null, captureManager);
        defineModuleDynamicVariables(ret);
        defineConstants(ret);
        return ret;
    }

    public GenerationContext newGenerationContext(IStmtContainer block, Expr windowObj, ClassDecl enclosingClass) {
        // Same as above, but the context also has windowObj pushed as its window before the
        // definitions.
        GenerationContext ret = new GenerationContext(block, enclosingClass).pushWindow(windowObj);
        defineModuleDynamicVariables(ret);
        defineConstants(ret);
        return ret;
    }

    public GenerationContext newGenerationContext(IStmtContainer block) {
        // Uses the module class as the enclosing class and no capture manager.
        return newGenerationContext(block, getClassDecl());
    }

    void addForwardRunnable(Runnable newRunnable) {
        onCompletionForwards.add(newRunnable);
    }

    MethodDecl getInitMetaDataMethod() {
        return initMetaData;
    }

    Expr getInitMetaDataField() {
        return metaRef;
    }

    IStmtContainer getInitBlock(InitLevels.Blocks blockid) {
        // Valid for every Blocks value because the constructor added one method per value in
        // values() order.
        return initImpls.get(blockid.ordinal());
    }

    /**
     * Empty marker whose instance is stored under the app's GEN_KEY at the start of generate().
     */
    private class ModuleGen {
    }

    public AppGenerator getParentGenerator() {
        return parentGenerator;
    }

    @Override
    public String toString() {
        // parentGenerator is printed with its own toString, so the output nests every ancestor up
        // to the top-level generator.
        return "AppGenerator [app=" + app 
                + ", clazz=" + modClazz 
                + ", externalStateClazz=" + tMKlass 
                + ", externalStateField=" + tMField 
                + ", parentGenerator=" + parentGenerator 
                + ", ctxt=" + ctxt
                + ", flags=" + flags
                + ", moduleRefs=" + moduleRefs
                + ", startMethod=" + startMethod
                + ", initImpls=" + initImpls
                + ", shutdownImpl=" + shutdownImpl
                + ", resumeMethod=" + resumeMethod
                + ", suspendMethod=" + suspendMethod
                + ", metaRef=" + metaRef
                + ", snapshotMethod=" + snapshotMethod
                + ", registerOutputStreamProcessorDecl=" + registerOutputStreamProcessorDecl
                + ", registerTablesDecl=" + registerTablesDecl
                + ", onCompletionBackwards=" + onCompletionBackwards
                + ", onCompletionForwards=" + onCompletionForwards
                + ", itemGenCtxt=" + itemGenCtxt
                + ", typecheckEnv=" + typecheckEnv
                + ", initMetaData=" + initMetaData
                + ", constGen=" + constGen
                + ", constants=" + constants
                + ", constantsTuple=" + constantsTuple
                + ", allDynvarSchema=" + allDynvarSchema
                + "]->" + super.toString();
    }
}
