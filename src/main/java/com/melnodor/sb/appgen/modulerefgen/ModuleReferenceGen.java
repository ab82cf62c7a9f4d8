/*
 * Generates the code that links an enclosing application to a referenced module: tuples entering
 * the module are routed through dispatchers, and the module's outputs are wired back to streams of
 * the enclosing app. The constructor does all the work once, in a fixed order: it picks a module
 * declaration generator by multiplicity type, builds one dispatcher per stream dispatch
 * descriptor, then generates initial assignments and output wiring. Afterwards consumeStream is
 * called for each input port feeding the module; it wraps the send in a generated try, maps fields
 * when outer and inner schemas need it, and calls every dispatcher whose inner name matches the
 * port.
 */
package com.melnodor.sb.appgen.modulerefgen;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.AppGenerationException;
import com.melnodor.sb.appgen.IStreamConsumer;
import com.melnodor.sb.appgen.IStreamGen;
import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.appgen.StreamGen;
import com.melnodor.sb.appgen.modulerefgen.dispatchgen.BroadcastDispatcher;
import com.melnodor.sb.appgen.modulerefgen.dispatchgen.NameDispatcher;
import com.melnodor.sb.appgen.modulerefgen.dispatchgen.NumericalKeyDispatcher;
import com.melnodor.sb.appgen.modulerefgen.dispatchgen.RoundRobinDispatcher;
import com.melnodor.sb.appgen.modulerefgen.dispatchgen.SingletonDispatcher;
import com.melnodor.sb.appgen.modulerefgen.dispatchgen.StreamDispatchGen;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.cmethoddecl.CMethodCallSite;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.cmethoddecl.MethodFactory;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.FieldTransformerGen;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.mapper.FieldMapStrategy;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.ImportQueryTable;
import com.melnodor.sb.runtime.InitLevels;
import com.melnodor.sb.runtime.InputPort;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Pair;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The dispatchers list and moduleDeclGen are filled during construction and read by consumeStream
 * afterwards.
 */
public class ModuleReferenceGen implements IStreamConsumer {
    private final ModuleReference moduleReference;
    private final ItemGenerationContext itemGenCtxt;
    // The key in each pair is the outer name of the dispatch.
    private final List<Pair<LocatedString, StreamDispatchGen>> dispatchers 
    = new ArrayList<>();

    private final ClassDecl containingModuleClazz;
    /**
     * Set exactly once by the constructor's switch; the chosen subclass depends on the reference's
     * multiplicity type.
     */
    private ModuleDeclGen moduleDeclGen;

    public ModuleReferenceGen(ModuleReference moduleReference, ItemGenerationContext itemGenCtxt, TypecheckEnv typecheckEnv,
            AppGenResults genResults, int passThroughFlags) throws TypecheckException, AppGenerationException {
        this.moduleReference = moduleReference;
        containingModuleClazz = itemGenCtxt.getContainingModule();
        this.itemGenCtxt     = itemGenCtxt; 
        // Each of the three multiplicity types maps to its own declaration generator; any other
        // value aborts construction with a RuntimeException.
        switch (moduleReference.getMultiplicityType()) {
        case CONCRETE:
            moduleDeclGen = new ConcreteModuleDecl(this, typecheckEnv,
                    genResults, passThroughFlags);
            break;
        case SINGLE:
            moduleDeclGen = new SingleModuleDecl(this, typecheckEnv,
                    genResults, passThroughFlags);
            break;
        case INTERFACE:
            moduleDeclGen = new InterfaceModuleDecl(this, typecheckEnv,
                    genResults, passThroughFlags);
            break;
        default:
            throw new RuntimeException("Unknown multiplicity type");
        }
        // Dispatchers must exist before generate(), which emits an initial assignment for each
        // entry in the list.
        setupDispatchers();
        generate(); 
    }

    public ModuleReference getModuleReference() {
        return moduleReference;
    }

    public ItemGenerationContext getItemGenCtxt() {
        return itemGenCtxt;
    }

    public ClassDecl getContainingModuleClazz() {
        return containingModuleClazz;
    }

    public ModuleDeclGen getModuleDeclGen() {
        return moduleDeclGen;
    }

