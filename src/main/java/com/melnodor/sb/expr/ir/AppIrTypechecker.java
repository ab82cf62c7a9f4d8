/*
 * Typechecks single parts of an EventFlow application in isolation (operators, data constructs,
 * windows, module and extension-point references, and input and output streams) and builds
 * expression contexts for the app. createReferenceAppIr copies the app-wide definitions of the
 * source AppIr into a new AppIr. It then pulls in whatever the object transitively refers to,
 * clones the result and substitutes module parameters. A typecheck overload takes such a reference
 * app, and preTypecheck turns it into an EventFlowApplication, prunes unrelated errors,
 * substitutes parameters and may validate required settings; the overload then adds the object to
 * that app and merges its errors. BuildExprCtxtVisitor separately fills an ExprContext from
 * imports, schemas, dynamic variables and constants.
 */
package com.melnodor.sb.expr.ir;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.eventflow.EventFlowApplication;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.TypecheckEnv;
import com.google.common.collect.Iterables;
import com.melnodor.sb.ir.AppIr;
import com.melnodor.sb.ir.BaseReferenceIr;
import com.melnodor.sb.ir.ConstantIr;
import com.melnodor.sb.ir.ConstantsIr;
import com.melnodor.sb.ir.DataConstructIr;
import com.melnodor.sb.ir.DataRefIr;
import com.melnodor.sb.ir.ExtensionPointIr;
import com.melnodor.sb.ir.ImportIr;
import com.melnodor.sb.ir.InputDataRefIr;
import com.melnodor.sb.ir.InputPortIr;
import com.melnodor.sb.ir.InputStreamIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ModuleDynamicVariableIr;
import com.melnodor.sb.ir.ModuleParameterBindingsIr;
import com.melnodor.sb.ir.ModuleRefIr;
import com.melnodor.sb.ir.NamedIrObj;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.OutputPortIr;
import com.melnodor.sb.ir.OutputStreamIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.WindowIr;
import com.melnodor.sb.ir.metadata.Attr;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.parameters.JavaParamsIr;
import com.melnodor.sb.ir.parameters.ListStringParamIr;
import com.melnodor.sb.ir.parameters.NamedValueMapIr;
import com.melnodor.sb.ir.util.SchemaIrUtil;
import com.melnodor.sb.ir.visitor.BaseVisitorIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppMaterializedWindow;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.ConstantItem;
import com.melnodor.sb.runtime.Data;
import com.melnodor.sb.runtime.ExprUsageCollector;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.ModuleParameterSubstitution;
import com.melnodor.sb.runtime.ModuleParameters;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.runtime.NamedSchemaItem;
import com.melnodor.sb.runtime.NoopAppItemVisitor;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.PortableItem;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.TableSchemaItem;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Warning;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Holds the source AppIr, its parse context and the schema provider. The typecheck overloads build
 * their EventFlowApplication from the caller's reference AppIr, not from appIr; appIr is read by
 * createReferenceAppIr, newExprContext and getReferencedItemsInExpr.
 */
public class AppIrTypechecker {

    /**
     * Supplies the input schemas of a named object. addRequiredIrObjects indexes the returned
     * array by zero-based port number and uses the boolean check to decide whether a referenced
     * module or extension point is copied into the reference app.
     */
    public interface TypecheckInputSchemasProvider {
        /**
         * The result must not be null, because addRequiredIrObjects reads its length directly; an
         * empty array means no input port or output stream gets a stream added.
         */
        Schema[] getTypecheckInputSchemas(String name, TypecheckErrors errors);
        /**
         * Called with the first path component of a data reference, or with a module or
         * extension-point name when Java parameters are seen.
         */
        boolean hasAllTypecheckSchemas(String dataRefName);
    }

    private final AppIr appIr;
    private final AppParseContext appParseCtxt;
    /**
     * Passed on unchanged to every recursive addRequiredIrObjects call.
     */
    private final TypecheckInputSchemasProvider inputSchemaProvider;

    public AppIrTypechecker(AppIr appIr,
            AppParseContext appParseContext, 
            TypecheckInputSchemasProvider inputSchemaProvider){
        this.appIr = appIr;
        this.appParseCtxt = appParseContext;
        this.inputSchemaProvider = inputSchemaProvider;
    }

    /**
     * Builds an ExprContext holding the app's imports, named schemas, constants and
     * dynamic variables.
     */
    public ExprContext newExprContext(TypecheckErrors errors) {
        // The visitor adds named schemas to this new TypecheckEnv, and the returned context is
        // built on the same env, so schemas registered while visiting are visible when expressions
        // are bound.
        BuildExprCtxtVisitor visitor = new BuildExprCtxtVisitor(errors, new TypecheckEnv(getTypecheckEnv()));
        appIr.visit(visitor);
        return visitor.getCtxt();
    }
    
