/*
 * Supplies a typecheck context for one operator, built from its app, input and output streams,
 * named shared data and operator dynamic variables. The constructor wraps each input's schema in
 * an InputTupleItem with its own TupleHandle. A null stream or schema is replaced by the empty
 * schema, so input schema accessors never return null. Expression contexts come from the app, and
 * the full variant also registers the operator's dynamic variables and the module variables.
 * Shared data is looked up by name, and the required variant throws TypecheckException when the
 * name is absent.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.Data;
import com.melnodor.sb.runtime.OperatorDynamicVariable;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.List;
import java.util.Map;

/** 
 * The typechecking context for an operator.
 */
public class OpTypecheckContext extends TypecheckingContext {

    private final App app;
    private final TupleItem[] inputItems;
    private final Stream[] outputStreams;
    private final Map<String, Data> dataRefs;
    private final List<OperatorDynamicVariable> opDynVars;

    public OpTypecheckContext(App app, LocatedString name,
            Stream[] inputStreams, Stream[] outputStreams, OperatorIr op,
            Map<String, Data> dataRefs, 
            List<OperatorDynamicVariable> opDynVars) {
        super(name, op, app);
        this.app = app;
        this.outputStreams = outputStreams;
        this.dataRefs = dataRefs;
        this.opDynVars = opDynVars;
        
        inputItems = new TupleItem[inputStreams.length];
        for (int i = 0; i < inputItems.length; i++) {
            Schema schema = null;
            if (inputStreams[i] != null) {
                schema = inputStreams[i].getSchema();
            }
            schema = Util.coalesce(schema, Schema.EMPTY_SCHEMA);
            // Each port gets a distinct debug name, such as "InputPort1_" followed by the operator
            // name for port 1.
            inputItems[i] = new InputTupleItem(schema, "InputPort"+i + "_" + getName());
        }
    }
    
    /**
     * The handle is created once per port, so repeated calls return the same TupleHandle for that
     * input.
     */
    private static class InputTupleItem implements TupleItem {
        private final Schema schema;
        private final TupleHandle handle;
        public InputTupleItem(Schema schema, String tupleHandleDebugName) {
            this.schema = schema;
            this.handle = new TupleHandle(tupleHandleDebugName);
        }
        @Override
        public Schema getSchema() {
            return this.schema;
        }
        @Override
        public TupleHandle getTupleHandle() {
            return this.handle;
        }
    }

    @Override
    public Schema getInputSchema(int i) {
        // A port index outside the input array throws ArrayIndexOutOfBoundsException.
        return inputItems[i].getSchema();
    }
    @Override
    public TupleItem getInputTupleItem(int i) {
        return inputItems[i];
    }
    @Override
    public TupleItem[] getInputTupleItems() {
        // The internal array itself is returned, so writes by a caller change this context's
        // inputs.
        return inputItems;
    }
    
    @Override
    public Schema[] getInputSchemas() {
        Schema[] ret = new Schema[getInputCount()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = getInputSchema(i);
        }
        return ret;
    }
    
    @Override
    public Schema getOutputSchema(int port) {
        // Returns null for a port beyond the output count or an unconnected output.
        if (port < getOutputCount() && outputStreams[port] != null) {
            return outputStreams[port].getSchema();
        }
        return null;
    }
  
    @Override
    public boolean hasData(String name) {
        return dataRefs.containsKey(name);
    }
    
    @Override
    public Data getRequiredData(String name) throws TypecheckException {
        // A key mapped to null is treated the same as a missing key.
        Data ret = dataRefs.get(name);
        if (ret == null) {
            throw new TypecheckException(getParams(), Msg.format("Cannot find the required shared data construct \"{0}\"", name));
        }
        return ret;
    }
 
    @Override
    public final ExprContext newExprContext() {
        // Every call yields a fresh context, with dynamic variables registered before module
        // variables.
        ExprContext newCtxt = app.newExprContext();
        addOperatorDynamicVariables(newCtxt);
        addModuleVariables(newCtxt);
        return newCtxt;
    }
    
    @Override
    public final ExprContext newExprContextWithNoDynamicVariables() {
        return app.newExprContext();
    }
    
    private void addModuleVariables(ExprContext exprCtxt) {
        app.defineModuleVariables(exprCtxt);
    }
    
    private void addOperatorDynamicVariables(ExprContext exprCtxt) {
        for (OperatorDynamicVariable dynvar : opDynVars) {
            // the field ref takes the variable name as its string form
            CExpr ref = dynvar.getTupleFieldRef();
            // The shared field reference is mutated on every newExprContext call, giving it the
            // variable's name as its string form.
            ref.setStringRep(dynvar.getName());
            exprCtxt.addDynamicVariable(dynvar.getName(), ref);
        }
    }
    
    public App getApp() {
        return app;
    }
    
    @Override
    public TypecheckEnv getTypecheckEnv()
    {
        return app.getTypecheckEnv();
    }

    /**
     * Handles are returned in port order, matching the input tuple items.
     */
    public TupleHandle[] getInputHandles() {
        TupleHandle[] ret = new TupleHandle[getInputCount()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = getInputTupleItem(i).getTupleHandle();
        }
        return ret;
    }
    
    @Override
    public Location getLocation() {
        // Locations for this context's errors come from the operator parameters.
        return getParams().getLocation();
    }
}