    /**
     * Create the stream dispatcher objects for each stream dispatch descriptor
     * in this module reference.
     */
    private void setupDispatchers() throws TypecheckException {
        // Only the stream dispatch kinds add a dispatcher; basic input tables, basic outputs and
        // basic output tables leave the list unchanged.
        for (com.melnodor.sb.runtime.ModuleDispatchDescriptor.PortDispatchDescriptor port : moduleReference
                .getPortDescriptorMap().values()) {
            // The visitor is parameterized with TypecheckException because visitNumerical declares
            // it; no other method here throws a checked exception.
            port.visit(new ModuleDispatchDescriptor.PortDispatchVisitor<TypecheckException>() {
                @Override
                public void visitBasicInputTable(ModuleDispatchDescriptor.BasicInputTableDispatch disp) {
                }

                @Override
                public void visitBasicOutput(ModuleDispatchDescriptor.BasicOutputStreamDispatch disp) {
                }
                
                @Override
                public void visitBasicOutputTable(ModuleDispatchDescriptor.BasicOutputTableDispatch disp) {
                }

                @Override
                public void visitBroadcast(ModuleDispatchDescriptor.BroadcastStreamDispatch disp) {
                    // A broadcast into a SINGLE reference is generated with the same
                    // SingletonDispatcher used for singleton dispatch, while CONCRETE and
                    // INTERFACE references get a BroadcastDispatcher.
                    switch (moduleReference.getMultiplicityType()) {
                    case CONCRETE:
                        // fall through
                    case INTERFACE:
                        dispatchers.add(new Pair<>(disp.getOuterName(),
                                new BroadcastDispatcher(ModuleReferenceGen.this, disp)));
                        break;
                    case SINGLE:
                        dispatchers.add(new Pair<>(disp.getOuterName(),
                                new SingletonDispatcher(ModuleReferenceGen.this, disp)));
                        break;
                    default:
                        throw new RuntimeException("Unknown multiplicity type");
                    }
                }

                @Override
                public void visitNumerical(ModuleDispatchDescriptor.NumericalStreamDispatch disp) throws TypecheckException {
                    // Numerical dispatch routes by the descriptor's key, which is passed to the
                    // dispatcher alongside the descriptor.
                    dispatchers.add(new Pair<>(disp.getOuterName(),
                            new NumericalKeyDispatcher(ModuleReferenceGen.this, disp, disp.getKey())));
                }

                @Override
                public void visitRoundRobin(ModuleDispatchDescriptor.RoundRobinStreamDispatch disp) {
                    dispatchers.add(new Pair<>(disp.getOuterName(),
                            new RoundRobinDispatcher(ModuleReferenceGen.this, disp)));
                }

                @Override
                public void visitSingleton(ModuleDispatchDescriptor.SingletonStreamDispatch disp) {
                    dispatchers.add(new Pair<>(disp.getOuterName(),
                            new SingletonDispatcher(ModuleReferenceGen.this, disp)));
                }

                @Override
                public void visitName(ModuleDispatchDescriptor.NameStreamDispatch disp) {
                    // Like numerical dispatch, name dispatch takes the descriptor's key.
                    dispatchers.add(new Pair<>(disp.getOuterName(),
                            new NameDispatcher(ModuleReferenceGen.this, disp, disp.getKey())));
                }
            });
        }
    }