    /**
     * Errors go into a local collector that is not returned, so the caller cannot see import or
     * parse failures from this overload.
     */
    public ExprContext newExprContext(){
        TypecheckErrors errors = new TypecheckErrors();
        return newExprContext(errors);
    }

    /**
     * Returns null when preTypecheck fails. Otherwise it returns the operator's TypecheckInfo even
     * if adding the operator raised an error, which is recorded in errors. Unlike the other
     * overloads, required-setting validation is not run.
     */
    public TypecheckInfo typecheck(
            OperatorIr opIr, 
            AppIr referencAppIr, 
            TypecheckErrors errors, 
            IProgressMonitor monitor) {
        EventFlowApplication app = preTypecheck(opIr, referencAppIr, errors, false, monitor);
        TypecheckInfo info = null;
        if (app != null) {
            // The operator is created and typechecked before it is added, so its TypecheckInfo
            // exists even when addOperator throws.
            Operator op = EventFlowApplication.createAndTypecheckOperator(app, opIr, new SubProgressMonitor(monitor, 80));
            info = op.getTypecheckInfo();
            try {
                app.addOperator(op);
            } catch (StreamBaseException e) {
                errors.error(e);
            }
            // Merged after the add, so errors the app records while adding the operator reach the
            // caller too.
            errors.addAll(app.getErrors());
        }
        return info;
    }

    public Data typecheck(
            DataConstructIr dataConstructIr,
            AppIr referencAppIr, 
            TypecheckErrors errors,
            IProgressMonitor monitor) {
        // The data construct is added only after preTypecheck has substituted its parameters and
        // validated its required settings.
        EventFlowApplication app = preTypecheck(dataConstructIr , referencAppIr, errors, true, monitor);
        Data data = null;
        if (app != null) {
            try {
                data = app.addDataConstruct(dataConstructIr);
            } catch (StreamBaseException e) {
                errors.error(e);
            }
            errors.addAll(app.getErrors());
        }
        return data;
    }

    /**
     * Returns null when preTypecheck fails or the window constructor throws. If only addData
     * throws, the constructed window is still returned along with the recorded error.
     */
    public AppMaterializedWindow typecheck(
            WindowIr windowIr, 
            AppIr referencAppIr,
            TypecheckErrors errors, 
            IProgressMonitor monitor) {
        EventFlowApplication app = preTypecheck(windowIr, referencAppIr, errors, true, monitor);
        AppMaterializedWindow window = null;
        if (app != null) {
            try {
                window = new AppMaterializedWindow(app, windowIr);
                app.addData(window);
            } catch (StreamBaseException e) {
                errors.error(e);
            }
            errors.addAll(app.getErrors());
        }
        return window;
    }

    public ModuleReference typecheck(
            BaseReferenceIr moduleOrExtPtIr, 
            AppIr referencAppIr, 
            TypecheckErrors errors, 
            IProgressMonitor monitor) {
        EventFlowApplication app = preTypecheck(moduleOrExtPtIr, referencAppIr, errors, true, monitor);
        ModuleReference moduleRef = null;
        // A disabled reference, or one whose inputs are all disabled, is not typechecked: the
        // method returns null and does not merge the app's errors.
        if (app != null && !moduleOrExtPtIr.disabled().get() && !moduleOrExtPtIr.areAllInputsDisabled()) {
            try {
                // The caller's monitor is passed directly here, while the operator overload wraps
                // it in a SubProgressMonitor.
                moduleRef = EventFlowApplication.createAndTypecheckModuleReference(app, moduleOrExtPtIr, monitor);
                app.addModuleReference(moduleRef);
            } catch (StreamBaseException e) {
                errors.error(e);
            }
            errors.addAll(app.getErrors());
        }
        return moduleRef;
    }

    public Stream typecheck(
            InputStreamIr inputStream, 
            AppIr referencAppIr, 
            TypecheckErrors errors, 
            IProgressMonitor monitor) {
        EventFlowApplication app = preTypecheck(inputStream, referencAppIr, errors, true, monitor);
        if (app != null) {
            // Unlike the other overloads, no checked exception is caught here; the new stream is
            // returned after the app's errors are merged.
            Stream addInputStream = app.addInputStream(inputStream);
            errors.addAll(app.getErrors());
            return addInputStream;
        } else {
            return null;
        }
    }

    public Stream typecheck(
            OutputStreamIr outputStream, 
            AppIr referencAppIr, 
            TypecheckErrors errors, 
            IProgressMonitor monitor) {
        EventFlowApplication app = preTypecheck(outputStream, referencAppIr, errors, true, monitor);
        if (app != null) {
            // Same pattern as for input streams: add the stream, merge the app's errors, then
            // return the stream.
            Stream ret = app.addOutputStream(outputStream);
            errors.addAll(app.getErrors());
            return ret;
        } else {
            return null;
        }
    }

