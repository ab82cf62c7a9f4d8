package com.melnodor.sb.eventflow;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ParseDescriptor;
import com.melnodor.sb.ir.parameters.IStorageMethodParamOwner;
import com.melnodor.sb.ir.parameters.OpParamsIr;
import com.melnodor.sb.operator.PortMismatchException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.ParamMap;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Operator-specific portion of typechecking.
 */
public abstract class OpTypechecker implements LocatedItem {

    /**
     * Lookup ignores case, so "Filter" and "FILTER" both map to FilterTypechecker. A null type
     * string throws NullPointerException here.
     */
    private static final TypeCheckersRegistry registry = new TypeCheckersRegistry() {
        // Each call builds a new instance, so every operator gets its own error list and context.
        public OpTypechecker getTypechecker(String type) {
            OpTypechecker typechecker = null;
            if (type.equalsIgnoreCase("lock"))
                typechecker = new LockTypechecker();
            else if (type.equalsIgnoreCase("aggregate"))
                typechecker = new AggregateTypechecker();
            else if (type.equalsIgnoreCase("bsort"))
                typechecker = new BSortTypechecker();
            else if (type.equalsIgnoreCase("delay"))
                typechecker = new DelayTypechecker();
            else if (type.equalsIgnoreCase("filter"))
                typechecker = new FilterTypechecker();
            else if (type.equalsIgnoreCase("gather"))
                typechecker = new GatherTypechecker();
            else if (type.equalsIgnoreCase("heartbeat"))
                typechecker = new HeartbeatTypechecker();
            else if (type.equalsIgnoreCase("java"))
                typechecker = new JavaTypechecker();
            else if (type.equalsIgnoreCase("jdbc"))
                typechecker = new JDBCTypechecker();
            else if (type.equalsIgnoreCase("join"))
                typechecker = new JoinTypechecker();
            else if (type.equalsIgnoreCase("map"))
                typechecker = new MapTypechecker();
            else if (type.equalsIgnoreCase("merge"))
                typechecker = new MergeTypechecker();
            else if (type.equalsIgnoreCase("materializedwindow:operator"))
                typechecker = new MaterializedWindowTypechecker();
            else if (type.equalsIgnoreCase("metronome"))
                typechecker = new MetronomeTypechecker();
            else if (type.equalsIgnoreCase("pattern"))
                typechecker = new PatternTypechecker();
            else if (type.equalsIgnoreCase("split"))
                typechecker = new SplitTypechecker();
            else if (type.equalsIgnoreCase("union"))
                typechecker = new UnionTypechecker();
            else if (type.equalsIgnoreCase("unlock"))
                typechecker = new UnlockTypechecker();
            else if (type.equalsIgnoreCase("query"))
                typechecker = new QueryTypechecker();
            else if (type.equalsIgnoreCase("seqnum"))
                typechecker = new SeqNumTypechecker();
            else if (type.equalsIgnoreCase("erroroutput"))
                typechecker = new ErrorOutTypechecker();
            else if (type.equalsIgnoreCase("iterate"))
                typechecker = new IterateOpTypechecker();
            else if (type.equalsIgnoreCase("decision-table"))
                typechecker = new DecisionTableTypechecker();
            else if (type.equalsIgnoreCase("tibco-ams"))
                typechecker = new TibcoAMSTypechecker();
            // Null means the type is not listed above. createTypechecker turns that into an error.
            return typechecker;
        }
    };

    protected TypecheckingContext ctxt;
    /**
     * This error list belongs to this typechecker only. Callers copy it out after typechecking.
     */
    private TypecheckErrors errors = new TypecheckErrors();

    protected OpTypechecker() {
    }

    public static OpTypechecker createTypechecker(LocatedString type,
            TypecheckingContext ctxt, TypecheckErrors errors) {
        // An unknown type is reported to the caller's error list, because there is no typechecker
        // to hold it.
        OpTypechecker typechecker = registry.getTypechecker(type.getString());
        if (typechecker == null)
            errors.error(type, Msg.format("Unrecognized operator type {0}",
                    Util.quote(type)));
        else
            typechecker.ctxt = ctxt;
        // May return null. The context is only set when a typechecker was found.
        return typechecker;
    }

    /**
     * Always calls the subclass's doTypecheck() method.
     */
    public final TypecheckInfo typecheck(App app, IProgressMonitor monitor) {
        // Errors collected by doTypecheck are copied into the app, then summarized as a flag on
        // the result.
        TypecheckInfo info = doTypecheck(app, monitor);
        app.getErrors().addAll(getErrors());
        info.setHasErrors(!getErrors().isEmpty());
        return info;
    }

