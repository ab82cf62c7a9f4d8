/*
 * Gives an operator typechecker its view of one operator. Subclasses supply the input tuples and
 * schemas, output schemas, data constructs and base expression contexts. This class keeps the
 * operator's name, IR and schema provider, and derives counts and the location from them. It also
 * builds input-aware expression contexts. Each such context starts from a fresh newExprContext and
 * then has input fields registered under a qualifier, so contexts never share added fields. The
 * owning App is the only mutable state and is null until setOwnerApp is called.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.ir.parameters.OpParamsIr;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Data;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

/**
 * What an operator typechecker sees of the operator being checked: its parameters, its input
 * tuples and output schemas, the data constructs it uses, and expression contexts in which its
 * inputs' fields are named.
 */
public abstract class TypecheckingContext implements LocatedItem {

    private final LocatedString name;
    private final OperatorIr operatorIr;
    private final SchemaUtil.SchemaProvider schemaProvider;

    /**
     * The name may be null; getLocation handles that case.
     */
    protected TypecheckingContext(LocatedString name, OperatorIr operatorIr, SchemaUtil.SchemaProvider schemaProvider) {
        this.name = name;
        this.operatorIr = operatorIr;
        this.schemaProvider = schemaProvider;
    }

    public abstract Schema getInputSchema(int port);

    public abstract TupleItem getInputTupleItem(int port);

    public abstract TupleItem[] getInputTupleItems();

    public abstract Schema[] getInputSchemas();

    /** The schema of the stream on the output port, or null when there is none yet. */
    public abstract Schema getOutputSchema(int port);

    /**
     * True when the operator names a data construct with this name; getRequiredData reports an
     * error instead when it is missing.
     */
    public abstract boolean hasData(String name);

    /** The data construct (query table, lock set...) the operator names; an error when it is missing. */
    public abstract Data getRequiredData(String name) throws TypecheckException;

    /** A context with the application's names (constants, dynamic variables...) but no input fields. */
    public abstract ExprContext newExprContext();

    public abstract ExprContext newExprContextWithNoDynamicVariables();

    public abstract TypecheckEnv getTypecheckEnv();

    /** The operator's name, with its location. */
    public LocatedString getName() {
        return name;
    }

    /**
     * Unlike the final fields, this is set after construction and may be replaced later.
     */
    private com.melnodor.sb.runtime.App ownerApp;

    /** The application the operator belongs to (null until set). */
    public com.melnodor.sb.runtime.App getOwnerApp() {
        return ownerApp;
    }

    public void setOwnerApp(com.melnodor.sb.runtime.App app) {
        this.ownerApp = app;
    }

    /**
     * Returns the same value as getName.
     */
    public LocatedString getLocatedName() {
        return name;
    }

    public OperatorIr getOperatorIr() {
        return operatorIr;
    }

    public OpParamsIr getParams() {
        return operatorIr.getOpParams();
    }

    public SchemaUtil.SchemaProvider getSchemaProvider() {
        return schemaProvider;
    }

    public Location getLocation() {
        // A null name gives Location.NOWHERE, so callers always get a location.
        return name == null ? Location.NOWHERE : name.getLocation();
    }

    public int getInputCount() {
        // The count is the length of the subclass's tuple item array, not a value stored here.
        return getInputTupleItems().length;
    }

    public int getOutputCount() {
        // Counted from the IR's output ports, so it does not depend on whether output schemas
        // exist yet.
        return operatorIr.outputPorts().size();
    }

    /** A context where the fields of input port i are named, bare or qualified by inputN. */
    public ExprContext newExprContextForInput(int port) {
        return newExprContextForInput(port, ExprContext.defaultInputName(port));
    }

    /** A context where the fields of input port i are named, bare or qualified by qualifier. */
    public ExprContext newExprContextForInput(int port, String qualifier) {
        ExprContext ret = newExprContext();
        // The input's fields are added to a freshly built context, so this call cannot affect
        // other contexts.
        ret.addFieldReferences(qualifier, getInputTupleItem(port));
        return ret;
    }

    /** Like {@link #newExprContextForInput(int, String)}, for expressions over groups of tuples. */
    public AggregateContext newAggrExprContextForInput(int port, String qualifier) {
        // Wraps a fresh base context in an AggregateContext before the fields are added, so
        // aggregate functions become available alongside the input's fields.
        AggregateContext ret = new AggregateContext(newExprContext());
        ret.addFieldReferences(qualifier, getInputTupleItem(port));
        return ret;
    }

    /**
     * A context where the fields of every input are named, qualified by the input's name
     * (prefix followed by the 1-based port number, or inputN when prefix is null).
     */
    public ExprContext newExprContextWithAllInputs(String prefix) {
        ExprContext ret = newExprContext();
        for (int i = 0; i < getInputCount(); i++)
            ret.addFieldReferences(prefix == null ? ExprContext.defaultInputName(i) : prefix + (i + 1), getInputTupleItem(i));
        return ret;
    }
}