    /**
     * Gathers the constants and named schemas of this app that are referenced in the
     * given expression.
     */
    public Set<? extends IrObj> getReferencedItemsInExpr(String expr, TypecheckErrors errors) {
        // A fresh context is built from the whole app on each call, so imports are resolved again
        // every time.
        return getReferencedItemsInExpr(newExprContext(errors), expr, errors);
    }

    /**
     * Gathers the constants and named schemas of this app that are referenced in the
     * given expression, bound against the given context.
     */
    public Set<? extends IrObj> getReferencedItemsInExpr(
            ExprContext ctxt, 
            String expr, 
            TypecheckErrors errors) {
        // Filled by the collector callback while the expression is bound; it is final so the
        // anonymous class can write to it.
        final Set<IrObj> referenced = new HashSet<IrObj>();

        // The collector is registered on the caller's context before binding, and binding reports
        // each resolved use through recordUse.
        ctxt.setExprUsageCollector(new ExprUsageCollector() {

            @Override
            public void recordUse(ExprUsageCollector.Type type, Object what) {
                switch (type){
                case CONSTANT:
                    ConstantItem constant = (ConstantItem) what;
                    // The lookup goes by name in this app's own constants list; a name not found
                    // there gives null and is skipped.
                    ConstantIr byName = appIr.constants().getByName(constant.getName());
                    if (byName != null){
                        referenced.add(byName);
                    }
                   
                    break;
                case SCHEMA: 
                    Schema schema = (Schema) what;
                    // Schemas are matched by name against this app's named schemas in the same
                    // way; names not defined in this app are skipped.
                    SchemaIr byName2 = appIr.namedSchemas().getByName(schema.getName());
                    if (byName2 != null){
                        referenced.add(byName2);
                    }
                    break;
                // Uses of any other kind are not collected.
                default:
                    break;
                }
            }
        });
        try {
            // Parsing and binding happen in one step. A failure is recorded in errors, and the set
            // still holds whatever uses were recorded before the exception.
            ExprUtil.parseUnbound(LocatedString.wrap(expr)).bindSingle(ctxt);
        } catch (ExprException e) {
            errors.error(e);
        }

        return referenced;
    }

    private TypecheckEnv getTypecheckEnv(){
        return appParseCtxt.getTypecheckEnv();
    }

    public AppParseContext getAppParseContext(){
        return appParseCtxt;
    }

    public AppIr getAppIr(){
        return appIr;
    }

    /**
     * Builds a reference app with no object, so it holds only the app-wide definitions, and
     * returns that app's own errors. Anything recorded while the reference app was being built
     * stays in the local collector and is not returned.
     */
    public TypecheckErrors getDefinitionErrors() throws StreamBaseException{
        TypecheckErrors errors = new TypecheckErrors();
        return createApp(createReferenceAppIr(null, errors), errors, new NullProgressMonitor()).getErrors();
    }

    /**
     * The errors argument is not read here; construction failures reach the caller as
     * StreamBaseException. A new ModuleParseContext is made for every call.
     */
    public EventFlowApplication createApp(AppIr app, TypecheckErrors errors, IProgressMonitor monitor) throws StreamBaseException {
        AppParseContext appParseContext = getAppParseContext();
        ModuleParseContext moduleCtxt = new ModuleParseContext(6);
        EventFlowApplication app2 = new EventFlowApplication(app, null, appParseContext, moduleCtxt,
                false, monitor);
        return app2;
    }

    /**
     * Builds a reference app holding the source app's imports, parameters, constants,
     * schemas, dynamic variables and annotations, plus whatever the given object needs,
     * with module parameters substituted.
     */
    public AppIr createReferenceAppIr(NamedIrObj irObj, TypecheckErrors errors) {

        AppIr sourceApp = getAppIr();
        AppIr ret = getBaseReferenceApp(sourceApp);

        // With a null object, the reference app holds only the app-wide definitions copied by
        // getBaseReferenceApp.
        if (irObj != null){
            addRequiredIrObjects(irObj, sourceApp, ret, inputSchemaProvider, errors);
        }
        
        // Parameter substitution below rewrites strings in place, and it runs on this clone rather
        // than on the assembled objects.
        ret = Util.clone(ret);
        
        try {
            // An app built from the cloned reference app supplies the parameter definitions,
            // default values and filename used for substitution.
            EventFlowApplication paramsApp = getParamsApp(ret);

            substituteParams(ret, paramsApp, errors);
        } catch (StreamBaseException e) {
            errors.error(e);
        }
        return ret;
    }

