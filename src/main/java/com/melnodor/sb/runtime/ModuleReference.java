/*
 * Makes an application box that binds streams and query tables of the enclosing app to named items
 * inside an inner module app, typechecks those bindings, and can print itself back as an SQL APPLY
 * statement. Both constructors store the module app, the concrete instance apps resolved by the
 * dispatch descriptor, a module parse context and a port map keyed by inner name, and only then
 * call init(). init applies constant overrides, checks interface implementation, creates numbered
 * input and output ports, wires tables and the error stream, and verifies captured schema
 * bindings. Output schemas can be recomputed later through updateOutputSchemas, and the SQL
 * printer walks the same port map.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.ir.ConstantIr;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.ir.parameters.ConcreteInstanceSpecIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor.BasicInputTableDispatch;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor.BasicOutputStreamDispatch;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor.BasicOutputTableDispatch;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor.BroadcastStreamDispatch;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor.NameStreamDispatch;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor.NumericalStreamDispatch;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor.PortDispatchDescriptor;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor.PortDispatchVisitor;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor.RoundRobinStreamDispatch;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor.SingletonStreamDispatch;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A Box representing a reference to a Streaming application contained within
 * file.
 * 
 * <p>
 * The inner application defined by the source file can be dispatched in
 * parallel as determined by the {@link ModuleDispatchDescriptor}, or it can
 * receive all inputs directly from the enclosing application.
 */
public class ModuleReference extends Box {

    /** The instantiated application. */
    private final App subApp;

    /** File where subapp was gotten. */
    private final String fileName;

    /** Port bindings of the module, keyed by their name inside the module. */
    private final LinkedHashMap<LocatedString, PortDispatchDescriptor> portMap;

    /** Name of stream from submodule giving errors, if any. */
    private final LocatedString errorOutput;

    /** Context for the module being applied. */
    private final ModuleParseContext moduleContext;

    /** Map from String names of concrete instances to App objects. */
    private final LinkedHashMap<String, App> concreteSubApps;

    /** Specifies how stuff is wired together */
    private final ModuleDispatchDescriptor mdd;

    /**
     * Create a box with the given name for the given module.
     * 
     * @param containingApp The app the box is part of
     * @param name Name of the module to be given in the app
     * @param subApp Contents of the module
     * @param mdd Descriptor for how inputs an outputs are connected
     * @throws StreamBaseException If the module reference does not typecheck
     */
    public ModuleReference(App containingApp, LocatedString name, App subApp,
            ModuleDispatchDescriptor mdd, LocatedString errorOutput)
            throws StreamBaseException {
        // Delegates with a null refersTo, so the box description gets no refers-to attribute.
        this(containingApp, name, null, subApp, mdd, errorOutput);
    }

    /**
     * Create a box with the given name for the given module.
     * 
     * @param containingApp The app the box is part of
     * @param name Name of the module to be given in the app
     * @param refersTo The module name refers to, if this is an alias
     * @param subApp Contents of the module
     * @param mdd Descriptor for how inputs an outputs are connected
     * @throws StreamBaseException If the module reference does not typecheck
     */
    public ModuleReference(App containingApp, LocatedString name, String refersTo,
            App subApp, ModuleDispatchDescriptor mdd,
            LocatedString errorOutput) throws StreamBaseException {
        // The superclass receives the XML description and the descriptor while every field of this
        // class is still unset.
        super(containingApp, name, makeModuleDescription(name, refersTo), mdd);

        this.subApp = subApp;
        // The stored file name is taken from the box name, not from a separate file argument.
        this.fileName = Loc.unwrap(name);
        // Concrete instances are resolved against a fresh parse context built from empty Params,
        // NORMAL interface mode and the sub-app's own constant overrides. subApp is dereferenced
        // here, so this constructor requires a non-null module.
        this.concreteSubApps = mdd.getConcreteModules(
        		containingApp, mdd.getModuleParseContext(containingApp, new Params(), 
        		ModuleParseContext.InterfaceMode.NORMAL, subApp.getModuleParseContext().getConstantOverrides()), 
        		subApp.hasAnnotation(App.AppAnnotation.HYGIENIC),
        		ProgressMonitorWithWarnings.nullMonitorButWantsOne());
        this.mdd = mdd;

        // The sub-app gets its back-reference before init, which typechecks bindings against it.
        this.subApp.setModuleReference(this);
        // This constructor builds its own module context from the enclosing app's container-scope
        // params and a new Params at this box's location. The third argument depends only on
        // whether the descriptor is parallel.
        this.moduleContext = new ModuleParseContext(containingApp
                .getContainerScopeParams(), new Params(this.getLocation()),
                mdd.isParallel() ? 2 : 0);
        this.portMap = new LinkedHashMap<LocatedString, PortDispatchDescriptor>();
        this.errorOutput = errorOutput;
        // Keyed by inner name: a later descriptor with an inner name already present replaces the
        // earlier one but keeps the earlier insertion position, and that position decides port
        // numbering in init.
        for (PortDispatchDescriptor prtDesc : mdd.getPortDescriptors()) {
            portMap.put(prtDesc.getInnerName(), prtDesc);
        }
        // Must run last, because init reads portMap, moduleContext, errorOutput and
        // concreteSubApps.
        init();
    }