    /**
     * Typechecks the operator against an alternative context.
     * 
     * @param ctxt
     *            The alternative context
     * @param monitor
     *            progress monitor
     * @param errors
     *            location to fill with errors discovered while typechecking
     * @return the new TypecheckInfo, or null for unsupported operatorTypes
     */
    public final TypecheckInfo typecheck(TypecheckingContext ctxt,
            IProgressMonitor monitor, TypecheckErrors errors) {
        // Clearing first keeps errors from an earlier run from being reported again or setting
        // hasErrors.
        getErrors().clear(); // start from a clean error list
        TypecheckInfo info = doTypecheck(ctxt, monitor);
        errors.addAll(getErrors());
        // not all operators implement this, and if not, info should
        // be null
        if (info != null)
            info.setHasErrors(!getErrors().isEmpty());
        // Null when the subclass keeps the default doTypecheck(TypecheckingContext).
        return info;
    }

    /**
     * Returns NONE if the operator parameters do not own a storage method.
     * 
     * @return the storage method for stateful operators
     */
    protected StorageMethod getStorageMethod() {
        // Only parameter sets implementing IStorageMethodParamOwner carry a storage method.
        OpParamsIr params = ctxt.getOperatorIr().getOpParams();
        if (!(params instanceof IStorageMethodParamOwner))
            return StorageMethod.NONE;

        IStorageMethodParamOwner storageMethodParam = (IStorageMethodParamOwner) params;
        StorageMethod storageMethod = Loc.unwrap(storageMethodParam.getAttrStorageMethod().getLocated());

        // If set to the module-override marker value, use the value set in the
        // module params
        if (storageMethod == StorageMethod.NONE) {
            // With assertions disabled, a context of another type fails at the cast below with
            // ClassCastException.
            assert ctxt instanceof OpTypecheckContext : ctxt;
            OpTypecheckContext context = (OpTypecheckContext) ctxt;
            // NONE is treated as the module-override marker, so the module's setting is used in
            // its place.
            storageMethod = context.getApp().getModuleStorageMethod();
        }
        return storageMethod;
    }

    /**
     * An operator-specific typecheck step against an alternative context, used instead of the
     * step that occurs when an App is present.
     * 
     * @param x
     *            The alternative context
     * @param monitor
     *            progress monitor
     * @return the TypecheckInfo for the result of typechecking this operator
     */
    protected TypecheckInfo doTypecheck(TypecheckingContext x,
            IProgressMonitor monitor) {
        // The default returns null. typecheck(TypecheckingContext, ...) accepts this and skips
        // setting hasErrors.
        return null;
    }

    /**
     * Perform operator-specific portions of typechecking.
     */
    protected abstract TypecheckInfo doTypecheck(App ctxt,
            IProgressMonitor monitor);

    protected final TypecheckingContext getContext() {
        return ctxt;
    }

    /**
     * Returns the index unchanged; no offset is applied for input ports.
     */
    protected static final int INPUT(int index) {
        return index;
    }

    /**
     * Returns the index unchanged; no offset is applied for output ports.
     */
    protected static final int OUTPUT(int index) {
        return index;
    }

    protected final void requireInputs(int inputCount) {
        getErrors().errorIfTrue(ctxt.getInputCount() != inputCount, getLocation(),
                Msg.format("Operator requires {0} inputs but has {1}",
                        inputCount, ctxt.getInputCount()));
    }

    protected final void requireOutputs(int outputCount) {
        // A mismatch becomes a PortMismatchException that holds both the actual and the required
        // count.
        if (outputCount != ctxt.getOutputCount())
            getErrors().error(new PortMismatchException(getLocation(),
                    ctxt.getName().getString(), (byte) 2,
                    ctxt.getOutputCount(), outputCount));
    }

    /**
     * Retrieve the schemas of all of the inputs of this operator.
     * 
     * @return An array of the input schemas
     */
    protected Schema[] getInputSchemas() {
        int n = ctxt.getInputCount();
        // With zero inputs this returns an empty array, not null.
        Schema[] schemas = new Schema[n];
        for (int i = 0; i < n; i++) {
            schemas[i] = ctxt.getInputSchema(INPUT(i));
        }
        return schemas;
    }

    /**
     * Locator for the operator.
     */
    @Override
    public Location getLocation() {
        return ctxt.getLocation();
    }

    /**
     * This method returns default operator input names for various operators. These default input
     * field names are used in expressions for referencing input fields. By default the names are
     * "input1", "input2", etc.
     */
    public static final String defaultInputName(int index) {
        // Port numbers shown to users start at 1, so index 0 gives "input1" and index 2 gives
        // "input3".
        return "input" + (index + 1);
    }