    /**
     * Unlike createApp, this passes true as its flag and no progress monitor.
     */
    private EventFlowApplication getParamsApp(AppIr ret) throws StreamBaseException {
        EventFlowApplication paramsApp = new EventFlowApplication(
        		ret,
        		null,
        		appParseCtxt, new ModuleParseContext(6), true,
                null);
        return paramsApp;
    }

    /**
     * Copies exactly seven app-wide collections: imports, module parameters, constants, named
     * schemas, table schemas, dynamic variables and annotations. Streams, operators, data
     * constructs, windows, module references and extension points are left out;
     * addRequiredIrObjects adds them selectively.
     */
    private AppIr getBaseReferenceApp(AppIr sourceApp) {

        AppIr ret = new AppIr(sourceApp.getLocation());

        ret.imports().set(sourceApp.imports());
        ret.moduleParams().set(sourceApp.moduleParams());
        ret.constants().set(sourceApp.constants());
        ret.namedSchemas().set(sourceApp.namedSchemas());
        ret.tableSchemas().set(sourceApp.tableSchemas());
        ret.moduleDynVars().set(sourceApp.moduleDynVars());
        ret.annotations().set(sourceApp.annotations());

        return ret;
    }

    /**
     * Walks irObj and copies into destinationApp each data construct, window, module reference,
     * extension point and input stream it refers to. Windows, module references and extension
     * points that are newly added are walked again recursively, each with their own input schemas.
     * Every add is guarded by a contains check on destinationApp, so nothing is added twice and
     * the recursion ends.
     */
    protected void addRequiredIrObjects(
            final NamedIrObj irObj, 
            final AppIr sourceApp, 
            final AppIr destinationApp,
            final TypecheckInputSchemasProvider inputSchemaProvider,
            final TypecheckErrors errors) {

        // Schemas are looked up by the object's name; index i holds the schema for one-based port
        // i + 1.
        Schema [] schemas = inputSchemaProvider.getTypecheckInputSchemas(irObj.getName(), errors);

        final SchemaIr[] inputSchemas = new SchemaIr[schemas.length];
        for (int i = 0; i < inputSchemas.length; i++){
            try {
                // If a conversion fails, the error is recorded and that slot stays null, while the
                // other ports are still converted.
                inputSchemas[i] = SchemaIrUtil.anonymize(schemas[i]);
            } catch (StreamBaseException e) {
                errors.error(e);
            }
        }

        irObj.visit(new BaseVisitorIr<RuntimeException>() {

            @Override
            public void acceptDataRef(DataRefIr dataRef) {
                super.acceptDataRef(dataRef);
                addDataRef(dataRef.getName());
            }

            private void addDataRef(String dataRefName) {
                // The lookup order is data constructs, then windows, then module references and
                // extension points. A data construct is copied without being walked, whereas a
                // window is also walked for its own references.
                if (sourceApp.dataConstructs().contains(dataRefName) && !destinationApp.dataConstructs().contains(dataRefName)){
                    destinationApp.dataConstructs().add(sourceApp.dataConstructs().getByName(dataRefName));
                } else if (sourceApp.windows().contains(dataRefName) && !destinationApp.windows().contains(dataRefName)){
                    WindowIr winIr = sourceApp.windows().getByName(dataRefName);
                    destinationApp.windows().add(winIr);
                    addRequiredIrObjects(winIr, sourceApp, destinationApp, inputSchemaProvider, errors);
                } else if (!Util.isEmpty(dataRefName)){

                    Path path = new Path(dataRefName);

                    String refName = path.getFirstComponent();
                    
                    // Only pull in module references and extension points whose input schemas are all known
                    if (!inputSchemaProvider.hasAllTypecheckSchemas(refName)){
                        return;
                    }
                    
                    if (sourceApp.moduleRefs().contains(refName) && !destinationApp.moduleRefs().contains(refName)){
                        ModuleRefIr moduleRefIr = sourceApp.moduleRefs().getByName(refName);
                        destinationApp.moduleRefs().add(moduleRefIr);
                        addRequiredIrObjects(moduleRefIr, sourceApp, destinationApp, inputSchemaProvider, errors);
                    } else if (sourceApp.extPts().contains(refName) && !destinationApp.extPts().contains(refName)){
                        ExtensionPointIr extPtIr = sourceApp.extPts().getByName(refName);
                        destinationApp.extPts().add(extPtIr);
                        addRequiredIrObjects(extPtIr, sourceApp, destinationApp, inputSchemaProvider, errors);
                    } 
                }
            }

            @Override
            public void acceptInputDataRef(InputDataRefIr inputDataRef)
                    throws RuntimeException {
                super.acceptInputDataRef(inputDataRef);
                // An input data reference names its target through the table attribute rather than
                // through its own name.
                addDataRef(inputDataRef.table().get());
            }

            @Override
            public void acceptInputPort(InputPortIr inputPort) throws RuntimeException {
                super.acceptInputPort(inputPort);

                // A missing port number counts as port 1, so the first provider schema is used.
                Integer port1based = inputPort.port1Based().get();
                if (port1based == null){
                    port1based = 1;
                }
                // For example, port 2 maps to index 1 and needs at least two schemas. Port 0 gives
                // -1, which passes the outer check but fails portNum >= 0 below, so nothing is
                // added and nothing is warned.
                int portNum = port1based - 1;

                if (portNum < inputSchemas.length){
                    String streamName = inputPort.stream().get();
                    if (!Util.isEmpty(streamName)){
                        // A stream that is already in destinationApp, from an earlier port or a
                        // copy, is kept as it is. Otherwise a new input stream is built from the
                        // port with the provider's schema set as its private schema.
                        InputStreamIr streamIr = destinationApp.inputStreams().getByName(streamName);
                        if (streamIr == null && portNum >= 0 && portNum < inputSchemas.length && !destinationApp.inputStreams().contains(streamName)){
                            streamIr = new InputStreamIr(inputPort);
                            streamIr.schemaRef().setPrivate(inputSchemas[portNum]);
                            streamIr.name().set(streamName);
                            destinationApp.inputStreams().add(streamIr);
                        }
                    }
                } else {
                    // Reached when the port number is greater than the number of schemas the
                    // provider returned.
                    Msg.warn("Cound not find matching schema for port "+portNum);
                }
            }

            @Override
            public void acceptOutputPort(OutputPortIr outputPort)
                    throws RuntimeException {
                super.acceptOutputPort(outputPort);
                String streamName = outputPort.stream().get();
                // If the stream this port writes to is an input stream of the source app, a
                // Util.clone of it is added so the reference app can resolve the name.
                InputStreamIr streamIr = sourceApp.inputStreams().getByName(streamName);
                if (streamIr != null && !destinationApp.inputStreams().contains(streamName)){
                    destinationApp.inputStreams().add(Util.clone(streamIr));
                }
            }

            @Override
            public void acceptJavaParams(JavaParamsIr params)
                    throws RuntimeException {
                // All data constructs replace the destination's set. Module references and
                // extension points are copied only if they have table exports, are not yet present
                // and have all their schemas known, and each one copied is walked recursively.
                super.acceptJavaParams(params);
                //We cannot know what is being referenced in the java params, so just copy them all
                
                destinationApp.dataConstructs().set(sourceApp.dataConstructs());
                for (ModuleRefIr ref : sourceApp.moduleRefs()) {
                    if (ref.tableExports().isEmpty()==false) {
                        if (!destinationApp.moduleRefs().contains(ref.name().getLocated()) && inputSchemaProvider.hasAllTypecheckSchemas(ref.getName())) {
                            destinationApp.moduleRefs().add(ref);
                            addRequiredIrObjects(ref, sourceApp, destinationApp, inputSchemaProvider, errors);
                        }
                    }
                }
		for (ExtensionPointIr extPt : sourceApp.extPts()){
                    if (extPt.tableExports().isEmpty()==false) {
                        if (!destinationApp.extPts().contains(extPt.name().getLocated()) && inputSchemaProvider.hasAllTypecheckSchemas(extPt.getName())) {
                            destinationApp.extPts().add(extPt);
                            addRequiredIrObjects(extPt, sourceApp, destinationApp, inputSchemaProvider, errors);
                        }
                    }
		}
            }

            @Override
            public void acceptOutputStream(OutputStreamIr outputStream)
                    throws RuntimeException {
                //throw these in as regular streams for now
                String streamName = outputStream.name().get();
                InputStreamIr streamIr = destinationApp.inputStreams().getByName(streamName);
                if (streamIr == null && inputSchemas.length > 0 && !destinationApp.inputStreams().contains(streamName)){
                    streamIr = new InputStreamIr(outputStream);
                    streamIr.schemaRef().setPrivate(inputSchemas[0]);
                    streamIr.name().set(streamName);
                    destinationApp.inputStreams().add(streamIr);
                }
            }

        });
    }