    /**
     * Build a module reference based on the given module and parsing context.
     * 
     * @param containingApp The app the box is part of
     * @param name Name of the module that is the box
     * @param moduleFileName Filename of the module
     * @throws StreamBaseException If the module reference does not typecheck
     */
    public ModuleReference(App containingApp,
            LocatedString name,
            LocatedString moduleFileName,
            App module,
            ModuleDispatchDescriptor mdd,
            LocatedString errorOutputStream,
            ModuleParseContext moduleContext,
            IProgressMonitor monitor)
            throws StreamBaseException {
        // Unlike the other constructor, this description never carries a refers-to attribute.
        super(containingApp, name,
                "<module-reference name=\"" + name + "\"/>", mdd);
        this.subApp = module;
        this.fileName = LocatedString.unwrap(moduleFileName);
        // With assertions disabled, a null descriptor fails at the getConcreteModules call below
        // instead.
        assert (mdd != null);
        // A missing context is rejected at the box name's location before anything reads it,
        // because init and the capture checks all go through moduleContext.
        if (moduleContext == null) {
            throw new TypecheckException(name.getLocation(), MessageFormat
                    .format(
                            "ModuleReference \"{0}\" missing module context configuration",
                            name));
        }
        // A null module is treated as non-hygienic when resolving concrete instances.
        this.concreteSubApps = mdd.getConcreteModules(containingApp, moduleContext, module != null ? module.hasAnnotation(App.AppAnnotation.HYGIENIC) : false, monitor);
        this.mdd = mdd;
        this.portMap = new LinkedHashMap<LocatedString, PortDispatchDescriptor>();
        // Guarded because this constructor accepts a null module.
        if (subApp != null) {
            this.subApp.setModuleReference(this);
        }
        for (PortDispatchDescriptor prtDesc : mdd.getPortDescriptors()) {
            portMap.put(prtDesc.getInnerName(), prtDesc);
        }
        this.moduleContext = moduleContext;
        this.errorOutput = errorOutputStream;
        // The box location is reset to the name's location, which later error messages use through
        // getLocation().
        setLocation(name.getLocation());
        init();
    }
    
    /**
     * Collects implements entries depth-first. Each level is appended before the entries of the
     * interfaces it names. Example: if A implements B and B implements C, calling this on A yields
     * [B's entry, C's entry]. Recursion stops at an interface app whose implements list is empty.
     */
    private void getImplementsRecursively(App app, List<ImplementsItem> addToMe) {
    	List<ImplementsItem> thisLevel = app.getImplements();
    	addToMe.addAll(thisLevel);
    	for (ImplementsItem it : thisLevel)
    		getImplementsRecursively(it.getInterfaceApp(), addToMe);
    }

    /**
     * Each concrete instance must implement, directly or through a chain of interfaces, an
     * interface whose file name matches this reference's fileName under Util.equalsWithCase. If
     * there are no concrete instances, nothing is checked.
     */
    private void verifyConcreteSubAppsImplementInterface() throws TypecheckException {
        if (Util.isEmpty(concreteSubApps))
            return;

        for (final String name : concreteSubApps.keySet()) {
        	boolean foundInterface = false;
            App sub = concreteSubApps.get(name);
            List<ImplementsItem> interfaces = new ArrayList<ImplementsItem>();
            getImplementsRecursively(sub, interfaces);
        	// The loop does not stop at the first match; it only raises the flag.
        	for (ImplementsItem it : interfaces) {
	            if (Util.equalsWithCase(it.getFileName(), fileName))
	                foundInterface = true;
        	}
            // The first instance without a matching interface aborts typechecking with a message
            // naming both the instance and the interface file.
            if (!foundInterface)
                throw new TypecheckException(
                        this.getLocation(),
                        MessageFormat
                                .format(
                                        "Instance {0} does not implement interface {1}",
                                        name, fileName));
        }
    }

