/*
 * Builds a runtime application model from an application IR tree, which is either read from an XML
 * DOM element or passed in directly, and typechecks it while populating it. Both constructors hand
 * off to readApp. readApp seeds the suppression sets, builds name maps, validates required fields,
 * and then walks the IR with BuildAndTypecheckVisitorIr, whose accept methods add schemas,
 * streams, tables, operators, module references, constants and imports to the inherited App state.
 * Most problems are recorded in the app's TypecheckErrors instead of being thrown, and audit
 * messages are filtered by the suppressed kinds. Setters of module dynamic variables are bound in
 * a deferred pass after the visit, once every stream exists.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.ir.AnnotationIr;
import com.melnodor.sb.ir.AppIr;
import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.BaseReferenceIr;
import com.melnodor.sb.ir.ConstantIr;
import com.melnodor.sb.ir.ConstantsIr;
import com.melnodor.sb.ir.DataConstructIr;
import com.melnodor.sb.ir.DataRefIr;
import com.melnodor.sb.ir.DeltaStreamPortIr;
import com.melnodor.sb.ir.ErrorInputStreamIr;
import com.melnodor.sb.ir.ErrorOutputStreamIr;
import com.melnodor.sb.ir.ErrorPortIr;
import com.melnodor.sb.ir.ExtensionPointIr;
import com.melnodor.sb.ir.ImplementsInterfaceIr;
import com.melnodor.sb.ir.ImportIr;
import com.melnodor.sb.ir.InputDataRefIr;
import com.melnodor.sb.ir.InputPortIr;
import com.melnodor.sb.ir.InputStreamIr;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.MemoryModelSettingsIr;
import com.melnodor.sb.ir.ModuleDynamicVariableIr;
import com.melnodor.sb.ir.ModuleDynamicVariablesIr;
import com.melnodor.sb.ir.ModuleIr;
import com.melnodor.sb.ir.ModuleParameterDefsIr;
import com.melnodor.sb.ir.ModuleRefIr;
import com.melnodor.sb.ir.NamedIrObj;
import com.melnodor.sb.ir.NamedListIr;
import com.melnodor.sb.ir.NamedSchemasIr;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.OutputPortIr;
import com.melnodor.sb.ir.OutputStreamIr;
import com.melnodor.sb.ir.ParameterBindingsIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.SchemaReferenceIr;
import com.melnodor.sb.ir.SuppressErrorIr;
import com.melnodor.sb.ir.SuppressWarningIr;
import com.melnodor.sb.ir.TableSchemaIr;
import com.melnodor.sb.ir.TableSchemaReferenceIr;
import com.melnodor.sb.ir.TypeMetaDataIr;
import com.melnodor.sb.ir.WindowIr;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.parameters.IStorageMethodParamOwner;
import com.melnodor.sb.ir.parameters.JdbcDataParamsIr;
import com.melnodor.sb.ir.parameters.LockSetDataParamsIr;
import com.melnodor.sb.ir.parameters.OpParamsIr;
import com.melnodor.sb.ir.parameters.ParamsFactoryIr;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.ir.util.EventFlowXmlConstants;
import com.melnodor.sb.ir.visitor.BaseVisitorIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.dtm.runtime.DTMTablePartitioning;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppJDBCTable;
import com.melnodor.sb.runtime.AppMaterializedWindow;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.ConcreteQueryTable;
import com.melnodor.sb.runtime.Data;
import com.melnodor.sb.runtime.Import;
import com.melnodor.sb.runtime.ImportQueryTable;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.LockSet;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.ModuleDynamicVariable;
import com.melnodor.sb.runtime.ModuleParameters;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.runtime.NamedSchemaItem;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.OperatorDynamicVariable;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.StreamPredicate;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.runtime.TableSchemaItem;
import com.melnodor.sb.runtime.TableSourceDefinition;
import com.melnodor.sb.runtime.TableSourceType;
import com.melnodor.sb.runtime.TableVisibility;
import com.melnodor.sb.sbd.ConfFile;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.ErrorKind;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Warning;
import com.melnodor.sb.util.Xml;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SuppressWarnings("deprecation")
public class EventFlowApplication extends App implements EventFlowXmlConstants {
    /**
     * MessageFormat pattern whose single argument is the table name; populateTableDescriptor uses
     * it when a query table's schema reference is empty.
     */
    static final String NO_SCHEMA_TYPECHECK_MESSAGE = "No table schema defined for {0}";
    private static final Logger _LOGGER = LoggerFactory.getLogger(EventFlowApplication.class);
    /**
     * Filled by addModuleDynamicVariable during the visitor pass and drained by readApp after the
     * visit. It holds setter bindings whose stream may be declared later in the IR than the
     * variable.
     */
    private final List<DeferredDynVar> deferredDynVars = new ArrayList<>();
    /**
     * IR root of this application. It is read for operator types, table-schema and schema IR
     * lookups, and XML serialization. populateFromNamedTableSchema and populateFromNamedSchema
     * also read this field on other EventFlowApplication instances that were resolved through
     * imports.
     */
    private final AppIr appIr;

    /**
     * Both sets start from the parse context in readApp and grow as SuppressWarningIr and
     * SuppressErrorIr nodes are visited. Only addAuditWarning and addAuditError consult them, and
     * they do so at call time, so a suppression visited after an audit check does not affect the
     * message already issued.
     */
    private final Set<Warning.WarningKind> suppressedWarnings = new HashSet<>();
    private final Set<ErrorKind> suppressedErrors = new HashSet<>();

    /**
     * Constructor to create an application from a files source.
     *
     * @param doc an xml file to parse
     * @param filename the filename (or undefined)
     * @param ctxt the parse context, see {@link AppParseContext}
     * @param moduleCtxt if this is module being typechecked, see {@link ModuleParseContext}, else null
     * @param justExtractParameterDefinitions If this app is being parsed to determine its parameter settings only
     * @param monitor For progress updates
     * 
     * @throws StreamBaseException if the app can't be read for some reason
     */
    public EventFlowApplication(Document doc, String filename,
                                AppParseContext ctxt, ModuleParseContext moduleCtxt,
                                boolean justExtractParameterDefinitions,
                                IProgressMonitor monitor)
        throws StreamBaseException
    {
        // The App base receives the parse context, file name and module context before any IR is
        // read.
        super(ctxt, filename, moduleCtxt);
        
        Element docEl = doc.getDocumentElement();
        // Converts the DOM root into the IR tree; the final appIr field must be assigned before
        // readApp, which reads it throughout.
        appIr = XmlVisitorIr.In.readFromElement(docEl, AppIr.class);

        // Everything else is built here, so the constructor throws whatever readApp lets escape;
        // most typecheck problems are collected instead.
        readApp(ctxt, moduleCtxt, justExtractParameterDefinitions, monitor);
    }

    /**
     * Constructor to create an application from an AppIr.
     *
     * @param appIr The application IR.
     * @param filename the filename (or undefined)
     * @param ctxt the parse context, see {@link AppParseContext}
     * @param moduleCtxt if this is module being typechecked, see {@link ModuleParseContext}, else null
     * @param justExtractParameterDefinitions If this app is being parsed to determine its parameter settings only
     * @param monitor For progress updates
     * 
     * @throws StreamBaseException if the app can't be read for some reason
     */
    public EventFlowApplication(AppIr appIr, String filename,
                                AppParseContext ctxt, ModuleParseContext moduleCtxt,
                                boolean justExtractParameterDefinitions,
                                IProgressMonitor monitor)
        throws StreamBaseException
    {
        super(ctxt, filename, moduleCtxt);
        // The caller's IR object is stored as given and is walked and annotated (name maps) by
        // readApp.
        this.appIr = appIr;

        readApp(ctxt, moduleCtxt, justExtractParameterDefinitions, monitor);
    }
    
    /**
     * Passing a null module context skips the capture-field conflict check on the operator's
     * output schemas.
     */
    public static Operator createAndTypecheckOperator(EventFlowApplication app, OperatorIr opIr, IProgressMonitor monitor) {
        return createAndTypecheckOperator(app, opIr, monitor, null);
    }
    /**
     * Builds an operator from its IR and typechecks it. Problems go to the app's error list
     * instead of being thrown, so an operator is returned even when parts of it failed (null only
     * for an unrecognized operator type). A non-null
     * moduleCtxt turns on the capture-field conflict check of the output schemas.
     */
    public static Operator createAndTypecheckOperator(EventFlowApplication app, OperatorIr opIr, IProgressMonitor monitor, ModuleParseContext moduleCtxt) {
        LocatedString opName = opIr.name().getLocated();
        String description = opIr.description().get();
        HashMap<String, Data> dataRefsMap = new HashMap<>();
        TypecheckErrors errors = app.getErrors();
        // Each data reference is resolved first against this app's own data and then through
        // maybeImportTable, which can build an import table for a submodule name such as
        // "sub.orders". Resolved data is keyed by the reference's id; if put returns a previous
        // entry, the id is reported as a duplicate, and the later data stays in the map.
        for (DataRefIr dataref : opIr.dataRefs()){
            Data data = (dataref.name().isEmpty() ? null : app.getData(dataref.name().get()));
            try {
                if (data == null) {
                    data = app.maybeImportTable(dataref.name().getLocated());
                }
                if( errors.errorIfTrue(data == null, dataref,
                                       com.melnodor.sb.runtime.Messages.getString("App.Operator.UndefinedDataConstructException",
                                                                                    dataref.name().get())) )
                {
                    errors.errorIfTrue(dataRefsMap.put(dataref.id().get(), data) != null,
                                       dataref,
                                       com.melnodor.sb.runtime.Messages.getString("App.Operator.DuplicateDataConstructException"),
                                       dataref.id().get());
                }
            } catch (StreamBaseException e) {
                errors.error(e);
            }
        }
       
        final OpParamsIr opParams = opIr.getOpParams();
        // The dispatch descriptor starts from the operator's multiplicity parameter and collects
        // one dispatch entry per connected input and output port. It is then used for the
        // concurrency warnings and handed to the Operator.
        ModuleDispatchDescriptor ppd = new ModuleDispatchDescriptor(app, opParams.multiplicity(), errors);
        // Progress is split into 5 units for input ports, 5 for output ports and 90 for the
        // typechecker, out of 100.
        final SubMonitor progress = SubMonitor.convert(monitor, 100);
        
        
        // Both arrays have one slot per port, disabled or not. The counter i advances for every
        // port, so slot i always belongs to the i-th port and messages show i+1 as a 1-based port
        // number; disabled or unresolved ports leave a null slot.
        Stream[] inStreams = new Stream[opIr.inputPorts().size()];  // Pre-allocate right size, fill below
        Stream[] outStreams = new Stream[opIr.outputPorts().size()];
        
        SubMonitor inputProgress =  progress.newChild(5).setWorkRemaining(inStreams.length);
        int i = 0;
        for (InputPortIr inputPort : opIr.inputPorts()) {
        	if( !inputPort.disabled().get() ) {
	            LocatedString streamName = inputPort.stream().getLocated();
	            // A null stream name leaves the stream null, which the next check reports as an
	            // undefined input.
	            Stream stream = (streamName == null) ? null : app.getStream(streamName);
	            inStreams[i] = stream;
	            
	            if (app.getErrors().errorIfTrue(stream == null, inputPort,
	                                            com.melnodor.sb.runtime.Messages.getString("App.Operator.UndefinedInputException"),
	                                            streamName))
	            {
	                if(app.getErrors().errorIfTrue(stream == null || stream.getSchema() == null,
	                        inputPort,
	                        "Operator {0}, input stream {1} is not defined",
	                        opName, i + 1))
	            	{
	                    // A fresh expression context that holds the input stream's fields lets the
	                    // dispatch descriptor typecheck this port's dispatch settings against that
	                    // stream's schema. The label "input N" identifies the port in messages.
	                    ExprContext exprCtxt = app.newExprContext();
	                    exprCtxt.addFieldReferences(stream);
	
	                    try {
	                        ppd.addInputStreamDispatch(inputPort, exprCtxt,"input " + (i + 1));
	                    } catch (TypecheckException e) {
	                        errors.error(e);
	                    }
	                }
	            }
        	}
        	else {
                // A disabled input port is reported as a missing input with the operator name and
                // 1-based port number, and its slot stays null.
                app.getErrors().error(opParams, MessageFormat.format(com.melnodor.sb.runtime.Messages.getString("App.Operator.MissingInputException"), opName, (i+1)));
        	}
            i++;
            inputProgress.worked(1);
        }

        SubMonitor outputProgress =  progress.newChild(5).setWorkRemaining(outStreams.length);
        i = 0;
        for (OutputPortIr outputPort : opIr.outputPorts()) {
        	if(!outputPort.disabled().get()) {
	            LocatedString streamName = (outputPort).stream().getLocated();
	            Stream stream = null;
	            // An output port with no stream name adds no dispatch entry and leaves its slot
	            // null.
	            if(streamName != null) {
	                stream = app.getStream(streamName);
	                if (stream == null) {
	                    // An output stream that nothing has declared yet is created here with a
	                    // null description, so an operator output can define its stream
	                    // implicitly.
	                    stream = app.addStream(streamName, (String)null);
	                }
	                try {
	                    // Output dispatch maps the stream to the same name on both sides.
	                    ppd.addPort(new ModuleDispatchDescriptor.BasicOutputStreamDispatch(stream.getLocatedName(),
	                    		stream.getLocatedName()));
	                } catch (TypecheckException e) {
	                    errors.error(e);	
	                }
	            }
	            outStreams[i] = stream;
        	}
        	else {
                // A disabled output port is reported as a missing output, using the same 1-based
                // numbering as inputs.
                app.getErrors().error(outputPort, MessageFormat.format(com.melnodor.sb.runtime.Messages.getString("App.Operator.MissingOutputException"), opName, (i+1)));
        	}
        	i++;
            outputProgress.worked(1);
        }
        
        // The error stream is created or looked up before typechecking and is attached to the
        // operator only at the end; it is null when the operator has no error port.
        Stream errorStream = makeErrorStream(app, opName, opIr.getErrorPort());
        
        List<OperatorDynamicVariable> dynvars =  new ArrayList<>();
        // Each operator dynamic variable is built on its own. A failure is recorded, that variable
        // is left out, and the rest are still built.
        for(ModuleDynamicVariableIr dynamicVariable : opIr.opDynamicVariables()) {
        	try {
                dynvars.add(new OperatorDynamicVariable(app, dynamicVariable));
			} catch (StreamBaseException e) {
               errors.error(e);
			}
        }
        
        OpTypecheckContext ctxt = new OpTypecheckContext(app, opName, inStreams, outStreams, opIr, dataRefsMap, dynvars);
        // The operator type comes from the application IR and is normalized before choosing a
        // typechecker. A null typechecker ends the method with a null operator, which
        // acceptOperator skips.
        LocatedString type = ParamsFactoryIr.getNormalizedType(app.appIr.getOperatorType(opIr));
        final OpTypechecker typeChecker = OpTypechecker.createTypechecker(type, ctxt, app.getErrors());
        if (typeChecker == null) {
            return null;
        }
        assert progress != null : "progress was null";
        // The typechecker gets the remaining 90 progress units and the context built from the port
        // arrays, data map and dynamic variables above.
        TypecheckInfo info = typeChecker.typecheck(app, progress.newChild(90));
        assert info != null : "Got a null TypecheckInfo for operator " + opName;
        
        // The concurrency warnings read the dispatch descriptor filled in by the port loops.
        info.checkForWarningsFromConcurrencySettings(ppd, app);
        
        Operator operator = new Operator(app, opName,
                ppd, type,
                info, inStreams, ctxt.getInputHandles(), outStreams, dynvars, description);

        // Reports when the typechecker produced fewer output schemas than the operator has
        // outputs; for example, 3 outputs with 2 schemas gives "Missing output schema". The
        // operator is still returned.
        if (operator.getOutputCount() > operator.getTypecheckInfo().getOutputSchemaCount()) {
            app.getErrors().error(opIr, MessageFormat.format("Missing output schema for {0}", operator.getName()));
            
        }

        // The conflict check runs only with a module context and only when the typecheck info asks
        // for it. The first output schema that fails expansion ends the loop, and the error names
        // the operator and its owning app's file.
        if (moduleCtxt != null && info.checkForCaptureFieldConflict()) {
            try {
                for (Schema outputSchema : operator.getTypecheckInfo().getOutputSchemas()) {
                    checkConflict(outputSchema, moduleCtxt);
                }
            } catch (StreamBaseException e) {
                app.getErrors().error(operator.getLocation(), MessageFormat.format("In outputstream of operator \"{0}\" in {1}, {2}", operator.getName(), operator.getOwnerApp().getFilename(), e.getMessage()));
            }
        }
       
        operator.setErrorStream(errorStream);
        return operator;
    }



    /**
     * Only schemas with at least one capture field are expanded, meaning the non-capture field
     * count differs from the total field count. For example, 5 fields with 4 non-capture fields
     * are expanded. The expansion result is not kept, so the call matters only for the
     * StreamBaseException it throws when the module's captured schema bindings cannot satisfy the
     * capture fields. A null schema is ignored.
     */
    static void checkConflict(Schema currentSchema, ModuleParseContext ctxt) throws StreamBaseException {
        if (currentSchema != null && SchemaUtil.getNonCaptureFieldCount(currentSchema) != currentSchema.getFieldCount())
            SchemaUtil.expandCaptureFields(Location.NOWHERE, currentSchema,
                                           EnumSet.of(SchemaUtil.CoercionOptions.CAPTURE_RAW_TO_FLAT),
                                           ctxt.getCapturedSchemaBindings());
    }

    /**
     * Returns null when there is no error port. An unconnected port gets an
     * UNCONNECTED_ERROR_PORT_OR_STREAM warning through addWarning, which the audit suppression
     * sets do not filter, and a located name wrapped from the port's stream attribute. The stream
     * is looked up or created with the port's description and then marked as an error stream.
     */
    private static Stream makeErrorStream(EventFlowApplication app, LocatedString name, ErrorPortIr errorPort) {
        
        Stream errorStream = null;
        if(errorPort != null) {
            LocatedString streamName = errorPort.stream().getLocated();
            if(Util.isEmpty(streamName)) {
                app.addWarning(Warning.WarningKind.UNCONNECTED_ERROR_PORT_OR_STREAM,
                               errorPort.getLocation(),
                               MessageFormat.format("The error port on {0} is not connected to any stream", name));
                streamName = LocatedString.wrap("", errorPort.stream());
            }
            errorStream = app.getStream(streamName);
            if(errorStream == null) {
                errorStream = app.addStream(streamName, errorPort.description().get());
            }
            try {
                errorStream.setErrorStream(true);
            } catch (TypecheckException e) {
                app.getErrors().error(e);
               
            }
        }
        return errorStream;
    }
    
    /**
     * The error stream is created and marked before the builder runs. The stream object returned
     * here is not used, because the builder derives the error stream name on its own in
     * buildErrorString.
     */
    public static ModuleReference createAndTypecheckModuleReference(EventFlowApplication app, BaseReferenceIr baseRef, IProgressMonitor monitor)
        throws StreamBaseException
    {        
        makeErrorStream(app, baseRef.name().getLocated(), baseRef.getErrorPort());
        
        // The builder does all its work in its constructor and throws on the first structural
        // problem; acceptBaseReference records that exception.
        return new ModuleReferenceBuilder(app, baseRef, monitor).getBuiltItem();
    }
    
    public String getAppIrXML() {
        // Serializes the current IR back to an XML document, passing the "modify" mode string to
        // the document writer.
        return Xml.serialize(XmlVisitorIr.Out.createApplicationDoc(appIr, "modify"));
    }
    
    /**
     * Order is significant. Suppressions are seeded first, then name maps are built for every
     * named list before any lookup. Next come required-field validation (errors there end the
     * read) and the build and typecheck pass. Dynamic-variable setters are bound only after every stream exists, and
     * unused imports are checked last.
     */
    private void readApp(AppParseContext ctxt, ModuleParseContext moduleCtxt, 
            boolean justExtractParameterDefinitions, IProgressMonitor monitor) throws StreamBaseException {
        // Suppressions from the parse context are added before any visiting, so audit checks
        // issued during the build already honour them.
        suppressedErrors.addAll(ctxt.getSuppressedErrors());
        suppressedWarnings.addAll(ctxt.getSuppressedWarnings());

        // Every named list gets its name map before recursing into its elements, so nested named
        // lists are mapped too. Later lookups by name depend on these maps.
        appIr.visit(new BaseVisitorIr<StreamBaseException>(){
            @Override
            public <ListElement extends NamedIrObj> void acceptNamedList(NamedListIr<ListElement> list) throws StreamBaseException {
                list.createNameMap();
                super.acceptNamedList(list);
            }
        });

        final SubMonitor progress = SubMonitor.convert(monitor);
        // The build visitor draws 1 unit, or a child of 1 unit, per visited item from this budget
        // of 10000.
        progress.setWorkRemaining(10000);
        BuildAndTypecheckVisitorIr buildAndTypecheckVisitor = new BuildAndTypecheckVisitorIr(progress, moduleCtxt, ctxt);
        // When only parameter definitions are wanted, just the moduleParams subtree is validated
        // and visited, so none of the other IR subtrees are visited.
        BaseIr visitMe = justExtractParameterDefinitions ? appIr.moduleParams() : appIr;
        // Only errors added by validation stop the read. For example, 2 errors before validation
        // and 3 after returns without building, while errors that existed before validation do not
        // block it.
        int errorCount = getErrors().size();
        ValidateRequiredVisitorIr.validate(getErrors(), visitMe);
        if (getErrors().size() > errorCount) {
            return;
        }
        visitMe.visit(buildAndTypecheckVisitor);

        // Setters are bound only after the visit, when every stream has been added. A failing
        // setter gets the dynamic-variable code and is recorded, and the remaining setters are
        // still bound.
        for (DeferredDynVar dv : deferredDynVars) {
            try {
                dv.bindSetter();
            } catch (StreamBaseException exp) {
                exp.setCode("SB-DYNVAR-0000");
                getErrors().error(exp);
            }
        }

        // Runs as the last step of the build.
        checkForUnusedImports();
    }
    
    private void addModuleDynamicVariable(ModuleDynamicVariableIr moduleDynVar) 
        throws StreamBaseException {
        try {
            // The initial expression is parsed in a fresh context. The description naming the
            // variable labels the parse in its messages.
            ExprContext initExprCtxt = newExprContext();
            CExpr initialExpr = initExprCtxt.parse(LocatedString.unwrap(moduleDynVar.initialExpr().getLocated()),
                                                   MessageFormat.format("initial value for dynamic variable {0}",
                                                                        moduleDynVar.name().get()));

            // The variable becomes a field in the module dynamic-variable tuple. The field's type
            // is the initial expression's type, and its name is the variable's located name.
            final TupleFieldRef tfr = new TupleFieldRef(getModuleDynamicVariableHandle(),
                                                        initialExpr.getType()
                                                        .toField(moduleDynVar.name().getLocated()));
            // The declared storage method is passed through unchanged;
            // dynamicVariablesUseTransactionalMemory reads the same attribute from the IR.
            ModuleDynamicVariable dv = addModuleDynamicVariable(tfr, initialExpr, moduleDynVar.storageMethod().get());

            // Module dynamic variables can have setters; non-module dynamic variables cannot.
            // The stream may not be in scope yet, so we need to defer this binding until after
            // all streams have been created.
            deferredDynVars.add(new DeferredDynVar(dv, moduleDynVar.setterStream().get(), moduleDynVar.setterExpr().getLocated()));

        } catch (StreamBaseException exp) {
            // Any StreamBaseException from parsing or registration gets the dynamic-variable code
            // and is rethrown to the visitor. Setter failures, by contrast, are collected in
            // readApp.
            exp.setCode("SB-DYNVAR-0000");
            throw exp;
        }
    }
    
    private void extractSchema(SchemaIr schemaIr, AppParseContext ctxt, boolean isNamed)
        throws StreamBaseException
    {
        // A null schema from createSchema adds nothing and raises nothing here.
        Schema schema = schemaIr.createSchema(this, getErrors());
        if (schema == null) {
            return;
        }
        // The default limit is 1<<20, or 1048576. When a configuration file is present, its
        // runtime schema-max-size parameter replaces the limit, with the default passed in as the
        // fallback.
        int maxSchemaSize = 1<<20;
        if (ctxt.getConfFile() != null) {
            ConfFile cf = ctxt.getConfFile(); 
            maxSchemaSize = cf.getIntParameter(maxSchemaSize, "runtime", "schema-max-size");
        }
        // Only a size strictly above the limit throws; a schema of exactly 1048576 approximate
        // units passes at the default.
        if (SchemaUtil.getApproximateSize(schema) > maxSchemaSize) {
            throw new StreamBaseException(MessageFormat.format(com.melnodor.sb.runtime.Messages.getString("App.SchemaTooLargeException"), schema.getName(),
                    SchemaUtil.getApproximateSize(schema), maxSchemaSize));
        }
        // Named schemas are registered under their name, while anonymous ones are only added with
        // their location.
        if (isNamed) {
            addNamedSchema(schema, schemaIr.getLocation());
        } else {
            addSchema(schema, schemaIr.getLocation());
        }
    }

    private void calculateStorageSettings(MemoryModelSettingsIr ir) {
        StorageMethod storageMethod = ir.storageMethod().get();
        TransactionIsolationLevel isolationLevel = ir.transactionIsolationLevel().get();
        String dataDistributionPolicy = ir.dataDistributionPolicy().get();

        // The default module storage is recorded from the raw IR value before any promotion to
        // transactional memory below.
        setDefaultModuleStorage(storageMethod);

        // Storage is promoted to transactional memory when the declared method is transactional,
        // or else any operator's storage parameter is, or else any module dynamic variable's is.
        // Each later scan runs only when the earlier ones found nothing. For example, a declared
        // HEAP with one transactional dynamic variable becomes TRANSACTIONAL_MEMORY.
        boolean useTm = storageMethod.isTransactionalMemory();
        useTm = useTm ? useTm : operatorsUseTransactionalmemory();
        useTm = useTm ? useTm : dynamicVariablesUseTransactionalMemory();
        storageMethod = useTm ? StorageMethod.TRANSACTIONAL_MEMORY : storageMethod;

        // A sub-module inherits unset values. Storage NONE takes the parent's storage method, and
        // an empty distribution policy takes the parent's policy. Isolation is always replaced by
        // the parent's when a parent exists, with an audit warning if the sub-module declared its
        // own. Without a parent, NONE values stay NONE.
        if (isSubModule()) {
            // Sub-modules inherit unset settings from the containing application
            App parent = getModuleParseContext().getContainingApplication();
            if (storageMethod == StorageMethod.NONE && parent != null) {
                storageMethod = parent.getModuleStorageMethod();
            } 
            if (parent != null) {
                if (isolationLevel != TransactionIsolationLevel.NONE) {
                    String message = MessageFormat.format("Overriding transaction isolation in sub-module \"{0}\"",
                                                           getFullyQualifiedTypeName());
                    addAuditWarning(Warning.WarningKind.OVERRIDING_TRANSACTION_ISOLATION_LEVEL, message);
                }
                isolationLevel = parent.getModuleTransactionIsolationLevel();
            }
            if (Util.isEmpty(dataDistributionPolicy) && parent != null) {
                dataDistributionPolicy = parent.getDataDistributionPolicy();
            }
        } else {
            // A top-level application replaces an unset storage method with HEAP and an unset
            // isolation level with the enum's default.
            if (storageMethod == StorageMethod.NONE) {
                storageMethod = StorageMethod.HEAP;
            }
            if (isolationLevel == TransactionIsolationLevel.NONE) {
                isolationLevel = TransactionIsolationLevel.getDefaultValue();
            }
        }

        setModuleStorageMethod(storageMethod);
        setModuleTransactionIsolationLevel(isolationLevel);
        setDataDistributionPolicy(dataDistributionPolicy);
    }

    /**
     * Operators whose parameters do not implement IStorageMethodParamOwner never count. Disabled
     * operators are scanned like any other, and the scan stops at the first transactional one.
     */
    private boolean operatorsUseTransactionalmemory() {
        boolean found = false;
        for (OperatorIr o : appIr.operators()) {
            OpParamsIr p = o.getOpParams();
            if(p instanceof IStorageMethodParamOwner &&
                ((IStorageMethodParamOwner) p).getAttrStorageMethod().get().isTransactionalMemory())
            {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Scans the values of the module's dynamic-variable map and stops at the first variable with a
     * transactional storage method.
     */
    private boolean dynamicVariablesUseTransactionalMemory() {
        boolean found = false;
        ModuleDynamicVariablesIr variables = appIr.moduleDynVars();
        for (ModuleDynamicVariableIr v : variables.getDynamicVariables().values()) {
            if (v.storageMethod().get().isTransactionalMemory()) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Uses the final values set by calculateStorageSettings, including an inherited policy. A
     * non-empty distribution policy is allowed only with transactional-memory storage; any other
     * storage raises an INVALID_DATA_DISTRIBUTION_POLICY audit error.
     */
    private void typecheckMemoryModelSettings() {
        if (getDataDistributionPolicy().isEmpty()) {
            return;
        }
        if (getModuleStorageMethod().isTransactionalMemory()) {
            return;
        }
        String message = MessageFormat.format("Data distribution policy \"{0}\" cannot be specified " +
                                              "with a storage method of \"{1}\"",
                                               getDataDistributionPolicy(),
                                               getModuleStorageMethod());
        addAuditError(ErrorKind.INVALID_DATA_DISTRIBUTION_POLICY, message);
    }

    private void typecheckTypeMetadata() {
        // With undefined type metadata, a warning is issued, type information is derived instead,
        // and none of the package, file-name or suffix checks run.
        if (getType() == TypeMetaDataIr.Type.UNDEFINED) {
            addAuditWarning(Warning.WarningKind.MISSING_TYPE_METADATA, "Type information missing.  Upgrade module.");
            setDerivedTypeInformation();
            return;
        }

        String packageName = getPackage();
        if (packageName.isEmpty()) {
            addAuditWarning(Warning.WarningKind.DEFAULT_PACKAGE, "Use of default package is discouraged.");
        }

        // A non-empty package with no directory is an audit error, and the directory comparison
        // below is skipped.
        Path directory = getDirectory();
        if (!packageName.isEmpty() && directory == null) {
            String message = MessageFormat.format("Package \"{0}\" is not in a directory", packageName);
            addAuditError(ErrorKind.INVALID_DIRECTORY_PATH, message);
        }

        if (!packageName.isEmpty() && directory != null) {
            // The last N directory names must equal the N dot-separated package parts. For
            // example, package "a.b" in directory "src/a/b" compares "a","b" with "a","b" and
            // passes. If the directory has fewer names than parts, startIndex is negative, the
            // list stays empty, and a mismatch is reported.
            String[] packageParts = packageName.split("[.]");
            List<String> directoryParts = new ArrayList<String>();
            int startIndex = directory.getNameCount() - packageParts.length;
            if (startIndex >= 0) {
                for (int i = startIndex; i < directory.getNameCount(); i++) {
                    directoryParts.add(directory.getName(i).toString());
                }
            }
            if (!Arrays.equals(packageParts, directoryParts.toArray(new String[0]))) {
                String message = MessageFormat.format("Package name {0} inconsistent with directory \"{1}\"", packageName, directory.toString());
                addAuditError(ErrorKind.INVALID_DIRECTORY_PATH, message);
            }
        }


        String typeName = getTypeName();
        // The type name must equal the file prefix exactly, with case significant under
        // String.equals.
        if (!typeName.equals(getFilePrefix())) {
            String message = MessageFormat.format("Type name \"{0}\" does not match file prefix \"{1}\"", typeName, getFilePrefix());
            addAuditError(ErrorKind.INVALID_FILE_NAME, message);
        }

        String suffix = getFileSuffix();
        // An empty suffix skips the suffix check. An INTERFACE must use "sbint", a MODULE must use
        // "sbapp", and UNDEFINED is not checked because its warning was already given.
        if (!Util.isEmpty(suffix)) {
            TypeMetaDataIr.Type type = getType();
            boolean mismatch = false;
            switch (getType()) {
                case INTERFACE:
                    mismatch = !suffix.equals("sbint");
                    break;
                case MODULE:
                    mismatch = !suffix.equals("sbapp");
                    break;
                case UNDEFINED:
                    //Warning already issued
                    break;
                default:
                    assert false : "Invalid type " + type;
                    break;
            }
            if (mismatch) {
                String message = MessageFormat.format("Type \"{0}\" does not match file suffix \"{1}\"", type, suffix);
                addAuditError(ErrorKind.INVALID_FILE_SUFFIX, message);
            }
        }
    }

    /**
     * Audit errors are placed at the application's location and are dropped when their kind is in
     * the suppressed set at the time of the call.
     */
    private void addAuditError(ErrorKind errorKind, String message) {
        if (suppressedErrors.contains(errorKind)) {
            return;
        }
        getErrors().addAuditError(errorKind, getLocation(), message);
    }

    /**
     * Same filtering as addAuditError, but it emits a warning.
     */
    private void addAuditWarning(Warning.WarningKind warningKind, String message) {
        if (suppressedWarnings.contains(warningKind)) {
            return;
        }
        getErrors().addWarning(warningKind, getLocation(), message);
    }

    /**
     * Returns null without building anything when populating this descriptor recorded an error.
     * Only errors added while populating this descriptor are counted. On success
     * the descriptor's tableSchema is set; the assert below relies on that.
     */
    private AppQueryTable createAppQueryTable(DataConstructIr data) throws TypecheckException {

        LocatedString name = data.name().getLocated();
        String description = data.description().get();
        // already checked for whether dataParams are present
        QueryDataParamsIr params = (QueryDataParamsIr)data.dataParams().get();

        // Built from the data construct's query-table parameters. Population errors, a missing
        // primary key, and a failed concrete-table construction each yield null with the problem
        // recorded. An empty, too-short or unexpected connection source instead throws
        // TypecheckException to the caller.
        TypecheckErrors errors = getErrors();

        TableDescriptor tableDescriptor = new TableDescriptor(name, params);
        // The error count is taken just before populating, so errors from other items do not cause
        // a null result here.
        int errorCount = errors.errors().size();
        populateTableDescriptor(errors, tableDescriptor);
        if (errors.errors().size() != errorCount) {
            return null;
        }

        _LOGGER.trace("createAppQueryTable: " + tableDescriptor);
        assert tableDescriptor.tableSchema != null : tableDescriptor;
        // A table schema with no primary-key fields is reported and no table is built.
        if (tableDescriptor.tableSchema.getPrimaryKey().getKeySchema().getFieldCount() == 0) {
            errors.errorIfTrue(true, tableDescriptor.tableSchema.getLocation(),
                               "TableSchema must have a primary index");
            return null;
        }

        boolean doTruncate = params.truncate().get();
        AppQueryTable ret = null;

        TableSourceType sourceType = params.sourceType().get();
        boolean topLevelInput = false;
        // In the main module of a non-interface application, a table declared as INPUT has no
        // outer module to supply it. It is built as a concrete table and flagged as a top-level
        // input instead.
        if (moduleParseContext.isMainModule() && !isInterface() &&
            sourceType == TableSourceType.INPUT)
        {
            sourceType = TableSourceType.CONCRETE;
            topLevelInput = true;
        }

        // The shared flag selects the visibility, and the delta stream port is passed through to
        // whichever table kind is built.
        TableVisibility visibility = TableVisibility.fromShared(params.shared().get());
        StorageMethod storageMethod = params.storageMethod().get();
        DeltaStreamPortIr delta = params.deltaStreamPort().get();
        switch (sourceType) {
            case CONCRETE:
                try {
                    ConcreteQueryTable concrete = 
                        new ConcreteQueryTable(this, name, description, tableDescriptor.schema, storageMethod,
                                tableDescriptor.tableSchema.getIndexes(),
                                visibility, delta);
                    concrete.setTruncate(doTruncate);
                    concrete.setInput(topLevelInput);
                    
                    // Partitioning is attached only for transactional-memory storage. It uses the
                    // table schema IR and schema IR that the populate methods filled in.
                    if (params.storageMethod().get().isTransactionalMemory()) {
                        DTMTablePartitioning tablePartitioning = 
                            new DTMTablePartitioning(name.getString(), tableDescriptor.tableSchemaIr, tableDescriptor.schemaIr, params);
                        concrete.setTablePartitioning(tablePartitioning);
                    }
                    
                    if (concrete.getSchema() != null) {
                        concrete.setPreloadData(params.preloadedData());
                    }
                    // Private table schemas leave tableSchemaName null, so only named or imported
                    // table schemas give the concrete table a schema name.
                    if (!Util.isEmpty(tableDescriptor.tableSchemaName)) {
                        concrete.setTableSchemaName(tableDescriptor.tableSchemaName);
                    }
                    ret = concrete;
                } catch (StreamBaseException e) {
                    errors.error(e);
                }
                break;

            case INPUT:
                // INPUT reaches this case only in sub-modules or interfaces, because the
                // main-module case was turned into CONCRETE above.
                assert moduleParseContext.isSubModule() || isInterface();
                Location loc = params.getLocation();
                ret = makeInputTable(name, tableDescriptor.tableSchema, storageMethod, visibility, loc, errors, delta);
                break;

            case CONNECTION:
                String pathStr = params.connectionPath().get();
                // A connection source needs a path with at least two components. For example,
                // "Container.Table" is accepted, while "Table" or an empty path throws
                // TypecheckException to the caller instead of being recorded.
                if (pathStr == null || pathStr.length() == 0) {
                    throw new TypecheckException(MessageFormat.format("Connection path may not be empty, " +
                                                                      "in table {0}",
                                                                      data.getName()));
                }
                com.melnodor.sb.util.Path tablePath = new com.melnodor.sb.util.Path(pathStr);
                if (tablePath.getNumComponents() < 2) {
                    throw new TypecheckException(MessageFormat.format("Connection path \"{0}\" is not valid to address a remote table, "
                                                                          + "in table {1}.  \"ContainerName.[ModuleName.]TableName\" "
                                                                          + "is the required format.",
                                                                          pathStr, data.getName()));
                }
                TableSourceDefinition sourceDef = new TableSourceDefinition(sourceType, tablePath);

                ret = ImportQueryTable.createHygenicInputTable(name, this, tableDescriptor.tableSchema.getSchema(),
                        tableDescriptor.tableSchema.getIndexes(), storageMethod, visibility, sourceDef, errors, delta);
                break;
            default:
                throw new TypecheckException(MessageFormat.format("Source type {0} unexpected in table {1}", 
                                                                  sourceType, data.getName()));
        }
        // Replication is marked only on a table that was actually built.
        if (params.replicated().get() && ret != null) {
            ret.markReplicated();
        }
        return ret;
    }

    private void populateTableDescriptor(TypecheckErrors errors, TableDescriptor tableDescriptor) {
        TableSchemaReferenceIr tableSchemaRefIr = tableDescriptor.tableSchemaRefIr;
        // Exactly one of the four reference kinds applies. Each populate method fills the
        // descriptor's schema, schema IR, table schema, table schema IR and schema name, and an
        // empty reference is reported with NO_SCHEMA_TYPECHECK_MESSAGE.
        if (tableSchemaRefIr.isNamedTableSchema()) {
            populateFromNamedTableSchema(tableSchemaRefIr, errors, tableDescriptor);
        } else if (tableSchemaRefIr.isNamedSchema()) {
            populateFromNamedSchema(tableSchemaRefIr, errors, tableDescriptor);
        } else if (tableSchemaRefIr.isPrivate()) {
            populateFromPrivateTableSchema(tableSchemaRefIr, errors, tableDescriptor);
        } else {
            assert tableSchemaRefIr.isEmpty();
            errors.error(tableDescriptor.queryDataParamsIr, MessageFormat.format(NO_SCHEMA_TYPECHECK_MESSAGE, tableDescriptor.tableName));
        }
    }

    private void populateFromNamedTableSchema(TableSchemaReferenceIr tableSchemaRefIr,	TypecheckErrors errors, TableDescriptor tableDescriptor) {
        assert tableSchemaRefIr.isNamedTableSchema() : tableSchemaRefIr;

        Item item = getItem(tableSchemaRefIr.getRefName());
        // A name that resolves to anything other than a table schema item is reported and leaves
        // the descriptor unfilled.
        if (!(item instanceof TableSchemaItem)) {
            errors.error(tableSchemaRefIr, MessageFormat.format("{0} is not a table schema", tableSchemaRefIr));
            return;
        }

        TableSchemaItem tableSchemaItem = (TableSchemaItem)item;
        tableDescriptor.tableSchema = tableSchemaItem.getTableSchema();
        tableDescriptor.tableSchemaName = tableSchemaItem.getLocatedName();

        // For an imported table schema, the defining module is resolved through the import, and
        // the table schema IR is read there under its original, un-aliased name.
        if (tableSchemaItem.isImported()) {
            Import importedItem = tableSchemaItem.getImport();
            LocatedString importName = importedItem.getFileFrom();
            EventFlowApplication importedDefs = null;
            String actualName = tableSchemaItem.getOriginalName();
            try {
                importedDefs = (EventFlowApplication)getAppParseContext().resolveModuleForImport(importName, 
                                                                                                 getModuleParseContext(),
                                                                                                 new NullProgressMonitor());
            } catch (StreamBaseException e) {
                errors.error(e);
                return;
            }

            tableDescriptor.tableSchemaIr = importedDefs.appIr.getTableSchema(actualName);

            String schemaName = null;
            // A private schema inside the imported table schema is resolved in the imported
            // module's context, not in this one.
            if (tableDescriptor.tableSchemaIr.schemaRef().isPrivate()) {
                tableDescriptor.schema = tableDescriptor.tableSchemaIr.schemaRef().resolveSchema(importedDefs, errors);
                tableDescriptor.schemaIr = tableDescriptor.tableSchemaIr.schemaRef().getSchemaIr(importedDefs.appIr);
            } else {
                assert tableDescriptor.tableSchemaIr.schemaRef().isNamed();
                schemaName = tableDescriptor.tableSchema.getSchema().getName();
                tableDescriptor.schemaIr = importedDefs.appIr.getSchemaIr(schemaName);

                // If the imported module does not define the named schema itself, it imported that
                // schema from a further module. That single further import is resolved, and the
                // schema IR is read there under its original name.
                if (tableDescriptor.schemaIr == null) {
                    item = importedDefs.getItem(schemaName);
                    assert item instanceof NamedSchemaItem : item;
                    NamedSchemaItem namedSchemaItem = (NamedSchemaItem)item;
                    actualName = namedSchemaItem.getOriginalName();
                    importedItem = namedSchemaItem.getImport();
                    importName = importedItem.getFileFrom();
                    try {
                        importedDefs = (EventFlowApplication)importedDefs.getAppParseContext().
                                resolveModuleForImport(importName, importedDefs.getModuleParseContext(), new NullProgressMonitor());
                    } catch (StreamBaseException e) {
                        errors.error(e);
                        return;
                    }
                    tableDescriptor.schemaIr = importedDefs.appIr.getSchemaIr(actualName);
                }
                tableDescriptor.schema = importedDefs.getNamedSchema(schemaName);
            }
        } else {
            // For a local table schema, the IR pieces come from this app's own IR, and the schema
            // comes from the already built TableSchema.
            tableDescriptor.tableSchemaIr = tableDescriptor.queryDataParamsIr.tableSchemaRef().getTableSchemaIr(appIr);

            tableDescriptor.schemaIr = tableDescriptor.tableSchemaIr.schemaRef().getSchemaIr(appIr);
            tableDescriptor.tableSchemaName = item.getLocatedName();
            tableDescriptor.schema = tableDescriptor.tableSchema.getSchema();
        }
    }

    private void populateFromNamedSchema(TableSchemaReferenceIr tableSchemaRefIr, TypecheckErrors errors, TableDescriptor tableDescriptor) {
        assert tableSchemaRefIr.isNamedSchema() : tableSchemaRefIr;

        // The named schema is wrapped in the private table schema IR carried by the reference, so
        // a new TableSchema is built here with a fresh expression context. The table schema name
        // recorded is the named schema's name.
        SchemaReferenceIr ir = tableSchemaRefIr.getPrivate().schemaRef();
        assert ir != null : tableSchemaRefIr;
        Item item = getItem(ir.getRefName());
        assert item instanceof NamedSchemaItem : item;
        NamedSchemaItem namedSchemaItem = (NamedSchemaItem)item;
        tableDescriptor.schema = namedSchemaItem.getSchema();
        tableDescriptor.tableSchemaName = namedSchemaItem.getLocatedName();
        tableDescriptor.tableSchemaIr = tableSchemaRefIr.getPrivate();
        tableDescriptor.tableSchema = new TableSchema(tableDescriptor.tableSchemaIr, this, 
                                                      newExprContext(), getErrors());
        assert tableDescriptor.tableSchemaIr != null : tableSchemaRefIr;

        // An imported named schema takes its schema IR from the defining module under the original
        // name; a local one takes it from this app's IR.
        if (namedSchemaItem.isImported()) {
            Import importedItem = namedSchemaItem.getImport();
            LocatedString importName = importedItem.getFileFrom();
            String actualName = namedSchemaItem.getOriginalName();
            try {
                EventFlowApplication importedDefs = (EventFlowApplication)getAppParseContext()
                        .resolveModuleForImport(importName, getModuleParseContext(), new NullProgressMonitor());
                tableDescriptor.schemaIr = importedDefs.appIr.getSchemaIr(actualName);
            } catch (StreamBaseException e) {
                errors.error(e);
                return;
            }
        } else {
            tableDescriptor.schemaIr = tableDescriptor.tableSchemaIr.schemaRef().getSchemaIr(appIr);
        }                
        assert tableDescriptor.schemaIr != null : tableDescriptor;
    }

    private void populateFromPrivateTableSchema(TableSchemaReferenceIr tableSchemaRefIr,	TypecheckErrors errors,  TableDescriptor tableDescriptor) {
        assert tableSchemaRefIr.isPrivate() : tableSchemaRefIr;

        tableDescriptor.tableSchemaIr = tableSchemaRefIr.getTableSchemaIr(appIr);

        // An empty schema reference is reported, but the method continues; the resolution below
        // then yields null and the undefined-schema error follows.
        errors.errorIfTrue(tableDescriptor.tableSchemaIr.schemaRef().isEmpty(),
                           tableDescriptor.queryDataParamsIr,
                           "No schema defined in table {0}", tableDescriptor.tableName);

        if (tableDescriptor.tableSchemaIr.schemaRef().isNamed()) {
            tableDescriptor.schema = getSchema(tableDescriptor.tableSchemaIr.schemaRef().getRefName());
        } else {
            tableDescriptor.schema = tableDescriptor.tableSchemaIr.schemaRef().resolveSchema(this, errors);
        }

        // With no schema, the recorded error raises the error count, so createAppQueryTable
        // returns null before it reads the unset tableSchema.
        if (tableDescriptor.schema == null) {
            errors.error(new StreamBaseException(tableDescriptor.tableSchemaIr.schemaRef(),
                                                 MessageFormat.format(com.melnodor.sb.runtime.Messages.getString("App.QT.UndefinedSchemaException"),
                                                                      tableDescriptor.tableSchemaIr.schemaRef().getSchemaName(),
                                                                      tableDescriptor.tableName)));
            return;
        }
        tableDescriptor.schemaIr = tableDescriptor.tableSchemaIr.schemaRef().getSchemaIr(appIr);
        tableDescriptor.tableSchema = new TableSchema(tableDescriptor.tableSchemaIr, this, newExprContext(), getErrors());
        // A private table schema has no schema name of its own, which keeps createAppQueryTable
        // from setting one on the table.
        tableDescriptor.tableSchemaName = null;
    }

    
    private LocatedString mangleImportedTableName(LocatedString name) {
        // Dots become underscores after an "import_" prefix, so "sub.orders" becomes
        // "import_sub_orders"; a null name maps to just the prefix.
        return LocatedString.wrap("import_" + Util.getValue(name, "").replace('.', '_'), name);
    }

    /**
     * Resolves a table by name, importing tables that contain a "." in the table name.
     * 
     * If there is no '.' in the table name, assume its already present in this module.
     * But if this table is defined in a submodule give it an alias<br>
     * Else create a table with the name import_<submodule-name>_<table-name> for each export.
     */
    public Relation maybeImportTable(LocatedString name) throws StreamBaseException {
        // Lookup order is the plain name, then the mangled name of an earlier import, then a port
        // dispatch the module reference already maps for the table's last component. Only after
        // those does it build a new import table. A non-dotted name that matches none of these
        // returns null.
        String unlocName = Util.getValue(name, "");
        Relation t = getRelation(unlocName);
        if( t != null )
            return t;
        LocatedString mangledName = mangleImportedTableName(name);
        com.melnodor.sb.util.Path p = new com.melnodor.sb.util.Path(unlocName);
        String unlocMangle = Loc.unwrap(mangledName);
        t = getRelation(unlocMangle);
        if( t != null )
            return t;
        // Without a module reference named by the first path component, no import is possible and
        // null is returned.
        ModuleReference module = getModuleReference(p.getFirstComponent());
        if( module == null )
            return null;
        LocatedString tableName = LocatedString.wrap(p.getLastComponent(), name);
        ModuleDispatchDescriptor.PortDispatchDescriptor existingDispatch =
                module.getPortDescriptorMap().get(tableName);
        if( existingDispatch != null ) {
        	t = getRelation(existingDispatch.getOuterName());
        	if( t != null )
        		return t;
        }
        /* Search for names that are in a submodule; if found,
         * create an imported table for this module
         */
        if( unlocName.contains(".") ) {
            // Only "module.table" with exactly two components is supported; deeper paths must be
            // re-exported at each level.
            if( p.getNumComponents() != 2 ) {
                throw new TypecheckException("To use a table more than one level deep in " +
                                             "submodules, re-export the table in each module reference");
            }
            // CONCRETE and INTERFACE multiplicities throw, because there is no single
            // sub-application instance to take the table from. Every other multiplicity reads the
            // table from the module reference's sub-application, and null is returned when that
            // sub-application has no such table.
            switch (  module.getMultiplicityType() ) {
            case CONCRETE:  // We have no instance to get the table from, we must use a specific instance
                throw new TypecheckException(module, MessageFormat.format("Unable to use shared table \"{0}\".  " +
                                                             "Module reference \"{1}\" does not have multiplicity \"single\"",
                                                             name, module.getName()));
            case INTERFACE:
                // An extension point has no sub-application to take the table from
                throw new TypecheckException(module, MessageFormat.format("Unable to use shared table \"{0}\"; \"{1}\" is an extension point.",
                                                                          name, module.getName()));
            default:
                // Requires the module reference's sub-application to have been resolved already
                AppQueryTable table = module.getSubApp().getTable(tableName);
                if( table == null )
                    return null;
                TableSourceDefinition source = new TableSourceDefinition(TableSourceType.SUBMODULE, p);
                // In the access allowed sense, we always use a private table here
                ImportQueryTable iqt;
                // A hygienic sub-application gets a hygienic import table built with the
                // reference's captured schema bindings. Otherwise an overridden table copies the
                // sub-table's storage method, and both use private visibility.
                if (module.getSubApp().hasAnnotation(AppAnnotation.HYGIENIC)) {
                    CapturedSchemas bindings = module.getSchemaBindings();
                    iqt = ImportQueryTable.createHygenicSubmoduleTable(mangledName, this, table, bindings, TableVisibility.NONE,
                                                                       source, getErrors());
                } else {
                    iqt = ImportQueryTable.createOverriddenTable(mangledName, table, this, table.getStorageMethod(), TableVisibility.NONE,
                                                                 source, getErrors(), null);
                }
                // The new table is added under its mangled name, so a later request for the same
                // dotted name is found by the mangled-name lookup. The module's port map records
                // mangled-to-table dispatch unless an entry for the table already exists.
                addData(iqt);
                if(module.getPortDescriptorMap().get(tableName) == null)
                    module.addPortDescription(new ModuleDispatchDescriptor.BasicOutputTableDispatch(mangledName, tableName));
                t = iqt;
                break;
            }
        }

        return t;
    }

    /**
     * Only logs a warning for each error stream that has no targets and is not an explicit output
     * stream. Nothing is thrown, and the log is skipped when the studio property reports it is
     * running.
     */
    @Override
    protected void validate() throws TypecheckException {
        // Warn about error streams that are not connected to anything
        for (Stream stream : streams()) {
            if (stream.isErrorStream()) {
                if (stream.getTargets().isEmpty() && !stream.isExplicitOutputStream()) {
                    String msg = MessageFormat.format("The error stream {0} is unconnected; errors will not be handled", stream.getName());
                    if (!CompilerProperties.getInstance().STUDIO.IS_RUNNING) {
                        _LOGGER.warn(msg);
                    }
                }
            }
        }
    }

    @Override
    public Location getLocation() {
        return appIr.getLocation();
    }

    public AttrString version() {
        return appIr.version();
    }

    /**
     * Chooses the data kind from the class of the data parameters. An unknown class is reported,
     * and a null result, such as a query table that failed typechecking, is not added.
     */
    public Data addDataConstruct(DataConstructIr dataConstruct) throws StreamBaseException {
        Data data = null;
        BaseIr dataIr = dataConstruct.dataParams().get();
        if (dataIr instanceof QueryDataParamsIr) {
            data = createAppQueryTable(dataConstruct);
        } else if (dataIr instanceof JdbcDataParamsIr) {
            data = new AppJDBCTable(this, dataConstruct, getErrors());
        } else if (dataIr instanceof LockSetDataParamsIr) {
            data = new LockSet(this, dataConstruct, this, getErrors());
        } else {
            getErrors().error(dataIr, MessageFormat.format(com.melnodor.sb.runtime.Messages.getString("App.IllegalDataTypeException"), 
                                                  dataIr.getClass().getName()));
        }
        if (data != null) {
            addData(data);
        }
        return data;
    }
    public Stream addInputStream(InputStreamIr inputStream) {
        
        Stream stream = null;
    	// A disabled input stream is not added, and null is returned; acceptInputStream checks for
    	// that.
    	if(!inputStream.disabled().get()) {
            LocatedString streamName = inputStream.name().getLocated();
            stream = addStream(streamName, inputStream.description().get());
            // The stream is marked forward-declared as soon as it is added, before its schema is
            // checked.
            stream.setForwardDeclared(true);
            TypecheckErrors errors = getErrors();
            if (errors.errorIfTrue(inputStream.schemaRef().isEmpty(),
                                   stream, com.melnodor.sb.runtime.Messages.getString("App.Stream.NoSchemaException",
                                                                                        inputStream.getName())))
            {

                // The resolved schema may be replaced by the parse context's override for this
                // stream name before it is merged. Scope and connection are set only when a schema
                // was resolved.
                Schema schema = inputStream.schemaRef().resolveSchema(this, getErrors());
                if( errors.errorIfTrue(schema == null,
                                       inputStream.schemaRef(),
                                       com.melnodor.sb.runtime.Messages.getString("App.Stream.UndefinedSchemaException",
                                                                                    inputStream.schemaRef().getSchemaName())) )
                {
                    try {
                        if(schema != null ) {
                            stream.mergeSchema(inputStream.schemaRef(), getSchemaOverride(streamName, schema), true);
                            stream.setScope(inputStream.scope().get());
                            stream.setConnection(inputStream.connection().getLocated(), inputStream.connectionWhere().getLocated());
                        }
                    } catch (StreamBaseException e) {
                        errors.error(e);
                    }
                }
            }
        }
        return stream;
    }

    public Stream addOutputStream(OutputStreamIr outputStream) {
        LocatedString streamName = outputStream.name().getLocated();
        Stream stream = getStream(streamName);
        Schema schema = null;
        // The schema is resolved and an unresolvable one is reported before the disabled check, so
        // disabled streams are checked too.
        if (!outputStream.schemaRef().isEmpty()) {
            schema = outputStream.schemaRef().resolveSchema(this, getErrors());
            getErrors().errorIfTrue(schema == null,
                                    outputStream.schemaRef(),
                                    com.melnodor.sb.runtime.Messages.getString("App.Stream.UndefinedSchemaException"),
                                    outputStream.schemaRef().getSchemaName());
        }
        
        // A disabled output stream is created if needed, with an empty schema when none resolved,
        // marked disabled, and returned early. That skips the strictness, predicate, scope and
        // connection setup below.
        if (outputStream.disabled().get()) {
            if(stream == null) {
                stream = addStream(streamName, outputStream.description().get());
                if( schema == null )
                    schema = new Schema(null, SchemaUtil.EMPTY_SCHEMA);
                try {
                	stream.setSchema(schema);
                } catch (StreamBaseException e) {
                   getErrors().error(e);
                }
            }
            stream.setDisabled();
            return stream;
        }
        
    	// An absent stream is created only when this declaration carries a schema. Without one,
    	// the stream had to be defined implicitly by an operator output earlier, and its absence
    	// is an error that leaves the result null.
    	if( stream == null ) {
            // The explicit stream may not yet exist if the stream
            // is defined implicitly
    	    if( !outputStream.schemaRef().isEmpty() ) {
                stream = addStream(streamName, outputStream.description().get());
                stream.setForwardDeclared(true);
    	    } else {
                getErrors().error(outputStream,
                                  MessageFormat.format(com.melnodor.sb.runtime.Messages.getString("App.UndefinedOutputStreamException"),
                                                       streamName));
    	    }
    	}
        if(schema != null && stream != null) {
	        try {
                // Strict schema checking defaults to true when the attribute is absent, and the
                // same flag controls the merge below.
                boolean strict = (outputStream.strict() == null) ? true : outputStream.strict().get();
                
                stream.setIsStrictSchema(true, strict);
	            stream.mergeSchema(outputStream.schemaRef().getLocation(), schema, strict);
	        } catch (TypecheckException e) {
                getErrors().error(e);
	        }
	        stream.setForwardDeclared(true);    
        }        
        LocatedString predicate = outputStream.predicate().getLocated();

        if( stream != null ) {
            stream.setExplicitOutputStream(true);
            // The predicate is attached before parsing. A parse failure is recorded, but the
            // predicate stays on the stream.
            if( !Util.isEmpty(predicate) ) {
                StreamPredicate pred = new EventStreamPredicate(this, predicate);
                stream.setStreamPredicate(pred);
                try {
                    pred.parse();
                } catch (ExprException e) {
                    getErrors().error(e);
                }
            }
            stream.setScope(outputStream.scope().get());
            try {
                stream.setConnection(outputStream.connection().getLocated(), outputStream.connectionWhere().getLocated());
            } catch (StreamBaseException e) {
                getErrors().error(e);
            }
        }
        
        return stream;
    }

    /**
     * Holds a module dynamic variable with its setter stream name and expression until readApp
     * binds them; bindSetter does nothing when no setter stream is named.
     */
    private static class DeferredDynVar {
        private final ModuleDynamicVariable dv;
        private final String setterStream;
        private final LocatedString setterExpr;

        public DeferredDynVar(ModuleDynamicVariable dv, String setterStream, LocatedString setterExpr) {
            this.dv = dv;
            this.setterStream = setterStream;
            this.setterExpr = setterExpr;
        }

        public void bindSetter() throws StreamBaseException {
            if (!Util.isEmpty(setterStream)) {
                dv.addSetter(setterStream, setterExpr);
            }
        }
    }
   
    @Override
	public String toString() {
		return "EventFlowApplication [deferredDynVars=" + deferredDynVars + ", appIr=" + appIr + "] ->" + super.toString();
	}

	/**
	 * Builds a ModuleReference entirely inside its constructor, and getBuiltItem returns it. The
	 * first structural problem, such as an unconnected input, unmapped table, duplicate constant
	 * override or wrong multiplicity for the reference kind, throws instead of being recorded.
	 */
	private static class ModuleReferenceBuilder {
        private final ModuleReference ref;
        /**
         * Set by setupParameters, which must run before buildInputMap, the multiplicity switch and
         * buildOutputMap read it.
         */
        private ModuleDispatchDescriptor parallelParams;
        private BaseReferenceIr irRef;
        private Params moduleParameterValues;

    public ModuleReferenceBuilder(EventFlowApplication app, BaseReferenceIr ref, IProgressMonitor monitor)
        throws StreamBaseException
    {
        ValidateRequiredVisitorIr.validate(app.getErrors(), ref);
        irRef = ref;
        LocatedString refName = ref.name().getLocated();
        // setupParameters must come first because it creates parallelParams and the parameter
        // values used by the module parse contexts below.
        setupParameters(app, ref.parameterBindings());
        
        // Input stream schemas, input tables and constant overrides are collected before the
        // sub-module is resolved, so the sub-module is parsed with its inputs already known.
        Map<LocatedString, Schema> inputStreamSchemas = getInputStreamSchemas(app, ref);
        Map<LocatedString, Relation> inputTables = getInputTables(app, ref);
        Map<String, ConstantIr> constantOverrides = getConstantOverrides(app, ref);
        App subApp = null;
        ModuleParseContext moduleContext = null;

        final SubMonitor progress = SubMonitor.convert(monitor, 100);
        LocatedString file = ref.file().getLocated();
        Map<LocatedString, LocatedString> portMap =
                parallelParams.buildInputMap(refName, ref, app, inputTables);

        // With no file, no sub-application is resolved and the module context stays null, yet a
        // ModuleReference is still built. Multiplicity types other than SINGLE, CONCRETE and
        // INTERFACE resolve nothing.
        if(!Util.isEmpty(file)) {
            switch(parallelParams.getMultiplicityType()) {
                default:
                    break;
                case SINGLE:
                case CONCRETE:
                    // SINGLE and CONCRETE need a module reference, not an extension point. The
                    // parse context gets 2 when dispatch is parallel and 0 otherwise, and
                    // resolution gets 90 of the 100 progress units.
                    moduleContext = new ModuleParseContext(app, 
                                                           app.getContainerScopeParams(),
                                                           moduleParameterValues,
                                                           inputStreamSchemas,
                                                           inputTables,
                                                           constantOverrides,
                                                           ModuleParseContext.InterfaceMode.NORMAL,
                                                           parallelParams.isParallel() ? 2 : 0,
                                                           portMap);
                    if (!(ref instanceof ModuleRefIr)) {
                        throw new TypecheckException(parallelParams, "Only interface multiplicity is available for extension points");
                    }
                    try {
                        subApp = app.resolveModule(file, moduleContext, progress.newChild(90));
                    } catch (StreamBaseException ex) {
                        // Resolution errors are rethrown at the file attribute's location with the
                        // inner error's location attached as a reference, keeping the original as
                        // the cause.
                        throw new StreamBaseException(file.getLocation().withLocationReference(ex.getLocation()), ex.getMessage(), ex);
                    }
                    break;
                case INTERFACE:
                    // INTERFACE needs an extension point and parses in FOR_EXTENSION_POINT mode
                    // with 0 in place of the parallel count. Resolution goes through the app parse
                    // context with 20 units.
                    moduleContext = new ModuleParseContext(app, 
                                                           app.getContainerScopeParams(),
                                                           moduleParameterValues,
                                                           inputStreamSchemas,
                                                           inputTables,
                                                           constantOverrides,
                                                           ModuleParseContext.InterfaceMode.FOR_EXTENSION_POINT,
                                                           0,
                                                           portMap);
                    if (!(ref instanceof ExtensionPointIr)) {
                        throw new TypecheckException(parallelParams, "Interface multiplicity is not available for module references");
                    }

                    try {
                        subApp = app.getAppParseContext().resolveModule(file, moduleContext, progress.newChild(20));
                    } catch (StreamBaseException ex) {
                        throw new StreamBaseException(file.getLocation().withLocationReference(ex.getLocation()), ex.getMessage(), ex);
                    }
                    break;
            }
        }
        // A containing app with PUBLIC_STATE passes that annotation on to the resolved
        // sub-application.
        if (subApp != null && app.hasAnnotation(AppAnnotation.PUBLIC_STATE)) {
            subApp.addAnnotation(AppAnnotation.PUBLIC_STATE);
        }
        parallelParams.buildOutputMap(refName, ref, app, subApp);
        LocatedString errorStream = buildErrorString(app, ref.errorPort().get(), ref);
        // Whatever was or was not used by resolution, 80 units remain, and all of them go to
        // building the ModuleReference.
        progress.setWorkRemaining(80);

        this.ref = new ModuleReference(app, refName, file, subApp, parallelParams,
                                       errorStream, moduleContext, progress.newChild(80));
    }

    private void setupParameters(EventFlowApplication app, ParameterBindingsIr paramBindings)
        throws StreamBaseException
    {
        parallelParams = new ModuleDispatchDescriptor(app, irRef.multiplicity(), app.getErrors());
        // Only an externally defined extension point passes its id to the dispatch descriptor.
        if (irRef instanceof ExtensionPointIr) {
            ExtensionPointIr extensionPoint = (ExtensionPointIr)irRef;
            if (extensionPoint.isExternallyDefined().get()) {
                parallelParams.setExtensionPointId(extensionPoint.extensionPoint().getLocated());
            }
        }
        moduleParameterValues = paramBindings.toParams();
    }

    /**
     * Maps each port name inside the module to the schema of the connected stream in this app. The
     * stream name must be non-empty, the stream must exist, and it must have a schema. A disabled
     * reference raises the undefined-input error for its first input port.
     */
    private Map<LocatedString, Schema> getInputStreamSchemas(EventFlowApplication app, BaseReferenceIr ref) throws StreamBaseException {
        Map<LocatedString, Schema> inputStreamSchemas = new HashMap<>();
        for (InputPortIr inputPort : ref.inputPorts()) {
            LocatedString nameInModule = inputPort.name().getLocated();
            LocatedString streamNameInThisApp = inputPort.stream().getLocated();
            
            if( Util.isEmpty(streamNameInThisApp) ) {
                throw new StreamBaseException(LocUtil.coalesce(streamNameInThisApp, inputPort),
                                              MessageFormat.format("On {0} stream {1} must be connected",
                                                                   irRef.name().get(), nameInModule));
            }

            Stream streamInThisApp = app.getStream(streamNameInThisApp);
            if (streamInThisApp == null || ref.disabled().get()) {
                throw new TypecheckException(streamNameInThisApp,
                                             MessageFormat.format(com.melnodor.sb.runtime.Messages.getString("App.ModuleRef.UndefinedInputException"),
                                                                  irRef.name().getLocated(), streamNameInThisApp));
            }
            if (streamInThisApp.getSchema() == null) {
                throw new TypecheckException(streamNameInThisApp, 
                        MessageFormat.format("Stream \"{0}\" does not have a schema set", streamInThisApp.getName()));
            }
            inputStreamSchemas.put(nameInModule, streamInThisApp.getSchema());
        }
        return inputStreamSchemas;
    }

    /**
     * Tables are resolved through maybeImportTable, so a mapping may name a submodule table such
     * as "sub.orders". The unmapped-placeholder message names the file when the app's location has
     * one.
     */
    private Map<LocatedString, Relation> getInputTables(EventFlowApplication app, BaseReferenceIr ref) throws StreamBaseException {
        Map<LocatedString, Relation> inputTables = new HashMap<>();
        for (InputDataRefIr dataRef : ref.inputDataRefs()) {
            LocatedString nameInModule = dataRef.name().getLocated();
            LocatedString tableNameInThisApp = dataRef.table().getLocated();
            if(Util.isEmpty(tableNameInThisApp)) {
                String file = app.getLocation().getFile();
                String msg;
                if(Util.isEmpty(file)) {
                    msg = MessageFormat.format("Placeholder table \"{0}\" is not mapped", nameInModule);
                } else {
                    msg = MessageFormat.format("Placeholder table \"{0}\" is not mapped in file {1}", nameInModule, file);
                }
                throw new TypecheckException(tableNameInThisApp, msg);
            }
            Relation tableInThisApp = app.maybeImportTable(tableNameInThisApp);
            if (tableInThisApp == null) {
                throw new TypecheckException(tableNameInThisApp,
                        MessageFormat.format("Module reference {0} refers to undefined table \"{1}\"", irRef.name().get(), tableNameInThisApp));
            }
            if (tableInThisApp.getSchema() == null) {
                throw new TypecheckException(tableNameInThisApp, 
                        MessageFormat.format("Table \"{0}\" does not have a schema set in module reference {1}",
                                tableInThisApp.getName(), irRef.name().getLocated()));
            }
            inputTables.put(nameInModule, tableInThisApp);
        }
        return inputTables;
    }
    @SuppressWarnings("unchecked")
    private Map<String, ConstantIr> getConstantOverrides(EventFlowApplication containingApp,
            BaseReferenceIr ref) throws StreamBaseException
    {
        // Only module references carry constant overrides. A second override of the same name
        // throws and quotes the earlier value; other reference kinds get an immutable empty map.
        if( ref instanceof ModuleRefIr ) {            
            ModuleRefIr modRef = (ModuleRefIr)ref;
            ListIrObjs<ConstantIr> consts = modRef.constantOverrides();
            Map<String, ConstantIr> ret = new HashMap<>(consts.size());
            for(ConstantIr ir : consts) {
                ConstantIr oldVal;
                if( (oldVal = ret.put(ir.getName(), ir)) != null ) {
                    throw new TypecheckException(ir.getLocation(), 
                            "Constant named " + ir.name() + " has already been overriden" +
                                    		" with value " + oldVal.getExpr());
                }
            }
            return ret;
        }
        return Collections.emptyMap();
    }
    /**
     * When the error port names a stream that does not exist yet, it is created without a
     * description and marked as an error stream. The returned name is wrapped at the reference's
     * location and is null when there is no port or stream name.
     */
    private LocatedString buildErrorString(EventFlowApplication app, ErrorPortIr errorPort, LocatedItem parentLocation)
        throws StreamBaseException
    {
        String streamName = null;
        if(errorPort != null && !errorPort.stream().isEmpty()) {
            LocatedString streamNameInThisApp = errorPort.stream().getLocated();
            Stream streamInThisApp = app.getStream(streamNameInThisApp);
            if(streamInThisApp == null) {
                streamInThisApp = app.addStream(streamNameInThisApp, (String)null);
                streamInThisApp.setErrorStream(true);
            }
            streamName = streamNameInThisApp.getString();
        }
        return LocatedString.wrap(streamName, parentLocation);
    }

        public ModuleReference getBuiltItem() {
            return ref;
        }
    }

    /**
     * Keeps the predicate text and parses it only when StreamPredicate calls doParse with its
     * expression context; getStringRep returns the raw text.
     */
    private static class EventStreamPredicate extends StreamPredicate
    {
        private final LocatedString predicate;
        
        EventStreamPredicate(App module, LocatedString stringPredicate) {
            super(module);
            predicate = stringPredicate;
        }
        
        @Override
        protected CExpr doParse(ExprContext ctxt) throws ExprException {
            return ctxt.parse(predicate);
        }
        
        @Override
        public String getStringRep() {
            return predicate.toString();
        }
    }
    /**
     * The final fields come from the query-table parameters. The mutable ones are filled by one of
     * the populate methods and are read by createAppQueryTable only when populating added no
     * error.
     */
    private static class TableDescriptor {
        final QueryDataParamsIr queryDataParamsIr;
        final TableSchemaReferenceIr tableSchemaRefIr;
        final LocatedString tableName;
        LocatedString tableSchemaName;
        TableSchemaIr tableSchemaIr;
        TableSchema tableSchema;
        SchemaIr schemaIr;
        Schema schema;

        TableDescriptor(LocatedString tableName, QueryDataParamsIr queryDataParamsIr) {
            this.tableName = tableName;
            this.queryDataParamsIr = queryDataParamsIr;
            tableSchemaRefIr = queryDataParamsIr.tableSchemaRef();
        }
        
        @Override
        public String toString() {
            String description = "TableDescriptor";
            description += " tableName = " + tableName;
            description += " tableSchemaName = " + tableSchemaName;
            description += " schema = " + (schema == null ? null : schema.toHumanString());
            description += " schemaIr = " + schemaIr;
            description += " tableSchemaIr = " + tableSchemaIr;
            return description;
        }
    }

    /**
     * An inner class, so each accept method adds items directly to the enclosing application.
     * Every accept method draws from the shared progress budget.
     */
    private class BuildAndTypecheckVisitorIr extends BaseVisitorIr<StreamBaseException> {
        private final SubMonitor progress;
        private final ModuleParseContext moduleCtxt;
        private final AppParseContext ctxt;
        
        BuildAndTypecheckVisitorIr(SubMonitor progress, ModuleParseContext moduleCtxt, AppParseContext ctxt) {
            this.progress = progress;
            this.moduleCtxt = moduleCtxt;
            this.ctxt = ctxt;
        }

        @Override
        public void acceptApp(AppIr appIr) throws StreamBaseException {
            // When the IR records a box load order, items are visited in that order; otherwise the
            // app's sorted visit order is used.
            if (appIr.getBoxLoadOrder() != null) {
                visitAppInLoadOrder(appIr);
            } else {
                visitSortedAppIr(appIr);
            }
        }
        
        @Override
        public void acceptModuleParameterDefs(ModuleParameterDefsIr parameterDefs) throws StreamBaseException {
            setParameterDefinitions(new ModuleParameters(parameterDefs));
        }
        
        @Override        
        public void acceptAnnotation(AnnotationIr annotation) throws StreamBaseException {
            // An annotation name that is not an AppAnnotation constant throws, ending the build.
            AppAnnotation annotationEnum = Util.extractEnum(AppAnnotation.class, annotation.name().getLocated());
            if (annotationEnum == null) {
                throw new StreamBaseException(annotation.name(), 
                        MessageFormat.format("Unknown application annotation {0}", annotation.name().get()));
            }
            addAnnotation(annotationEnum);
            progress.worked(1);
        }

        @Override
        public void acceptMemoryModelSettings(MemoryModelSettingsIr memoryModelSettings) throws StreamBaseException {
            // The effective settings are computed first, because the check reads the resulting
            // storage method and policy.
            calculateStorageSettings(memoryModelSettings);
            typecheckMemoryModelSettings();
            progress.worked(1);
        }
        
        @Override
        public void acceptSuppressWarning(SuppressWarningIr warning) throws StreamBaseException {
            // Added at visit time, so only audit messages issued after this node are suppressed.
            suppressedWarnings.add(warning.getWarningKind());
        }
        
        @Override
        public void acceptSuppressError(SuppressErrorIr error) throws StreamBaseException {
            suppressedErrors.add(error.getErrorKind());
        }

        @Override
        public void acceptTypeMetaData(TypeMetaDataIr typeMetaDataIr) throws StreamBaseException {
            // The name and type are stored before typecheckTypeMetadata, which reads them.
            setFullyQualifiedTypeName(typeMetaDataIr.fullyQualifiedName().toString());
            setType(typeMetaDataIr.type().get());
            typecheckTypeMetadata();
            progress.worked(1);
        }
        
        @Override
        public void acceptModuleDynamicVariables(ModuleDynamicVariablesIr dynamicVariables) throws StreamBaseException {
            super.acceptModuleDynamicVariables(dynamicVariables);
        }
        
        @Override
        public void acceptModuleDynamicVariable(ModuleDynamicVariableIr dynamicVariable) throws StreamBaseException {
            addModuleDynamicVariable(dynamicVariable);
            progress.worked(1);
        }

        @Override
        public void acceptNamedSchemas(NamedSchemasIr namedSchemas) throws StreamBaseException {
            for (SchemaIr namedSchema : namedSchemas) {
                extractSchema(namedSchema, ctxt, true);
                progress.worked(1);
            }
        }

        @Override
        public void acceptSchema(SchemaIr schemaIr) throws StreamBaseException {
            extractSchema(schemaIr, ctxt, false);
            progress.worked(1);
        }
            
        @Override
        public void acceptInputStream(InputStreamIr inputStream) {
            // When the enclosing module maps an outer stream onto this input stream, the outer
            // schema must map onto the inner schema, with capture fields flattened to raw. A
            // failure is recorded with the stream name.
            Stream outerStream = moduleCtxt.getOuterMappedStream(inputStream.name().getLocated());
            Stream innerStream = addInputStream(inputStream);
            if (outerStream != null && innerStream != null) {
                try {
                    FieldMapUtil.map(getLocation(),
                                     outerStream.getSchema(), "outer stream at " + outerStream.getLocation().toHumanReadableString(),
                                     innerStream.getSchema(), "inner stream at " +innerStream.getLocation().toHumanReadableString(),
                                     EnumSet.of(SchemaUtil.CoercionOptions.CAPTURE_FLAT_TO_RAW), moduleCtxt.getCapturedSchemaBindings());

                } catch (TypecheckException e) {
                    getErrors().error("Errors while typechecking stream " + inputStream.getName(), e);
                }
            }
            progress.worked(1);
        }
        
        @Override
        public void acceptErrorInputStream(ErrorInputStreamIr errorInputStream) throws StreamBaseException {
            // Added as an error stream and registered as this application's error input.
            Stream stream = addStream(errorInputStream.name().getLocated(), errorInputStream.description().get());
            stream.setErrorStream(true); 
            setErrorInputStream(stream);
            progress.worked(1);
        }
        
        @Override
        public void acceptErrorOutputStream(ErrorOutputStreamIr errorOutputStream) throws StreamBaseException {
            if(!errorOutputStream.disabled().get()) {
	            // A disabled error output stream adds nothing. Otherwise an "erroroutput" operator
	            // named after the stream plus "box" is built in memory, with one input port at
	            // 1-based position 1 fed by that stream, and it is typechecked like any other
	            // operator.
	            OperatorIr opIr = new OperatorIr(errorOutputStream.getLocation());
	            opIr.type().set("erroroutput");
	            opIr.name().set(errorOutputStream.name().get() + "box");
	            opIr.opParams().setReference(ParamsFactoryIr.createNewParams(opIr.type().get()));
	            InputPortIr inputPort = new InputPortIr(opIr);
	            inputPort.port1Based().set(1);
	            inputPort.stream().set(errorOutputStream.name());
	            opIr.inputPorts().add(inputPort);
	            Operator op = EventFlowApplication.createAndTypecheckOperator(EventFlowApplication.this, opIr, progress.newChild(1));
	            addOperator(op);
            }
            progress.worked(1);
        }

        @Override
        public void acceptOperator(OperatorIr opIr) throws StreamBaseException {
            // Disabled operators and operators whose inputs are all disabled are skipped, but
            // progress is still counted. The module context is passed only when captured schema
            // bindings exist, which is the only case where output capture conflicts are checked.
            if (!opIr.disabled().get() && !opIr.areAllInputsDisabled()) {
		        Operator op = moduleCtxt.getCapturedSchemaBindings().isEmpty() ?
		        		EventFlowApplication.createAndTypecheckOperator(EventFlowApplication.this, opIr, progress.newChild(1)) :
		        		EventFlowApplication.createAndTypecheckOperator(EventFlowApplication.this, opIr, progress.newChild(1), moduleCtxt);
		        if (op != null) {
		            addOperator(op);
		        }
	            
            }
            progress.worked(1);
        }


        @Override
        public void acceptDataConstruct(DataConstructIr dataConstruct) throws StreamBaseException {
            addDataConstruct(dataConstruct);
            progress.worked(1);
        }

        @Override
        public void acceptBaseReference(BaseReferenceIr ref) throws StreamBaseException {
            // A reference that fails to build is recorded and not added, so the visit continues
            // with the remaining items.
            if (!ref.disabled().get() && !ref.areAllInputsDisabled()) {
	        	try {
	                addModuleReference(EventFlowApplication.createAndTypecheckModuleReference(EventFlowApplication.this, ref, progress.newChild(1)));
	            } catch (StreamBaseException e) {
	                getErrors().error(e);
	            }
            }
            progress.worked(1);
        }

        @Override
        public void acceptWindow(WindowIr window) throws StreamBaseException {
            String type = window.type().get();
            // Only "materializedwindow", in any letter case, is accepted; any other window type is
            // reported.
            if(type.equalsIgnoreCase("materializedwindow")) {
            	addData(new AppMaterializedWindow(EventFlowApplication.this, window));
            } else {
                getErrors().error(new StreamBaseException(window, 
                                                         MessageFormat.format(com.melnodor.sb.runtime.Messages.getString("App.IllegalWindowTypeException"), 
                                                                              type)));
            }
            progress.worked(1);
        }
        
        @Override
        public void acceptOutputStream(OutputStreamIr outputStream) {
            Stream bound = addOutputStream(outputStream);
            // Only output streams with public scope are checked against the module's captured
            // schema bindings. A failure names the stream and its owning file.
            if (bound != null && com.melnodor.sb.runtime.Module.Scope.PUBLIC == bound.getScope()) {
                try {
                    checkConflict(bound.getSchema(), moduleCtxt);
                } catch (StreamBaseException e) {
                    getErrors().error(outputStream.getLocation(), 
                                      MessageFormat.format("At outputstream \"{0}\" in {1}, {2}", 
                                                           bound.getName(), bound.getOwnerApp().getFilename(),
                                                           (e.getMessage())));
                }
            }
            progress.worked(1);
        }

        @Override
        public void acceptModule(ModuleIr module) throws StreamBaseException {
            String name = module.name().get();
            // Registers the nested module's application IR with the parse context under the
            // module's name.
            ctxt.addModule(name, module.app().get());
            progress.worked(1);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void acceptConstants(ConstantsIr constants) throws StreamBaseException {
            // Constants are visited in the order getSortedLocalConstants returns, not in
            // declaration order, and each goes through acceptConstant.
            List<ConstantIr> sorted = constants.getSortedLocalConstants();
            for(ConstantIr constant : sorted) {
                constant.visit(this);
            }
        }

        @Override
        public void acceptConstant(ConstantIr constant) throws StreamBaseException {
            LocatedString name = null;
            try {
                name = constant.name().getLocated();
                LocatedString exprString = constant.expr().getLocated();
                CExpr expr = newExprContext().parse(exprString);
                // An untyped null expression cannot define a constant; for example, "null" must be
                // cast to a type.
                if (CType.NULL.equals(expr.getType())) {
                    throw new TypecheckException("\"" + constant.expr().get() + "\" must be cast to be used as a constant");
                }
                addConstant(name, expr, null);
            } catch (StreamBaseException e) {
                // Any failure is wrapped with the constant's name when it is known, given the
                // constant code if it has none, and rethrown to the visitor.
                StreamBaseException e1 = e;
                if (name != null) {
                    e1 = new StreamBaseException(name, MessageFormat.format("In constant definition {0}", name), e1);
                }
                if (Util.isEmpty(e1.getCode())) {
                    e1.setCode("SB-CONSTANT-0000");
                }
                throw e1;
            }
            progress.worked(1);
        }
        
        @Override
        public void acceptImport(ImportIr anImport) throws StreamBaseException {
            App fromApp = getAppParseContext().resolveModuleForImport(anImport.from().getLocated(),
                                                                      moduleCtxt,
                                                                      progress.newChild(1));
            LocatedString item = anImport.item().getLocated();
            // A named item is imported alone under its alias; without an item, everything is
            // imported with the given prefix and postfix.
            if(!Util.isEmpty(item)) {

                importOneThing(fromApp, item, anImport.alias().getLocated(), anImport.from().getLocated());
            } else {
                importEverything(fromApp, anImport.prefix().getLocated(), anImport.postfix().getLocated(), anImport.from().getLocated(), false);
            }
            progress.worked(1);
        }
        
        @Override
        public void acceptImplementsInterface(ImplementsInterfaceIr anInterface) throws StreamBaseException {
            LocatedString interName = anInterface.moduleRef().getLocated();
            // The interface module is resolved in this app's module parse context and then checked
            // as implemented by this application.
            App interApp = getAppParseContext().resolveModuleForImplement(interName,
                                                                          moduleParseContext,
                                                                          progress.newChild(1));
            
            implementsInterface(interApp,  interName, moduleParseContext);
            progress.worked(1);
        }

        @Override
        public void acceptTableSchema(TableSchemaIr tableSchema) throws StreamBaseException {
            // The table schema is built with a fresh expression context and registered under its
            // name with its description.
            TableSchema scm = new TableSchema(tableSchema, EventFlowApplication.this, newExprContext(), getErrors());
            addTableSchema(tableSchema.name().getLocated(), scm, tableSchema.description().get());            
            progress.worked(1);
        }
    }

}