    /**
     * Builds a params app from only the app-wide definitions of paramsApp and substitutes its
     * parameters into irObj in place. Errors are returned in a new collector instead of being
     * thrown.
     */
    public TypecheckErrors substituteParams(IrObj irObj, AppIr paramsApp){

        TypecheckErrors errors = new TypecheckErrors();
        try {
            substituteParams(irObj, getParamsApp(getBaseReferenceApp(paramsApp)), errors);
        } catch (StreamBaseException e) {
            errors.error(e);
        }
        return errors;
    }

    /**
     * Binds the env's operator parameters, container parameters and the app's default parameter
     * values into one map. A visitor then rewrites every string in irObj that refers to a
     * parameter. A failure on one string is recorded, and the remaining strings are still
     * processed.
     */
    private void substituteParams(IrObj irObj, App paramsApp, final TypecheckErrors errors) {
        try {
            LocatedStringMap params = new LocatedStringMap();
            ModuleParameterBindingsIr bindings = new ModuleParameterBindingsIr(
                    getAppParseContext().getTypecheckEnv().getOperatorParameters(),
                    getAppParseContext().getTypecheckEnv().getContainerParameters(),
                    paramsApp.getParameterDefinitions().getDefaultParameterValues(), null);

            // Fills params from the three binding sources; the substitution calls below resolve
            // names against this map.
            bindings.populate(params);

            final ModuleParameters parameterDefinitions =  paramsApp.getParameterDefinitions();

            // A final alias so the anonymous visitor can capture the map.
            final LocatedStringMap params2 = params;

            final String filename = paramsApp.getFilename();

            irObj.visit(new BaseVisitorIr<RuntimeException>() {

                private String substituteParams(CharSequence string) throws TypecheckException{
                    return ModuleParameterSubstitution.doSubstitution(string, false, parameterDefinitions, params2, filename).toString();
                }

                // For example, "${dir}/data" is substituted while "dir" is left alone; empty
                // strings are skipped.
                private boolean usesParam(CharSequence str){
                    return !Util.isEmpty(str) && str.toString().contains("${");
                }

                @Override
                public void acceptAttrString(AttrString attrString) throws RuntimeException {
                    // The substituted text replaces the attribute's value in place.
                    if (usesParam(attrString.get())){
                        try {
                            attrString.set(substituteParams(attrString.get()));
                        } catch (TypecheckException e) {
                            errors.error(e);
                        }
                    }
                }

                @Override
                public void acceptAttr(Attr attr) throws RuntimeException {
                    // Whether an Attr is substituted depends on isModuleParam rather than on the
                    // "${" test. The result is parsed back through setFromString.
                    if (attr.isModuleParam()){
                        try {
                            attr.setFromString(LocatedString.wrap(
                                    substituteParams(attr.getModuleParam()),
                                    attr));
                        } catch (TypecheckException e) {
                            errors.error(e);
                        }
                    }
                }

                @Override
                public void acceptListStringParam(ListStringParamIr list)
                        throws RuntimeException {
                    // Elements are replaced by index, and each replacement keeps the original
                    // element's location so errors still point at the source.
                    for (int i = 0; i < list.size(); i++) {
                        final LocatedString locatedString = list.get(i);
                        if (usesParam(locatedString)){
                            try {
                                list.set(i, LocatedString.wrap(
                                        substituteParams(locatedString),
                                        locatedString.getLocation()));
                            } catch (TypecheckException e) {
                                errors.error(e);
                            }
                        }
                    }
                }

                @Override
                public void acceptNamedValueMap(NamedValueMapIr valueMap)
                        throws RuntimeException {
                    // Only the values are substituted, through entry.setValue on the entry set;
                    // keys are left unchanged.
                    Set<Map.Entry<LocatedString, LocatedString>> entries = valueMap.entrySet();
                    for (Map.Entry<LocatedString, LocatedString> entry : entries) {
                        LocatedString val = entry.getValue();
                        if (usesParam(val)){
                            try {
                                entry.setValue(LocatedString.wrap(
                                        substituteParams(val),
                                        val.getLocation()));
                            } catch (TypecheckException e) {
                                errors.error(e);
                            }
                        }
                    }
                }

            });
        } catch (TypecheckException e) {
            // Exceptions inside the visitor are caught per string, so a TypecheckException that
            // reaches this point comes from building the bindings or definitions, before any
            // string was touched.
            errors.error(e);
        }
    }