    /**
     * The order of steps matters: constants are overridden before any schema is examined, ports
     * are numbered in port-map order, output schemas are recomputed only after all bindings exist,
     * and capture checks come last because they read the finished bindings.
     */
    private void init() throws TypecheckException {
        //
        // Apply any constant overrides before type checking.
        //
        final Map<String, ConstantIr> constOverrides = moduleContext.getConstantOverrides();
        // Each override must name a constant the sub-app already defines. Its expression is parsed
        // in the owner app's expression context, so names in it resolve in the enclosing
        // application.
        if (!constOverrides.isEmpty()) {
            for (ConstantIr constIr : constOverrides.values()) {
                if (!subApp.hasConstant(constIr.getName())) {
                    throw new TypecheckException(constIr.name().getLocation(),
                            "Cannot override non-existing constant named " + constIr.getName());
                }
                
                subApp.overrideConstant(constIr.name().getLocated(), 
                        getOwnerApp().newExprContext().parse(constIr.expr().getLocated()), null);
            }
        }
        
        // Input and output ports are numbered separately and consecutively in port-map order, and
        // table bindings take no index. Example: bindings [input stream A, input table T, output
        // stream B, input stream C] give A input 0, C input 1 and B output 0.
        int inputPortCounter = 0;
        int outputPortCounter = 0;

        verifyConcreteSubAppsImplementInterface();
        for (PortDispatchDescriptor pdd : portMap.values()) {
            LocatedString nameInModule = pdd.getInnerName();
            LocatedString nameInThisApp = pdd.getOuterName();
            // Both names are required. This error carries no location.
            if (Util.isEmpty(nameInModule) || Util.isEmpty(nameInThisApp)) {
                throw new TypecheckException(
                        "Connection streams must be specified for module reference "
                                + this.getName());
            }
            // A name missing from the module is reported before a name missing from the enclosing
            // app.
            final Item itemInModule = subApp.getItem(nameInModule);
            final Item itemInThisApp = this.getOwnerApp().getItem(nameInThisApp);
            if (itemInModule == null) {
                throw new TypecheckException(
                        this,
                        MessageFormat
                                .format(
                                        "Reference to item {0} which is not defined in module \"{1}\"",
                                        nameInModule, fileName));
            }
            if (itemInThisApp == null) {
                throw new TypecheckException(this, MessageFormat.format(
                        "Unknown item \"{0}\"", nameInThisApp));
            }
            // Because && binds tighter than ||, this accepts only a pair of streams or a pair of
            // relations; a stream bound to a relation is rejected.
            if (!(itemInModule instanceof Stream && itemInThisApp instanceof Stream ||
                    itemInModule instanceof Relation && itemInThisApp instanceof Relation)) {
                throw new TypecheckException(
                        this,
                        MessageFormat
                                .format(
                                        "Item in module {0} is not of compatible type with item {1} in this application.",
                                        nameInModule, nameInThisApp));
            }
            // The dispatch kind, not the item type checked above, selects the wiring; any kind not
            // listed adds nothing.
            switch (pdd.dispatchesWhat()) {
            case INPUT_STREAM: {
                // The mapping treats the outer stream's schema as the destination and the module
                // stream's schema as the source. It uses flat-to-raw capture coercion and the
                // module's captured bindings, and its return value is not kept. The input-stream
                // check runs only after the mapping succeeds.
                final Stream streamInModule = subApp.getStream(nameInModule);
                final Stream streamInThisApp = getOwnerApp().getStream(nameInThisApp);
                // verify the mapping works
                FieldMapUtil.map(
                        getLocation(),
                        streamInThisApp.getSchema(), // destination
                        "module input port " + pdd.getOuterName(),
                        streamInModule.getSchema(), // source
                        streamInModule.getName(),
                        EnumSet.of(SchemaUtil.CoercionOptions.CAPTURE_FLAT_TO_RAW),
                        moduleContext.getCapturedSchemaBindings());
                if (!streamInModule.isInputStream()) {
                    throw new TypecheckException(
                            this,
                            MessageFormat
                                    .format(
                                            "On module reference {0}, Attempt to bind input stream \"{1}\" to a non input stream \"{2}\"",
                                            getName(), nameInThisApp, streamInModule
                                                    .getName()));
                }
                // The port keeps the outer stream and the inner stream's name, and is then
                // registered as a target of the outer stream so that stream lists this box among
                // its consumers.
                setInput(
                        inputPortCounter,
                        new InputPort(this, inputPortCounter, streamInThisApp, streamInModule
                                .getName()));
                // tell the stream about the new port
                getInput(inputPortCounter).getStream().addTarget(
                        getInput(inputPortCounter));
                ++inputPortCounter;
                break;
            }

            // The module table must be declared as input, and it is then checked against the outer
            // table under the captured bindings. The cast relies on input tables being
            // ImportQueryTable instances.
            case INPUT_TABLE:
                try {
                    AppQueryTable tableInThisApp = this.getOwnerApp().getTable(nameInThisApp);
                    AppQueryTable tableInModule = subApp.getTable(nameInModule);
                    if (!tableInModule.isInput()) {
                        throw new TypecheckException(
                                this,
                                MessageFormat
                                        .format(
                                                "Attempted to provide input for a non-input query table {0} in module {1}.",
                                                nameInModule, fileName));
                    }
                    ((ImportQueryTable) tableInModule).checkAsInputTable(
                            this.getLocation(), tableInThisApp, moduleContext.getCapturedSchemaBindings());
                } catch (TypecheckException ex) {
                    // Typecheck errors propagate unchanged. Other StreamBaseExceptions are wrapped
                    // so that init only throws TypecheckException.
                    throw ex;
                } catch (StreamBaseException ex) {
                    throw new TypecheckException(ex);
                }
                break;

            // The module stream must exist and be an output stream. The outer stream then takes
            // this box's output port as its source and receives a schema derived from the module
            // stream.
            case OUTPUT_STREAM: {
                Stream streamInModule = subApp.getStream(nameInModule);
                if (streamInModule == null) {
                    throw new TypecheckException(this,
                            MessageFormat.format(
                                    "On module reference {0}, stream {1} does not exist", getName(),
                                    nameInModule));
                }
                if (!streamInModule.isOutputStream()) {
                    throw new TypecheckException(
                            this,
                            MessageFormat
                                    .format(
                                            "On module reference {0}, Attempt to bind output stream \"{1}\" to a non output stream \"{2}\"",
                                            getName(), nameInThisApp, streamInModule
                                                    .getName()));
                }
                Stream streamInThisApp = this.getOwnerApp().getStream(nameInThisApp);
                setOutput(
                        outputPortCounter,
                        new OutputPort(this, outputPortCounter, streamInThisApp, streamInModule
                                .getName()));
                // tell the stream about the new port
                getOutput(outputPortCounter).getStream().setSource(
                        getOutput(outputPortCounter));
                
                Schema outSchema = streamInModule.getSchema();
                assert outSchema != null : MessageFormat.format(
                        "Stream {0} has no schema", streamInModule.getName());
                
                // Raw-to-flat capture coercion with the module's bindings turns the module's
                // output schema into the schema the enclosing app sees. This is the reverse of the
                // input direction.
                outSchema = SchemaUtil.computeOutputSchema(getLocation(),
                        new Schema[] { outSchema }, 
                        EnumSet.of(SchemaUtil.CoercionOptions.CAPTURE_RAW_TO_FLAT), 
                        moduleContext.getCapturedSchemaBindings(),
                        "Output stream " + streamInModule.getName()
                );
                
                // The outer stream also takes the module stream's human-readable name, which the
                // two-argument setSchema in updateOutputSchemas does not pass.
                streamInThisApp.setSchema(this.getLocation(), 
                        outSchema, streamInModule.getHumanReadableName());
                
                ++outputPortCounter;
                break;
            }

            // Exposes a module table to the enclosing app. The module table must be shared as
            // output, and the outer table must be an import table without an override. The outer
            // table then records the submodule as its source and takes the module table as its
            // override.
            case OUTPUT_TABLE:
                try {
                    AppQueryTable tableInModule = subApp.getTable(nameInModule);
                    AppQueryTable tableInThisApp = this.getOwnerApp().getTable(nameInThisApp);
                    if (!tableInModule.getVisibility().isSharedOutput()) {
                        throw new TypecheckException(this,
                                MessageFormat.format(
                                        "Attempted to access non-public table {0}",
                                        nameInModule));
                    }
                    if (!(tableInThisApp instanceof ImportQueryTable)) {
                        throw new TypecheckException(
                                this,
                                MessageFormat.format(
                                        "Attempted to override table {0} which is not an input table.",
                                        nameInThisApp, tableInThisApp));
                    }
                    final ImportQueryTable importTableInThisApp = (ImportQueryTable) tableInThisApp;
                    if (importTableInThisApp.getOverrideName() != null) {
                        throw new TypecheckException(
                                this,
                                MessageFormat.format(
                                        "Attempted to override table {0} which is already defined.",
                                        nameInThisApp));
                    }
                    
                    // The source path is the box name followed by the inner table name. Example:
                    // box M binding inner table T yields the path M, T.
                    final Path submoduleTablePath = new Path(this.getName(), nameInModule.getString());
                    final TableSourceDefinition tableSource =
                            new TableSourceDefinition(
                                   TableSourceType.SUBMODULE, submoduleTablePath);
                    importTableInThisApp.setTableSource(tableSource);
                    
                    // Hygienic modules pass the captured schema bindings along with the override
                    // table.
                    if (isHygienic()) {
                        importTableInThisApp.setOverrideTableHygienic(
                                tableInModule, moduleContext.getCapturedSchemaBindings());
                    } 
                    else {
                        importTableInThisApp.setOverrideTable(tableInModule);
                    }
                    
                } catch (StreamBaseException ex) {
                    // Every StreamBaseException raised in this branch, typecheck errors included,
                    // is wrapped in a new TypecheckException.
                    throw new TypecheckException(ex);
                }
                break;
            default: // ignore
                break;
            }
        }
        // With an error output named, the outer stream must exist and becomes this box's error
        // stream. The module app and every concrete instance each get an internal error stream.
        if (errorOutput != null) {
            final Stream streamInThisApp = this.getOwnerApp().getStream(
                    errorOutput);
            if (streamInThisApp == null) {
                throw new TypecheckException(this,
                        MessageFormat.format(
                                "Attempted to output error to non-existant stream {0}",
                                errorOutput));
            }
            setErrorStream(streamInThisApp);
            makeInnerErrorStream(subApp);
            if (!Util.isEmpty(concreteSubApps)) {
                for (App concreteSubApp : concreteSubApps.values())
                    makeInnerErrorStream(concreteSubApp);
            }
        }

        // Runs after every binding is in place, so each outer output stream ends up with the
        // schema derived from the current captured bindings.
        updateOutputSchemas();

        // Capture checks are skipped unless the containing app has a typecheck environment that
        // does not ignore unbound capture fields.
        App containingApp = moduleContext.getContainingApplication();
        if ((   containingApp != null)
            &&  (containingApp.getTypecheckEnv() != null)
            && !containingApp.getTypecheckEnv().ignoreUnboundCaptureFields()) {
            if (subApp != null)
                verifyAllCapturesBound(subApp);
            
            for (App concreteSubApp : concreteSubApps.values()) {
                 verifyAllCapturesBound(concreteSubApp);
            }            
        }
    }
    