    /**
     * The operators must send into a stream dispatcher. This will perform the
     * dispatch.
     */
    @Override 
    public void consumeStream(InputPort port, GenerationContext genCtxt,
            Expr module, CMethodArguments inputArgs) {

        // An input port with no matching stream generator inside the module produces no code at
        // all, not even the try block.
        IStreamGen genInModule = moduleDeclGen.getStreamGen(port.getName());
        if (genInModule == null) {
            return;
        }

        // The enqueue call site is typed by the inner stream's schema, so its arguments are either
        // the mapped values or, when no mapping is needed, the original inputs.
        CMethodDecl method = MethodFactory.newDecl("enqueue", 1,
                genInModule.getSchema(), containingModuleClazz);

        // Generate the throw to catch. This is the module boundary after
        // all!
        // Scoped the try block
        genCtxt = genCtxt.push(genCtxt);
        // and we need the try around the submission
        Try tryBlock = new Try();
        // The catch variable is passed to prepareAndSendError below so the generated handler can
        // report the caught error.
        VarDecl err = new VarDecl(EvalException.class);
        // The catch clause gets its own context with the module set, and the error-handling code
        // at the end of this method is generated into it.
        GenerationContext catchContext = genCtxt.push(tryBlock.addCatch(err));
        catchContext.setModule(module);
        CGUtil.pretendToThrow(EvalException.class, tryBlock.getBlock());
        // The try is added to the outer context first; genCtxt is then moved into the try body, so
        // every statement generated after this point lands inside the try.
        genCtxt.add(tryBlock);
        genCtxt = genCtxt.push(tryBlock.getBlock());

        // generate a variable that has all the field data
        TupleHandle th = port.getStream().getTupleHandle();
        // Each outer field is defined on the stream's tuple handle from the argument at the same
        // position, so the mapper below can read the values by field name; the assert requires one
        // value per schema field.
        Schema s = port.getStream().getSchema();
        CValue[] values = inputArgs.getCValues();
        assert values.length == s.getFieldCount(); // developer screwed up if they
        // have different lengths
        for (int i = 0; i < values.length; i++) {
            genCtxt.defineField(th, s.getField(i).getName(), values[i]);
        }

        CMethodCallSite outargs;

        // generate a fieldmapper based on the schema of the inner stream and
        // that of the map list
        // of the input BaseTuple
        boolean swizzle = needsFieldMapper(port.getSchema(), genInModule.getSchema());
        // Example: in a hygienic reference, if the inner schema contains a capture, the mapper is
        // used even when the fields match; in a non-hygienic reference with matching fields, the
        // original arguments are passed as they are.
        if (swizzle) {
            try {
                // A hygienic module reference maps captured fields from flat to raw
                Set<SchemaUtil.CoercionOptions> mapperOptions = EnumSet.noneOf(SchemaUtil.CoercionOptions.class);
                // Only hygienic references add CAPTURE_FLAT_TO_RAW; otherwise the option set stays
                // empty.
                if (moduleReference.isHygienic())
                {
                    mapperOptions.add(SchemaUtil.CoercionOptions.CAPTURE_FLAT_TO_RAW);
                }
                
                FieldMapStrategy mapper = FieldMapUtil.map(Location.NOWHERE,
                        port.getSchema(), "outer schema",
                        genInModule.getSchema(), "inner schema",
                        mapperOptions,
                        moduleReference.getSchemaBindings());
                // Builds the inner-schema argument values from the outer values, using the
                // reference's schema bindings given to the mapper.
                CValue[] newVals = mapper.generateCValuesFromInput(values, genCtxt);
                outargs = method.createCallSite(genCtxt, newVals);
            } catch (TypecheckException e) {
                // consumeStream declares no checked exceptions, so a mapping failure is rethrown
                // unchecked.
                throw new RuntimeException("Fatal generation error", e);
            }
        } else {
            outargs = method.createCallSite(genCtxt, inputArgs);
        }

        // Dispatch this stream to all of its consumers
        for (Pair<LocatedString, StreamDispatchGen> entry : dispatchers) {
            // Every dispatcher whose inner name equals the port name gets its own call, so one
            // port can fan out to several dispatchers.
            if (entry.getValue().getDispatchDescriptor().getInnerName()
                    .toString().equals(port.getName())) {
                ModuleDispatchBlock dispatchBlock = entry
                        .getValue()
                        .generateStreamDispatch(genCtxt, module);
                // The dispatch block decides whether a call is emitted; when it says no, that
                // dispatcher receives nothing for this port.
                if (dispatchBlock.shouldDispatch()) {
                    dispatchBlock.add(outargs.call(
                            dispatchBlock.getGenerationContext(),
                            dispatchBlock.getDispatchInstance()));
                }
            }
        }

        // Error handling is generated into the catch context, using the outer port's schema and
        // the original, unmapped arguments.
        OpGenerator.prepareAndSendError(itemGenCtxt, moduleReference,
                port.getIndex(), catchContext, err, port.getSchema(), inputArgs);
    }