    /**
     * Creates the app for the reference AppIr, keeps only the errors and warnings located
     * at the given object, substitutes module parameters in it and optionally validates
     * its required settings.
     */
    private EventFlowApplication preTypecheck(
            final NamedIrObj irObj, 
            AppIr referenceAppIr,
            TypecheckErrors errors,
            boolean validateRequired,
            IProgressMonitor monitor) {
        try {
            // A StreamBaseException from creating the app ends this method with null after being
            // recorded in errors.
            final EventFlowApplication app = createApp(referenceAppIr, errors, monitor);

            //Get rid of any errors that are not from this item
            {
                // The iterator also runs over errors the caller had already collected, so those
                // are pruned too unless they lie at irObj's location.
                Iterator<TypecheckException> i = Iterables.concat(app.getErrors().errors(),errors.errors()).iterator();
                while(i.hasNext()){
                    TypecheckException error = i.next();

                    // An error with no location is removed unless irObj also has no location.
                    if (!locationsAreEquivalent(irObj.getLocation(), error.getLocation())){
                        i.remove();
                    }
                }
            }
            {
                // Warnings are pruned by the same location rule as errors.
                Iterator<Warning> i = Iterables.concat(app.getErrors().getWarnings(),errors.getWarnings()).iterator();
                while(i.hasNext()){
                    Warning warning = i.next();

                    if (!locationsAreEquivalent(irObj.getLocation(), warning.getLocation())){
                        i.remove();
                    }
                }
            }
            // Runs after pruning, so substitution errors are kept whatever their location.
            substituteParams(irObj, app, errors);
            if (validateRequired){
                //Look to see if anything is not set in the App
                ValidateRequiredVisitorIr validator = new ValidateRequiredVisitorIr(errors);
                // The validator records any required settings that are missing on irObj into
                // errors.
                irObj.visit(validator);
            }

            return app;
        } catch (StreamBaseException e) {
            errors.error(e);
        }
        // A null result tells each typecheck overload to skip adding the object.
        return null;
    }

