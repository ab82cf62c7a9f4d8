/*
 * Represents an operator box in an application graph, holding its data constructs by id, its
 * operator dynamic variables and its typecheck result. The constructors attach one input port and
 * one output port per given stream, in stream order. expand either returns nothing when errors
 * exist, hands the work to TypecheckInfo, or replaces the operator with a ModuleReference. That
 * reference wraps a new sub-application built by transformIntoModule. The sub-application holds
 * copies of the operator's streams and dynamic variables, plus a clone of the operator marked
 * forceExpand. The flag makes the clone expand directly instead of being wrapped again.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A StreamBase Operator.
 */
public final class Operator extends Box {
    /**
     * Keyed by data id. The TreeMap makes getDatas and toString list entries in sorted id order.
     */
    private final Map<String, Data> datarefs = new TreeMap<String, Data>();
    private final LocatedString type;
    private final List<OperatorDynamicVariable> dynvars = new ArrayList<OperatorDynamicVariable>();

    /**
     * Must be non-null, as the constructors assert or dereference it. The storage method is read
     * from it once, at construction.
     */
    private final TypecheckInfo typecheckInfo;
    private final StorageMethod storageMethod;
    /**
     * When true, expand skips the submodule wrapping and calls typecheckInfo.expand directly. Only
     * the public cloning constructor sets it.
     */
    private boolean forceExpand = false;
    
    public Operator(App inApp, LocatedString name, LocatedString type, TypecheckInfo ti,
                    Stream[] inputStreams, Stream[] outputStreams) throws TypecheckException {
        // Convenience form with no dispatch descriptor, no dynamic variables and no description.
        // Tuple handles are derived from the input streams.
        this(inApp, name, null, type, ti,
                        inputStreams, App.tupleHandlesForStreams(inputStreams), outputStreams,
                        null, null);
    }
                
    public Operator(App ownerApp, LocatedString name, ModuleDispatchDescriptor ppd, LocatedString type, TypecheckInfo ti,
                    Stream[] inputStreams, TupleHandle[] inputTupleHandles, Stream[] outputStreams,
                    List<OperatorDynamicVariable> dynvars, String description) {
        super(ownerApp, name, description, ppd);
        assert ti != null;
        this.type = type;
        this.typecheckInfo = ti;
        this.storageMethod = typecheckInfo.getDataStorageMethod();

        // inputTupleHandles must be at least as long as inputStreams. Port i pairs stream i with
        // handle i.
        for (int i = 0; i < inputStreams.length; i++) {
            setInput(i, new InputPort(this, i, inputStreams[i], inputTupleHandles[i]));
        }
        for (int i = 0; i < outputStreams.length; i++) {
            setOutput(i, new OutputPort(this, i, outputStreams[i]));
        }

        // A null list means no dynamic variables. Otherwise the elements are copied into this
        // operator's own list.
        if (dynvars != null) {
            this.dynvars.addAll(dynvars);
        }        
    }
            
    /**
     * Rebuilds src inside ownerApp with remapped streams, sharing src's type, typecheck info and
     * Data objects. src.getInput(i) must exist for every i in subInputs, because each new input
     * port reuses src's tuple handle. dynvars must not be null here.
     */
    private Operator(App ownerApp, Operator src, Stream[] subInputs, Stream[] subOutputs, List<OperatorDynamicVariable> dynvars)
        throws StreamBaseException
    {
        super(ownerApp, src.getLocatedName(), src.describe(), src.getParallelDescriptor());
        this.type = src.type;
        this.dynvars.addAll(dynvars);
        this.typecheckInfo = src.typecheckInfo;
        this.storageMethod = typecheckInfo.getDataStorageMethod();

        // Copies the map entries only, so both operators refer to the same Data instances.
        this.datarefs.putAll(src.datarefs);

        for (int i = 0; i < subInputs.length; i++) {
            setInput(i, new InputPort(this, i, subInputs[i], src.getInput(i).getTupleHandle()));
        }
        for (int i = 0; i < subOutputs.length; i++) {
            setOutput(i, new OutputPort(this, i, subOutputs[i]));
        }
    }
    