    /*
     * Checks that every capture type used by the items of the given app is bound
     * by this module reference. Nested module references are checked recursively,
     * unless their modules are hygienic.
     */
    private void verifyAllCapturesBound(App app) throws TypecheckException {
        // Every check uses this reference's bindings, including checks on apps reached through
        // nested references. Items without a schema are skipped. Example: a stream whose schema
        // uses capture c, when the bindings have no c, fails with a message naming @c and the
        // stream.
        for (Item it : app.items()) {
            if (it instanceof TupleItem) {
                Schema schema = ((TupleItem) it).getSchema();
                if (schema != null)
                    for (String captureName : SchemaUtil.findCaptures(schema)) {
                        if (!getSchemaBindings().containsKey(captureName))
                            throw new TypecheckException(it.getLocation(),
                                    MessageFormat.format(
                                            "Capture type @{0} in {1} is not bound by any input",
                                            captureName, it.getName()));
                    }                        
            }
            if (it instanceof ModuleReference) {
                ModuleReference mr = (ModuleReference)it;
                // The nested reference's apps come from getAllSubApps, so for an interface they
                // are its concrete instances; hygienic ones are not descended into.
                for (App subApp : mr.getAllSubApps())
                    if (!subApp.getAnnotations().contains(App.AppAnnotation.HYGIENIC)) 
                        verifyAllCapturesBound(subApp);
            }
        }
    }