    /**
     * Reports an error for each duplicated field name.
     */
    protected final void checkDuplicateFields(List<Schema.Field> fields) {
        Set<String> seen = new HashSet<String>();
        for (Schema.Field field : fields) {
            // HashSet.add returns false on repeats. Three fields named "a" give two errors.
            if (!seen.add(field.getName())) {
                getErrors().error(getLocation(),
                        Msg.format("Duplicate field name {0}",
                                Util.quote(field.getName())));
            }
        }
    }

    /**
     * Attempts to build an output schema from the expressions and output parameter map. Fields whose
     * expressions did not parse are left out.
     * 
     * @param output
     *            The output parameter map
     * @param exprs
     *            The parsed expressions from expressing the output fields
     * @return The constructed schema
     */
    protected final Schema makeOutputSchema(ParamMap output, CExprList exprs) {
        // A null expression (a failed parse) adds no field. The schema can then have fewer fields
        // than the map, and later fields move up.
        ArrayList<Schema.Field> outputFields = new ArrayList<Schema.Field>(output.size());
        for (int i = 0; i < output.size(); ++i) {
            try {
                if (exprs.get(i) != null) {
                    // The map key at position i names the field, and the expression at the same
                    // position sets its type.
                    outputFields.add(exprs.get(i).getType()
                            .toField(output.getKey(i)));
                }
            } catch (ApplicationValidationException e) {
                getErrors().error(e);
            }
        }
        // Duplicates are checked only among fields that were actually built.
        checkDuplicateFields(outputFields);
        return new Schema(null, outputFields);
    }

    public TypecheckErrors getErrors() {
        return errors;
    }

    public boolean errorIfTrue(boolean condition, LocatedItem location,
            String msg, Object... msgParams) {
        return getErrors().errorIfTrue(condition, location, msg, msgParams);
    }

    /**
     * Parses a parameter map of expressions and returns a CExprList containing each expression in
     * the same order as they appear in the map. If a parsing error occurs on an expression, an error is
     * added and the array will be null at that index.
     * 
     * @param ctxt
     *            The expression context used for parsing
     * @param type
     *            The type of parse descriptor to use when parsing each expression
     * @param expr
     *            the expressions to be parsed
     * @return array of parsed expressions in param map order
     */
    protected final CExprList makeExpressions(ExprContext ctxt,
            ParseDescriptor type, ParamMap expr) {
        final CExpr[] exprs = new CExpr[expr.size()];
        for (int i = 0; i < expr.size(); ++i) {
            // A parse failure is recorded and leaves null at this index, so later entries keep
            // their positions.
            exprs[i] = parseExpr(ctxt, type, expr.getValue(i), i);
        }
        return new CExprList(exprs);
    }

    /**
     * Parses a parameter map of expressions and returns a CExprList containing each expression in
     * the same order as they appear in the map. If parsing an expression fails, an error is added
     * and a null will be stored in the CExprList at that index.
     * 
     * @param ctxt
     *            The expression context used for parsing
     * @param type
     *            The type of parse descriptor to use when parsing each expression
     * @param expr
     *            the expressions to be parsed
     * @return array of parsed expressions in param map order
     */
    protected final CExprList makeExpressionsNoThrow(ExprContext ctxt,
            ParseDescriptor type, ParamMap expr) {
        final CExpr[] exprs = new CExpr[expr.size()];
        for (int i = 0; i < expr.size(); ++i) {
            // Each failure is recorded and stored as null, so later entries keep their positions.
            exprs[i] = parseExpr(ctxt, type, expr.getValue(i), i);
        }
        return new CExprList(exprs);
    }

    /**
     * Parses a single expression, reporting an error and returning null if it fails.
     * 
     * @param ctxt
     *            the expression context used for parsing
     * @param type
     *            the original parse descriptor
     * @param exprString
     *            the expression text
     * @param i
     *            the index of the expression
     * @return the parsed expression, or null on error
     */
    private CExpr parseExpr(ExprContext ctxt, ParseDescriptor type,
            LocatedString exprString, int i) {
        try {
            ParseDescriptor desc = type.cloneDescriptor();
            desc.setIndex(i);
            return ctxt.parse(exprString, desc);
        } catch (ExprException ex) {
            // The error goes into this typechecker's list, and null tells callers to skip this
            // entry.
            getErrors().error(ex);
            return null;
        }
    }

    @Override
    public String toString() {
        return "OpTypechecker [ctxt=" + ctxt + ", errors=" + errors + "]"
                + "->" + super.toString();
    }

}