    public Operator (App subApp, Operator operator, Stream[] subInputs, Stream[] subOutputs, List<OperatorDynamicVariable> subDynVars, boolean forceExpand) throws StreamBaseException {
    	// Delegates to the private copy constructor, then stores the flag. transformIntoModule
    	// passes true here, so the clone inside the sub-app expands through typecheckInfo.
    	this(subApp, operator, subInputs, subOutputs, subDynVars);
    	this.forceExpand = forceExpand;
    }
    
    
    
    public List<OperatorDynamicVariable> getDynamicVariables() {
        // Read-only view; changes go through the constructors only.
        return Collections.unmodifiableList(dynvars);
    }
    
    public Data getData(String id) {
        return datarefs.get(id);
    }
    
    public String getType() {
        return Loc.unwrap(type);
    }

    public StorageMethod getStorageMethod() {
        return storageMethod;
    }

    public boolean hasData(String id) {
        Data data = getData(id);
        return data != null;
    }
    
    /**
     * Unlike getData, which returns null, a missing id becomes a TypecheckException. It is raised
     * at this operator's location and names the operator and the id.
     */
    public Data getRequiredData(String id) throws TypecheckException {
        Data data = getData(id);
        if (data == null)
            throw new TypecheckException(getLocation(), 
                    Msg.format(Messages.getString("App.Operator.UnspecifiedDataConstructException"),
                               getName(), id));
        return data;
    }
    
    public void putRequiredData(String id, Data data) throws StreamBaseException {
        assert data != null;
        // Each id may be registered once. put returns the earlier entry, and a non-null result
        // triggers the duplicate exception.
        if (datarefs.put(id, data) != null)
            throw new StreamBaseException(Msg.format(Messages.getString("App.Operator.DuplicateDataConstructException"),
                    id));       
    }
    
    @Override
    public List<Item> expand(App app) throws TypecheckException {
        // Returns null, meaning no items, when this operator's typecheck or the enclosing app has
        // recorded errors.
        if (typecheckInfo.getHasErrors() || !app.getErrors().isEmpty())
            return null;
        
        // A parallel operator, or any multiplicity other than SINGLE, is replaced by a single
        // module reference. That happens only after every Data passes the parallelization check.
        if (isParallel() || getMultiplicityType() != MultiplicityIr.MultiplicityType.SINGLE) {
            List<Item> ret = new ArrayList<Item>();
            ret.add(transformIntoParallelModule(app));
            return ret;
        } else {
        	// Example: for an original operator whose typecheckInfo asks for a submodule,
        	// forceExpand is false, so it is wrapped. Its clone inside the sub-app has forceExpand
        	// true and reaches the else branch instead.
        	if (typecheckInfo.expandInSubmodule() && !forceExpand) {
        		List<Item> ret = new ArrayList<Item>();
                ret.add(transformIntoModule(app));
                return ret;
        	} else {
        		assert typecheckInfo != null : Msg.format("Operator {0} should have been typechecked already", getName());
            return typecheckInfo.expand(this, app);
        	}
        }
    }
    
    /**
     * Mirrors one module dynamic variable of the outer app inside subApp. It registers how the
     * outer update stream is dispatched into the module. SINGLE multiplicity adds a singleton
     * dispatch, CONCRETE adds a broadcast dispatch, and any other type adds no port.
     */
    private void transformIntoSubModuleDynVar(ModuleDynamicVariable origDV,
    			App subApp, ModuleDispatchDescriptor refParallel) throws StreamBaseException 
    {
   	
    	//create a clone of the module-dynvar in the sub-app 
    	DynamicVariable newDV = subApp.addModuleDynamicVariable(origDV.getTupleFieldRef(), 
    																origDV.getInitialExpr(), 
    																origDV.getStorageMethod());
        // The outer update stream's name and schema are reused for the sub-app stream and for both
        // ends of the dispatch port.
        Stream s = origDV.ensureUpdateStreamExists();
        
        //feed the clone from a matching update stream in the sub-app and register its dispatch
        Stream subStream = subApp.addStream(s.getLocatedName(), s.getSchema(), null);
    	// The new stream only feeds the cloned variable, so it is kept off the module's outputs.
    	subStream.setExcludeAsOutputStream(true);
        newDV.addSetter(subStream);
    	switch (refParallel.getMultiplicityType()) {
    	case SINGLE:
	    	//add the respective singleton stream dispatch to our descriptor
	        refParallel.addPort(new ModuleDispatchDescriptor.SingletonStreamDispatch(s.getLocatedName(), 
	        										s.getLocatedName()));
	        break;
    	case CONCRETE:
    		//add s as a broadcast stream dispatch to the descriptor
	        refParallel.addPort(new ModuleDispatchDescriptor.BroadcastStreamDispatch(s.getLocatedName(), 
	        										s.getLocatedName()));
	        break;
    	default:
    		break;
    	}
    }