    /**
     * Create a hidden internal error stream and set it as the app's error output.
     */
    private static void makeInnerErrorStream(App subApp)
            throws TypecheckException {
        // The stream is anonymous and is marked as an explicit output stream before it becomes the
        // app's error output.
        Stream streamInModule = subApp.createAnonymousStream(
                "errorOutputStream", null);
        streamInModule.setExplicitOutputStream(true);
        subApp.setErrorOutputStream(streamInModule);
    }

    /**
     * Example: name M with refersTo Lib gives <module-reference name="M" refers-to="Lib"/>, and a
     * null refersTo gives <module-reference name="M"/>.
     */
    private static String makeModuleDescription(LocatedString name, String refersTo) {
        String refersToAttr = (refersTo == null) ?  "" : String.format(" refers-to=\"%s\"", refersTo);
        return String.format("<module-reference name=\"%s\"%s/>", name, refersToAttr);
    }

    /**
     * Recomputes the schema of each outer output stream from its module stream, using the same
     * raw-to-flat coercion and bindings as init, and leaves other bindings untouched. It relies on
     * init having already validated each output binding, because both streams are used without
     * null checks.
     */
    public void updateOutputSchemas() throws TypecheckException {
        for (PortDispatchDescriptor pdd : portMap.values()) {
            switch (pdd.dispatchesWhat()) {
            case OUTPUT_STREAM:
                LocatedString streamNameInThisApp = pdd.getOuterName();
                Stream streamInModule = subApp.getStream(pdd.getInnerName());
                Stream streamInThisApp = getOwnerApp().getStream(streamNameInThisApp);

                Schema outSchema = SchemaUtil.computeOutputSchema(getLocation(),
                        new Schema[] { streamInModule.getSchema() }, 
                        EnumSet.of(SchemaUtil.CoercionOptions.CAPTURE_RAW_TO_FLAT),
                        moduleContext.getCapturedSchemaBindings(), 
                        "output stream " + streamInModule.getName());
                streamInThisApp.setSchema(outSchema);

                break;
            case INPUT_STREAM:
            case INPUT_TABLE:
            case OUTPUT_TABLE:
                // no update needed
                break;
            default:
                // Only with assertions enabled does an unknown dispatch kind fail; otherwise it is
                // ignored.
                assert (false) : "Unsupported dispatch " + pdd.dispatchesWhat();
            }
        }
    }