    /**
     * Two distinct Location objects match when their string forms are equal. The same reference,
     * including both being null, also matches, while exactly one null never matches.
     */
    private boolean locationsAreEquivalent(Location location, Location location2){
        if (location == location2){
            return true;
        } else if (location == null || location2 == null){
            return false;
        }
        return location.toString().equals(location2.toString());
    }

    /**
     * Fills one ExprContext while walking the app. Schemas go into typecheckEnv, which the context
     * wraps, and constants and dynamic variables go into the context itself, so each later binding
     * against the context sees all of them.
     */
    private class BuildExprCtxtVisitor extends BaseVisitorIr<RuntimeException> {

        private final TypecheckErrors errors;
        private final ExprContext ctxt;
        private final TypecheckEnv typecheckEnv;

        /**
         * Records each import source resolved during this walk. A second import naming the same
         * source is reported as a circular dependency and is not resolved again, so it imports
         * nothing.
         */
        private final Set<LocatedString> importedModules;

        private BuildExprCtxtVisitor(TypecheckErrors errors, TypecheckEnv typecheckEnv) {
            this.errors = errors;
            this.typecheckEnv = typecheckEnv;
            this.ctxt = new ExprContext(typecheckEnv);
            this.importedModules = new HashSet<LocatedString>();
        }

        public ExprContext getCtxt() {
            return ctxt;
        }

        @Override
        public void acceptImport(ImportIr anImport) {
            super.acceptImport(anImport);

            App fromApp = null;
            try {
                // Each import gets its own new ModuleParseContext.
                ModuleParseContext moduleCtxt = new ModuleParseContext(6);
                LocatedString from = anImport.from().getLocated();
                if (!importedModules.contains(from)) {
                    fromApp = appParseCtxt.resolveModuleForImport(from, moduleCtxt, new NullProgressMonitor());
                    importedModules.add(from);
                }
                else {
                    errors.error(Msg.format("Imports form a circular dependency {0}", from));
                }
            }
            catch (StreamBaseException e) {
                errors.error(anImport, e);
            }

            // fromApp stays null when resolution failed or the source was repeated, and then
            // nothing is imported.
            if (fromApp != null) {
                LocatedString item = anImport.item().getLocated();
                // A named item imports that item alone; an empty item imports every exported item
                // using the prefix and postfix.
                if (!Util.isEmpty(item)) {
                    importOneThing(fromApp, anImport);
                }
                else {
                    importEverything(fromApp, anImport);
                }
            }
        }

        @Override
        public void acceptSchema(SchemaIr schemaIr) {
            super.acceptSchema(schemaIr);
            // Private schemas are skipped. A public one is registered both as a named schema in
            // the env and as a constant under its own name, so expressions can refer to it.
            if(!schemaIr.isPrivateSchema()) {
                Schema schema = schemaIr.createSchema(typecheckEnv, errors);
                typecheckEnv.addNamedSchema(schema.getName(), schema);

                try {
                    NamedSchemaItem sc = new NamedSchemaItem(null, schema,
                            schemaIr.getLocation());

                    ctxt.addConstant(schema.getName(), sc.getReference());
                } catch (StreamBaseException e) {
                    errors.error(schemaIr, e);
                }
            }
        }

        @Override
        public void acceptModuleDynamicVariable(ModuleDynamicVariableIr dynVar) {
            super.acceptModuleDynamicVariable(dynVar);
            try {
                // The description is used in parse error messages. The dynamic variable is added
                // only if its initial expression parses.
                CExpr initialExpr =
                    ctxt.parse(LocatedString.unwrap(dynVar.initialExpr().getLocated()),
                            Msg.format("initial value for dynamic variable {0}", dynVar.name()
                                    .get()));

                ctxt.addDynamicVariable(dynVar.getName(), initialExpr);
            } catch (ExprException e) {
                errors.error(dynVar, e);
            }
        }