    /**
     * Generate the connection for a given output stream to the proper receiving
     * stream in the sub app
     * 
     * @param moduleDispatchBlock
     *            Block that holds dispatch instance
     * @param streamDispatchBlock
     *            Block cooresponding to stream which this output should be
     *            sent to
     * @param streamInThisApp
     *            Stream in this app
     * @param streamInSubApp
     *            Stream which receives the dispatched tuples.
     */
    void generateModuleReferenceOutputStream(ModuleDispatchBlock moduleDispatchBlock,
            ModuleDispatchBlock streamDispatchBlock, Stream streamInThisApp,
            Stream streamInSubApp) {
        // A missing outer stream generates no target or wiring and returns quietly.
        if (streamInThisApp == null) {
            // Stream does not exist in context in which it is used.
            // Error handling encountered earlier. Avoid exception
            return;
        }

        StreamGen streamGenInSubApp = (StreamGen)AppGenUtil.getGen(streamInSubApp);
        assert streamGenInSubApp != null;
        Schema subAppSchema = streamInSubApp.getSchema();
        // The data class for the outer stream's schema is the source side when a field transformer
        // is needed.
        DataClassGen thisAppDataClassGen = DataClassCache.createSharedDataClass(streamInThisApp.getSchema());

        IStmtContainer moduleInitBlock = moduleDeclGen.getModuleInitBlock();
        IStmtContainer streamInitBlock = moduleDeclGen.getStreamInitBlock();

        // Construct (and add to the proper block) the stream target that will
        // send the tuple to the destination stream.

        boolean swizzleFields = needsFieldMapper(streamInThisApp.getSchema(), streamInSubApp.getSchema());

        Expr fieldMapperDecl;
        // Output mapping uses CAPTURE_RAW_TO_FLAT, the reverse of the CAPTURE_FLAT_TO_RAW option
        // added to hygienic references on the input path.
        if (swizzleFields) {
            DataClassGen subAppDataClassGen = DataClassCache.createSharedDataClass(subAppSchema);
            FieldTransformerGen fieldMapperGen = thisAppDataClassGen.createFieldTransformer(subAppDataClassGen, 
                    EnumSet.of(com.melnodor.sb.SchemaUtil.CoercionOptions.CAPTURE_RAW_TO_FLAT),
                    moduleReference.getSchemaBindings());
            fieldMapperDecl = fieldMapperGen.New();
        } else {
            // A null mapper expression is passed when the schemas need no mapping.
            fieldMapperDecl = CG.Null;
        }
        StreamTargetGen targetGen;
        // The target is built with the outer stream name, the mapper expression, a literal true,
        // the module's dispatch instance and the sub-app stream name.
        targetGen = new StreamTargetGen(this,
                streamInThisApp.getName(),
                fieldMapperDecl,
                CG.BOOL_TRUE,
                moduleDispatchBlock.getDispatchInstance(),
                streamInSubApp.getName());
        // Registration goes into the module init block; the wiring below goes into the stream init
        // block.
        targetGen.register(new This(), moduleInitBlock);

        // Now that we have the call back in the moduleInitBlock, construct the
        // call to wire it to the stream.
        VarDecl targetDecl = new VarDecl(StreamTarget.class, null, CG.Null);
        // The target variable starts as null in the stream init block and is handed to create,
        // which generates its value there.
        streamInitBlock.add(targetDecl);
        Expr handlerInstance = targetGen.create(new This(),
                streamDispatchBlock.getDispatchInstance(), targetDecl, streamInitBlock);
        // Attaches the handler to the connections of the sub-app stream on the stream dispatch
        // instance, requested with the RAW capture strategy.
        streamInitBlock
                .add(streamDispatchBlock
                        .getDispatchInstance()
                        .call("getStreamConnections", CG.literal(streamInSubApp.getName()),
                              CG.literal(CaptureTransformStrategy.RAW))
                        .call("addStreamTarget", handlerInstance));
    }
    
    /**
     * Returns true when the two schemas do not have the same fields, and also, for hygienic
     * references, when the sub-app schema contains a capture. Example: matching fields, a hygienic
     * reference and a capture in the sub-app schema give true; the same case without hygiene gives
     * false.
     */
    private boolean needsFieldMapper(Schema streamInThisApp, Schema streamInSubApp) {
        boolean swizzleFields = !streamInThisApp
                .sameFieldsAs(streamInSubApp);
        // We also have to account for hygiene when deciding to use this guy
        
        if (moduleReference.isHygienic())
        {
            //If we have capture in our subapp stream, then we have to be sure to do our mapping 
            //so that we can construct the capture
            if (SchemaUtil.hasCapture(streamInSubApp))
            {
                swizzleFields = true;
            }
        }
        return swizzleFields;
    }