    /**
     * Return the SB App that is referred to by this box, and included in the
     * containing application. If this method returns SB App x, then xml tags for x
     * would be contained by module-reference xml tags for this box.
     */
    public App getSubApp() {
        // May be null when the eight-argument constructor was given a null module.
        return subApp;
    }

    public boolean isExtensionPoint() {
        // A reference is an extension point exactly when the descriptor's multiplicity is
        // INTERFACE.
        return (mdd.getMultiplicityType() == MultiplicityIr.MultiplicityType.INTERFACE);
    }

    public LinkedHashMap<String, App> getExtensionPointSubApps() {
        // Returns the field itself rather than a copy.
        if (!isExtensionPoint()) {
            throw new IllegalStateException("This is not an extension point");
        }

        return this.concreteSubApps;
    }

    public Collection<App> getAllSubApps() {
        // SINGLE and CONCRETE both yield the one sub-app, while INTERFACE yields a read-only view
        // of the concrete instances. A multiplicity outside these falls out of the switch into the
        // exception.
        switch (mdd.getMultiplicityType()) {
        case SINGLE: /* fall thru */
        case CONCRETE:
            return Collections.singletonList(subApp);
        case INTERFACE:
            return Collections
                    .unmodifiableCollection(concreteSubApps.values());
        }
        throw new IllegalStateException("Unknown multiplicity type "
                + mdd.getMultiplicityType());
    }