    /**
     * Any Data that reports it cannot run in parallel aborts with an exception naming the
     * operator. This check runs before transformIntoModule resets the dispatch descriptor.
     */
    private ModuleReference transformIntoParallelModule(App inApp) throws TypecheckException {
        for (Data dat : datarefs.values()) {
            if (!dat.canBeTransformedIntoParallelOperator()) {
                throw new TypecheckException(getLocation(), Msg.format(Messages.getString("App.Operator.CannotBeParallelizedException"),
                                             getName()));
            }
        }
        
        return transformIntoModule(inApp);
    }
    
    private ModuleReference transformIntoModule(App inApp) throws TypecheckException {
        // The descriptor must be saved before the reset, because it travels with the returned
        // ModuleReference. The operator itself is left non-parallel.
        ModuleDispatchDescriptor refParallel = getParallelDescriptor(); // save parallel op info for later
        setDispatchDescriptor(App.NO_PARALLELISM); // reset pp on original op
        
        // Paired with popPseudoModule in the finally block, so the parse context stays balanced
        // even when building the sub-app fails.
        inApp.getAppParseContext().pushPseudoModule();

        // Construct a fake file name for the transformed operator.
        String fakeFilename = inApp.getFilename() + "." + getName();
        
        try {
            App subApp = new App(inApp.getAppParseContext(), fakeFilename,
                                 new ModuleParseContext(refParallel.isParallel() ? 2 : 0)) {
                // The sub-app reports this operator's location, so messages about the generated
                // module point at the operator.
                @Override
                public Location getLocation() {
                    return Operator.this.getLocation();
                }
            };
                                                                     
            subApp.setModuleStorageMethod(getStorageMethod());
            subApp.setDataDistributionPolicy(inApp.getDataDistributionPolicy());
            // Imports the outer app's content under the operator's name, so streams that already
            // exist there are found by name below.
            subApp.importEverything(inApp, null, null, LocatedString.wrap(getName(), typecheckInfo.getLocation()), true);
    
            // Numbers the dispatch labels "input 0", "input 1", and so on, one per operator
            // dynamic variable, in list order.
            int port = 0;
            
            // Add additional inputs and outputs as needed for any references to
            // streams elsewhere in the application.
            Stream[] subInputs = new Stream[getInputCount()];
            // An input stream already provided by the import is reused. Otherwise an explicit
            // input stream is created with the same name, schema and tuple handle.
            for (int i = 0; i < getInputCount(); i++) {
                Stream inputStream = getInput(i).getStream();
                subInputs[i] = subApp.getStream(inputStream.getName());
                if (subInputs[i] == null) {
                    subInputs[i] = new Stream(subApp, inputStream.getLocatedName(), inputStream.getSchema());
                    subInputs[i].setTupleHandle(inputStream.getTupleHandle());
                    subInputs[i].setSchema(inputStream.getSchema());
                    subInputs[i].setExplicitInputStream(true);
                    subApp.addStream(subInputs[i]);
                }
            }
    
            Stream[] subOutputs = new Stream[getOutputCount()];
            // Same as the inputs, except missing streams become explicit output streams.
            for (int i = 0; i < getOutputCount(); i++) {
                Stream outputStream = getOutput(i).getStream();
                subOutputs[i] = subApp.getStream(outputStream.getName());
                if (subOutputs[i] == null) {
                    subOutputs[i] = new Stream(subApp, outputStream.getLocatedName(), outputStream.getSchema());
                    subOutputs[i].setTupleHandle(outputStream.getTupleHandle());
                    subOutputs[i].setExplicitOutputStream(true);
                    subApp.addStream(subOutputs[i]);
                }
            }
    
            // Set up dynvars. Each operator dynvar gets a setter stream in the
            // sub-app, fed by a dispatch from the original setter stream.
            
            List<OperatorDynamicVariable> subDynVars = new ArrayList<OperatorDynamicVariable>();
            
            for (OperatorDynamicVariable dynvar : dynvars) {
                // Find or create the setter stream in the sub-app...
                Stream subStream = subApp.getStream(dynvar.getSetterStream().getLocatedName());
                // A setter stream is created once per name. Dynamic variables that share a setter
                // stream therefore share the sub-app stream too.
                if (subStream == null) {
                    subStream = new Stream(subApp, dynvar.getSetterStream().getLocatedName());
                    subStream.setSchema(dynvar.getSetterStream().getSchema());
                    subStream.setExcludeAsOutputStream(true);
                    subApp.addStream(subStream);
                }
                
                // The clone keeps the original's name, initial expression, tuple handle, setter
                // expression and storage method, but is bound to the sub-app setter stream.
                OperatorDynamicVariable subDynVar = new OperatorDynamicVariable(
                		subApp, dynvar.getLocatedName(), dynvar.getInitialExpr(),
                		dynvar.getTupleHandle(), subStream.getName(), 
                		dynvar.getSetterExpression(),
                		dynvar.getStorageMethod()); 
                subDynVars.add(subDynVar);
       
                // and add a dispatch from it to connect up with the module-global stream.
                LocatedString inName = dynvar.getSetterStream().getLocatedName();
                // Setter tuples are broadcast by default. SINGLE multiplicity uses a simple
                // dispatch instead, as there is a single instance to feed.
                Loc<ModuleDispatchDescriptor.DispatchType> dispatch = Loc.wrap(ModuleDispatchDescriptor.DispatchType.BROADCAST, getLocation());
                
                if(refParallel.getMultiplicityType() == MultiplicityIr.MultiplicityType.SINGLE) {
                    dispatch = Loc.wrap(ModuleDispatchDescriptor.DispatchType.SIMPLE, getLocation());;
                }
                refParallel.addInputStreamDispatch(null, inName, inName, dispatch, null, "input " + port++);
            }
            
            // Clone the module dynvars into the sub-app and dispatch their
            // update streams into it.
            for (ModuleDynamicVariable dynvar : inApp.moduleDynamicVariables()) {
            	transformIntoSubModuleDynVar(dynvar, subApp, refParallel);
            }
            
            // Add a clone of original operator that points at the newly-added
            // inputs and outputs.
            Operator subOperator = new Operator(subApp, this, subInputs, subOutputs, subDynVars, true);
            subApp.addOperator(subOperator);
            
            LocatedString moduleName;
            // The module takes the operator's name unless the descriptor overrides it. An override
            // keeps the operator's name location.
            if (refParallel.getNameOverride() == null) {
                moduleName = getLocatedName();
            } else {
                moduleName = LocatedString.wrap(refParallel.getNameOverride(), getLocatedName());
            }
            
            // adjust "hidden" dispatcher ports for various streams:
            refParallel.resolveSingleStreamCase(subApp);
            
            // The error stream name is passed only when the operator has an error port, and null
            // otherwise.
            ModuleReference ref = new ModuleReference(inApp, moduleName, subApp,
                                                      refParallel,
                                                      hasErrorPort() ? getErrorStream().getLocatedName() : null);
            return ref;
        } catch (StreamBaseException ex) {
            // Failures while building the sub-app surface as typecheck errors. The finally block
            // still pops the pseudo-module.
            throw new TypecheckException(ex);
        } finally {
            inApp.getAppParseContext().popPseudoModule();
        }
    }
    
    public TypecheckInfo getTypecheckInfo() {
        return typecheckInfo;
    }

    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor,
                                               O visitContext) throws E
    {
        // Double dispatch: the visitor's operator-specific method receives this instance.
        visitor.visitOperator(this, visitContext);
    }

    @Override
    public String describeType() {
        return getType();
    }

    public Collection<Data> getDatas() {
        // Returns the live values view of the map, in id order.
        return this.datarefs.values();
    }

    @Override
    public String toString() {
        return "Operator [datarefs=" + datarefs + ", type=" + type
                        + ", dynvars=" + dynvars + ", typecheckInfo="
                        + typecheckInfo + ", forceExpand=" + forceExpand + "]"
                        + "->" + super.toString();
    }
}