    /**
     * Only basic outputs and the optional error stream produce wiring here; the stream dispatch
     * kinds do nothing because their dispatchers were built in setupDispatchers and are used by
     * consumeStream.
     */
    private void generateModuleReferenceOutputs(App subApp) throws TypecheckException, AppGenerationException {

        App outerApp = itemGenCtxt.getAppgen().getApp();
        for(ModuleDispatchDescriptor.PortDispatchDescriptor portDescriptor : moduleReference.getPortDescriptorMap().values()) {
            
            // The inner name is looked up in the module and the outer name in this app, and both
            // are captured for use in the visitor.
            final LocatedString nameInModule = portDescriptor.getInnerName();
            final LocatedString nameInThisApp = portDescriptor.getOuterName();
            try {
                portDescriptor.visit(new ModuleDispatchDescriptor.PortDispatchVisitor<StreamBaseException>()
                {
                    @Override
                    public void visitBasicInputTable(ModuleDispatchDescriptor.BasicInputTableDispatch disp)
                    {
                        // Nothing in module gen corresponds to this.
                    }
                    
                    @Override
                    public void visitBasicOutput(ModuleDispatchDescriptor.BasicOutputStreamDispatch disp)
                    {
                        Stream streamInThisApp;
                        streamInThisApp = outerApp.getStream(nameInThisApp);
                        // Wiring is delegated to the declaration generator chosen for this
                        // reference's multiplicity.
                        moduleDeclGen.generateModuleReferenceOutputStream(streamInThisApp,
                                                                          nameInModule);
                    }
                    
                    @Override
                    public void visitBasicOutputTable(ModuleDispatchDescriptor.BasicOutputTableDispatch disp)
                    {
                      //just an import table.  No real work to be done here
                      try
                      {
                          // A basic output table only needs the outer table to exist; the assert
                          // checks that it is an import table, and a lookup failure is rethrown
                          // unchecked.
                          AppQueryTable tableInThisApp = outerApp.getTable(nameInThisApp);
                          assert(tableInThisApp instanceof ImportQueryTable);
                      }
                      catch (StreamBaseException e)
                      {
                          throw new RuntimeException(e);
                      }
                    }
                    
                    @Override
                    public void visitBroadcast(ModuleDispatchDescriptor.BroadcastStreamDispatch disp) { // no-op
                    }
                    
                    @Override
                    public void visitNumerical(ModuleDispatchDescriptor.NumericalStreamDispatch disp) { // no-op
                    }
                    
                    @Override
                    public void visitRoundRobin(ModuleDispatchDescriptor.RoundRobinStreamDispatch disp) { // no-op
                    }
                    
                    @Override
                    public void visitSingleton(ModuleDispatchDescriptor.SingletonStreamDispatch disp) { // no-op
                    }
                    
                    @Override
                    public void visitName(ModuleDispatchDescriptor.NameStreamDispatch disp) { // no-op
                    }
                });
            } catch (TypecheckException| AppGenerationException e)
            {
                // Exception thrown up to our generate method
                throw e;
            } catch (StreamBaseException e)
            {
                // Should never happen, no exceptions thrown by the visit methods
                throw new RuntimeException(e);
            }
        }
        
        // Handle Error Streams. 
        if(moduleReference.getErrorStream() != null) {
            // Stream in module used to send tuples to ModuleReference error stream.
            Stream itemInModule = subApp.getErrorOutputStream();

            // The module's error output stream is wired to the reference's error stream in the
            // same way as a basic output.
            LocatedString nameInModule = itemInModule.getLocatedName();
            Stream streamInThisApp = moduleReference.getErrorStream();
            moduleDeclGen.generateModuleReferenceOutputStream(streamInThisApp,
                    nameInModule);
        }
    }

    /**
     * Method which generates code to handle dispatching called from within
     * operators
     * 
     * @throws TypecheckException
     * @throws AppGenerationException
     */
    private void generate() throws TypecheckException, AppGenerationException {
        // Both contexts target the containing module, one on the MODULES init block and one on the
        // STREAMS init block.
        GenerationContext moduleInitBlock = new GenerationContext(itemGenCtxt.getInitBlock(InitLevels.Blocks.MODULES), itemGenCtxt.getContainingModule());
        GenerationContext streamInitBlock = new GenerationContext(itemGenCtxt.getInitBlock(InitLevels.Blocks.STREAMS), itemGenCtxt.getContainingModule());
        App subApp = moduleReference.getSubApp();
        // Initial assignments run in a fixed order: first the module declaration, then each
        // dispatcher in the order setupDispatchers added it, and finally the output wiring.
        moduleDeclGen.generateInitialAssignment(moduleInitBlock, streamInitBlock);
        for (Pair<LocatedString, StreamDispatchGen> entry : dispatchers) {
            entry.getValue().generateInitialAssignment(moduleInitBlock, streamInitBlock);
        }

        // Find out how to get the output to the receiving streams.
        generateModuleReferenceOutputs(subApp);
    }
}