    /**
     * @param name Name of a submodule
     * @return Filename for name if it is a submodule, or null if the concrete
     *         instances cannot be determined
     */
    public LocatedString getFilenameForConcreteSubApp(CharSequence name) {
        // A null name is looked up as a wrapped null. Instances are re-resolved from the owner's
        // parse context on each call, and a typecheck failure during that resolution returns null,
        // the same result as an unknown name.
        String strName = (null == name) ? null : name.toString();

        try {
            ConcreteInstanceSpecIr spec = mdd.getConcreteInstances(getOwnerApp().getAppParseContext())
                    .get(LocatedString.wrap(strName));
            return (spec == null) ? null : spec.getModule();
        } catch (TypecheckException e) {
            return null;
        }
    }
    
    /**
     * @return All possible outputs
     */
    public Map<LocatedString, PortDispatchDescriptor> getPortDescriptorMap() {
        // Read-only view of the live map, so later addPortDescription calls show through it.
        return Collections.unmodifiableMap(portMap);
    }

    /**
     * Prints the statement in this order: APPLY, optional PARALLEL, the multiplicity clause,
     * MODULE with the file and AS with the box name, an optional INSTANCES list, module
     * parameters, FROM and INTO bindings, an optional ERROR INTO, then a semicolon and a blank
     * line.
     */
    public void printStreamSQL(SQLRep rep) {
        rep.print("APPLY ");
        rep.increaseIndent();
        if (isParallel()) {
            rep.print("PARALLEL ");
        }
        // SINGLE prints no clause. CONCRETE prints the parallel count. INTERFACE prints only the
        // keyword, and its instances follow after the module name.
        switch (this.getMultiplicityType()) {
        case SINGLE:
            break;
        case CONCRETE:
            rep.print(" USING CONCRETE ");
            rep.print(this.getParallelCount()).print(" ");
            break;
        case INTERFACE:
            rep.print(" USING INTERFACE ");
        }
        rep.print("MODULE ").printStringLiteral(fileName);
        rep.print(" AS " + this.getName());
        switch (this.getMultiplicityType()) {
        case INTERFACE:
            try {
                // The local map shadows the field and is resolved again from the owner's parse
                // context.
                LinkedHashMap<LocatedString, ConcreteInstanceSpecIr> concreteSubApps = mdd
                        .getConcreteInstances(getOwnerApp().getAppParseContext());
                // The header appears only for a non-empty instance list. The indent is widened by
                // the header's width so continuation lines align under the first entry. Commas go
                // between entries only: with three instances, a comma and newline follow the first
                // and second.
                if (!Util.isEmpty(concreteSubApps)) {
                    rep.println().print("INSTANCES ");
                }
                int i = 0;
                rep.increaseIndent("INSTANCES ".length());
                for (LocatedString name : concreteSubApps.keySet()) {
                    rep.printStringLiteral(concreteSubApps.get(name).getModule()).print(
                            " AS ").printStringLiteral(name);
                    rep.printLocatedStringParams(concreteSubApps.get(name).getParams());
                    if (i != (concreteSubApps.size() - 1)) {
                        rep.println(", ");
                    }
                    ++i;
                }
                rep.decreaseIndent("INSTANCES ".length());
            } catch (StreamBaseException ex) {
                // A resolution failure becomes a line warning in the output instead of aborting
                // the print.
                rep.addLineWarning(ex.getMessage());
            }
            break;
        default:
            break;
        }
        // Module-scope parameter values come from the module context and print after any instance
        // list.
        rep.printLocatedStringParams(moduleContext
                .getModuleScopeParameterValues().getMap());

        // Inputs (streams and tables) go under FROM and outputs under INTO, each in port-map
        // order.
        List<PortDispatchDescriptor> inputs = new ArrayList<PortDispatchDescriptor>();
        List<PortDispatchDescriptor> outputs = new ArrayList<PortDispatchDescriptor>();
        for (PortDispatchDescriptor binding : portMap.values()) {
            switch (binding.dispatchesWhat()) {
            case INPUT_STREAM:
            case INPUT_TABLE:
                inputs.add(binding);
                break;
            case OUTPUT_STREAM:
            case OUTPUT_TABLE:
                outputs.add(binding);
            }
        }
        printSQLBindings(rep, "FROM", inputs);
        printSQLBindings(rep, "INTO", outputs);
        // The error clause prints only when init set an error stream.
        if (this.getErrorStream() != null) {
            rep.println().print("ERROR INTO ").print(
                    this.getErrorStream().getName());
        }
        // Matches the indent increase made after APPLY.
        rep.decreaseIndent();
        rep.println(";");
        rep.println();
    }