        @Override
        public void acceptConstants(ConstantsIr constants) {
            // Resolves constants that refer to each other by retrying until nothing changes. A
            // constant whose expression fails with ExprException, for instance because it uses a
            // constant not added yet, stays in the set for the next pass. The loop stops when the
            // set is empty or a pass removes nothing; sizeLastTime starts at 0, so a non-empty set
            // always gets a first pass. For example, if A = B + 1 is tried before B = 2, pass one
            // adds B and pass two adds A.
            SortedSet <ConstantIr> constantsToParse = new TreeSet<ConstantIr>(constants);
            int sizeLastTime = 0;
            while (!constantsToParse.isEmpty() && sizeLastTime != constantsToParse.size()) {
                sizeLastTime = constantsToParse.size();
                for (Iterator<ConstantIr> i = constantsToParse.iterator(); i.hasNext();) {
                    ConstantIr constantIr = i.next();
                    try {
                        CExpr expr = ctxt.parse(constantIr.expr().getLocated());
                        ConstantItem it = new ConstantItem(null, constantIr.name().getLocated(),
                                expr);
                        
                        ctxt.addConstant(constantIr.getName(), it.getReference());
                        i.remove();
                    } catch (ExprException e) {
                        // swallow exceptions and try again. Every attempt will
                        // need to decrease the number of constants.
                    } catch (TypecheckException e) {
                        // A TypecheckException records an error and leaves the constant in the
                        // set.
                        errors.error(constantIr, e);
                    }
                }
            }

            // Should be empty at this point. If not, save some
            // errors and tell them!
            if (!constantsToParse.isEmpty()) {
                // The remaining constants, such as two defined in terms of each other, are parsed
                // once more only to record their ExprException against each constant.
                for (ConstantIr constantIr : constantsToParse) {
                    try {
                        ctxt.parse(constantIr.expr().getLocated());
                    } catch (ExprException e) {
                        errors.error(constantIr, e);
                    }
                }
            }
        }

        private void importOneThing(App from, ImportIr importIr) {
            try {
                LocatedString useName = importIr.item().getLocated();
                // The item is looked up by its exported name before any alias is applied; a
                // non-empty alias then becomes the local name.
                PortableItem it = from.getExportedItem(useName);

                if (!importIr.alias().isEmpty()) {
                    useName = importIr.alias().getLocated();
                }

                importImpl(it, useName);
            }
            catch (TypecheckException e) {
                // Lookup failures are reported at the import's from attribute.
                errors.error(importIr.from(), e);
            }
        }

        private void importEverything(App from, ImportIr importIr) {
            LocatedString prefix = importIr.prefix().getLocated();
            LocatedString postfix = importIr.postfix().getLocated();

            // Each exported item is named prefix + name + postfix; for example, prefix "p_", item
            // "Trade" and no postfix give "p_Trade". The new name's location spans the prefix and
            // postfix.
            for (PortableItem it : from.getExportedItems(false)) {
                String prefixText = Util.getValue(prefix, "");
                String postfixText = Util.getValue(postfix, "");

                LocatedString useName = LocatedString.wrap(prefixText
                        + it.getName() + postfixText, Location.superSet(
                                prefix, postfix));
                importImpl(it, useName);
            }
        }

        /**
         * Acts on the item's kind: named schemas go into the env and constants into the context,
         * while table schemas and any other kind are ignored.
         */
        private void importImpl(PortableItem it, final LocatedString useName) {
            it.visit(new NoopAppItemVisitor<RuntimeException, Object>() {
                @Override
                public void visitNamedSchema(NamedSchemaItem it, Object visitContext) {
                    Schema scm = it.getSchema();

                    if (errors.errorIfTrue(scm == null, useName,
                            MessageFormat
                                    .format("Cannot find {0} to import it", it
                                            .getName()))) {
                        // The schema is rebuilt from scm under the local name, so an aliased or
                        // prefixed import is known by that name.
                        Schema schema = new Schema(
                                LocatedString.unwrap(useName), scm);

                        typecheckEnv.addNamedSchema(schema.getName(), schema);
                    }
                }

                @Override
                public void visitConstant(ConstantItem it, Object visitContext) {
                    CExpr expr = it.getExpr();
                    assert (expr.getStringRep() != null);

                    // The exporter's compiled expression is added directly under the local name
                    // without being parsed again.
                    ctxt.addConstant(LocatedString.unwrap(useName), expr);
                }

                @Override
                public void visitTableSchema(TableSchemaItem it, Object visitContext) {
                }

                @Override
                public void visitDefault(Item it, Object visitContext) {
                }
            }, null);
        }
    }


}