    private void printSQLBindings(SQLRep rep, String fromOrInto,
            List<PortDispatchDescriptor> bindings) {
        // Bindings whose outer item is missing are skipped. The keyword is printed only before the
        // first binding actually written, so if every binding is skipped, nothing is printed for
        // that list. The visitor declares RuntimeException, so visiting needs no checked-exception
        // handling.
        if (!bindings.isEmpty()) {
            boolean first = true;
            for (PortDispatchDescriptor bind : bindings) {
                if (getOwnerApp().getItem(bind.getOuterName()) == null) {
                    continue; // skip bindings whose outer item no longer exists
                }
                if (first) {
                    rep.println();
                    rep.print(fromOrInto).print(" ");
                    first = false;
                } else {
                    rep.print(", ");
                }
                bind
                        .visit(new PortDispatchVisitor<RuntimeException>() {
                            @Override
                            public void visitBasicInputTable(
                                    BasicInputTableDispatch disp) {
                                visitDefault(disp);
                            }

                            @Override
                            public void visitBasicOutput(
                                    BasicOutputStreamDispatch disp) {
                                visitDefault(disp);
                            }

                            @Override
                            public void visitBasicOutputTable(
                                    BasicOutputTableDispatch disp) {
                                visitDefault(disp);
                            }

                            @Override
                            public void visitBroadcast(
                                    BroadcastStreamDispatch disp) {
                                // Broadcast, numerical, round-robin and name dispatch append a
                                // USING clause after the basic pair, and only numerical and name
                                // include their key.
                                visitDefault(disp);
                                rep.print(" USING broadcast ");
                            }

                            @Override
                            public void visitNumerical(
                                    NumericalStreamDispatch disp) {
                                visitDefault(disp);
                                rep.print(" USING numerical ON ").print(
                                        disp.getKey());
                            }

                            @Override
                            public void visitRoundRobin(
                                    RoundRobinStreamDispatch disp) {
                                visitDefault(disp);
                                rep.print(" USING round_robin ");
                            }

                            @Override
                            public void visitName(NameStreamDispatch disp) {
                                visitDefault(disp);
                                rep.print(" USING name ON ").print(
                                        disp.getKey());
                            }

                            @Override
                            public void visitSingleton(
                                    SingletonStreamDispatch disp) {
                                visitDefault(disp);
                            }

                            // Every dispatch kind prints the mangled inner name, an equals sign
                            // and the outer stream name.
                            public void visitDefault(
                                    PortDispatchDescriptor disp) {
                                rep.printIdentifier(
                                        SQLRep.mangleStreamName(disp
                                                .getInnerName())).print(" = ")
                                        .printStreamName(disp.getOuterName());
                            }
                        });
            }
        }
    }

    /**
     * This assumes that the knowledge of how a box wires up its inputs and
     * outputs has already been setup inside the PortDispatchDescriptor. Do not
     * use this method unless you know what you are doing.
     */
    public void addPortDescription(PortDispatchDescriptor portDescription) {
        // Only records the descriptor: init runs only from the constructors, so no port is created
        // and nothing is typechecked here. The assertion requires a new inner name; with
        // assertions off, a duplicate replaces the earlier binding.
        PortDispatchDescriptor ret = this.portMap.put(portDescription
                .getInnerName(), portDescription);
        assert (ret == null);
    }

    /** @return The filename of the application module reference */
    public String getFileName() {
        return this.fileName;
    }

    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O context)
            throws E {
        // Double dispatch: the visitor's module-reference callback receives this box and the
        // caller's context.
        visitor.visitModuleReference(this, context);
    }

    @Override
    public String describeType() {
        return "module reference";
    }

    public CapturedSchemas getSchemaBindings() {
        // These bindings are the ones verifyAllCapturesBound tests every captured name against.
        return moduleContext.getCapturedSchemaBindings();
    }

    public boolean isHygienic() {
        // An extension point with no concrete instances counts as hygienic. Otherwise the first
        // instance in insertion order decides for all of them. Any other reference uses the
        // sub-app's annotation.
        if (this.isExtensionPoint()) {
            if (Util.isEmpty(this.concreteSubApps))
                return true;
            return this.concreteSubApps.values().iterator().next()
                    .hasAnnotation(App.AppAnnotation.HYGIENIC);
        }

        return subApp.hasAnnotation(App.AppAnnotation.HYGIENIC);
    }
}
