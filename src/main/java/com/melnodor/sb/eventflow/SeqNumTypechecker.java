/*
 * Typechecks the sequence-number operator, which adds or replaces one output field holding a
 * running sequence value kept in a module dynamic variable. The App overload supplies a callback
 * that finds or creates that variable and registers a fresh anonymous setter stream on it. The
 * three-argument overload drives the checks: it validates parameters, calls the callback, gets the
 * sequence expression from the input-0 expression context, and checks its type against the
 * variable and the update expression. It then builds the output schema from the input fields.
 * Problems are collected in getErrors() rather than thrown, so checking continues after a failure
 * and the result may hold nulls.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.ir.parameters.SeqNumParamsIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.ModuleDynamicVariable;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.SeqNumTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Warning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecks the sequence operator.
 */
@TypeChecker(SeqNumTypechecker.TYPE_NAME)
public class SeqNumTypechecker extends OpTypechecker {
    static final String TYPE_NAME = "seqnum";
    
    @Override
    protected TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        // The callback below registers variables and streams on the owning App, so the context
        // must carry one.
        assert ctxt.getOwnerApp() != null;
        return doTypecheck(ctxt.getOwnerApp(), monitor);
    }
    
    /**
     * Callers must call createDynamicVariable before getSetter, because the setter only exists
     * once the variable has been resolved.
     */
    private interface CreateModuleDynamicVariable {
        ModuleDynamicVariable createDynamicVariable(SeqNumParamsIr params) throws TypecheckException;
        Stream getSetter();
    }
    
    /**
     * Returns a result even when checks fail; seqExpr, updateExpr, setter or the sequence field
     * may be null, and the errors are collected in getErrors().
     */
    public SeqNumTypecheckInfo doTypecheck(SeqNumParamsIr params,
            TypecheckingContext ctxt, CreateModuleDynamicVariable createModuleVar) {
        requireInputs(1);
        requireOutputs(1);
        
        // validate has required parameters that might by null
        ValidateRequiredVisitorIr.validate(getErrors(), params);
        
        // Check for specific problems that are not allowed for this operator, independent of the input
       
        final MultiplicityIr multiplicity = params.multiplicity();
        // Concurrent regions are rejected here because the sequence state is one shared dynamic
        // variable.
        errorIfTrue(multiplicity.parallel().get(), multiplicity,
                "Sequence operator with concurrent region is not supported");
        
        // The output field name is also used as the name of the sequence expression and of the
        // setter's single field, so it cannot be empty.
        errorIfTrue(Util.isEmpty(params.outputField().getLocated()), params.outputField(),
                "Field name is required for sequence operators");
        
        errorIfTrue(!Util.isValidIdentifier(params.sequenceId().get()), params.sequenceId(),
                Msg.format("Invalid sequence identifier name {0}", params.sequenceId()));
        
        ModuleDynamicVariable dynVar = null;
        Stream setter = null;
        // If the callback fails, dynVar and setter stay null; later steps skip the type-coercion
        // check and the setter schema instead of stopping.
        try {
            dynVar = createModuleVar.createDynamicVariable(params);
            setter = createModuleVar.getSetter();
        } catch (TypecheckException e) {
            getErrors().error(e);
        }
        
        final ExprContext exprCtxt = ctxt.newExprContextForInput(0);
        Schema.Field seqField = null;
        CExpr seqExpr = null;
        CExpr updateExpr = null;
        try {
            // Resolves the sequence id as a variable visible to input 0 and names the resulting
            // expression after the output field.
            seqExpr = exprCtxt.getVariable(params.sequenceId().getLocated()).
                    createNamedExpr(params.outputField().getLocated());
            if (dynVar != null) {
                // The sequence id's type must coerce to the dynamic variable's type; for a newly
                // created variable that type is LONG.
                errorIfTrue(!Coercer.canCoerce(seqExpr.getType(), dynVar.getType()), seqExpr,
                        Msg.format("Cannot coerce sequence id \"{0}\" from {1} to {2}",
                                params.sequenceId().getLocated(), seqExpr.getType(),
                                dynVar.getType()));
            }
            try {
                seqField = seqExpr.getType().toField(params.outputField().getLocated());
                if (setter != null) {
                    // The setter stream carries exactly one field, the output field, typed like
                    // the sequence expression.
                    setter.setSchema(new Schema(null, Arrays.asList(seqField)));
                }
            } catch (TypecheckException e) {
                getErrors().error(e);
            }
            //update expression
            try {
                // Without an update expression the sequence counts up by one.
                LocatedString update = params.updateExpression().getLocated();
                // For sequence id "counter" and no update expression, the parsed text is "counter
                // + 1", located at the sequence id, so parse errors point there.
                updateExpr = exprCtxt.parse(Util.isEmpty(update)
                        ? LocatedString.wrap(params.sequenceId().get() + " + 1", params.sequenceId()) : update);
                // The update result is written back into the sequence, so its type must coerce to
                // the sequence type.
                errorIfTrue(!Coercer.canCoerce(updateExpr.getType(), seqExpr.getType()),
                        updateExpr, Msg.format("Cannot set \"{0}\" of type \"{1}\" from update expression of type \"{2}\"",
                                params.sequenceId().getLocated(),
                                seqExpr.getType(),
                                updateExpr.getType()));
            } catch (ExprException e) {
                getErrors().error(new TypecheckException(e));
            }   
        } catch (ExprException e) {
            getErrors().error(new TypecheckException(e));
        }

        final Schema inputSchema = ctxt.getInputSchema(0);
        final List<Schema.Field> fields = new ArrayList<Schema.Field>();
        // For input (a, b, seq) and output field "seq", fieldIdx is 2 and the new field replaces
        // seq in place; for output field "n", fieldIdx is -1 and the result is (a, b, seq, n).
        int fieldIdx = inputSchema.getFieldIndex(params.outputField().getLocated().getString());
        Util.addAll(fields, inputSchema.getFields());
        // If seqField could not be built, the output schema is just the input fields.
        if (fieldIdx != -1 && seqField != null) {
            fields.remove(fieldIdx);
            fields.add(fieldIdx, seqField);
        } else if (seqField != null) {
            fields.add(seqField);
        }
        // fieldIdx is passed on, so -1 records that the field was appended rather than replaced.
        return new SeqNumTypecheckInfo(new Schema(null, fields), seqExpr, updateExpr, setter,
                fieldIdx);
    }
    
    @Override
    protected TypecheckInfo doTypecheck(final App app, IProgressMonitor monitor) {
        final CreateModuleDynamicVariable createVar = new CreateModuleDynamicVariable() {
            private Stream setter;
            public ModuleDynamicVariable createDynamicVariable(SeqNumParamsIr params) throws TypecheckException {
                // An existing variable with the same name is reused, which shares its state with
                // every other user of that name.
                ModuleDynamicVariable dynVar = app.getModuleDynamicVariable(params.sequenceId().get());
                if (dynVar == null) {
                    // A new sequence variable is a LONG starting at literal 0.
                    final Schema.Field dynField =
                        CType.LONG.createField(params.sequenceId().get());
                    final TupleFieldRef fieldRef = new TupleFieldRef(
                        params.sequenceId().getLocation(),
                        app.getModuleDynamicVariableHandle(), dynField);
                    try {
                        dynVar = app.addModuleDynamicVariable(fieldRef, CValue.literal(0L), true,
                                params.getAttrStorageMethod().get());
                    } catch (TypecheckException e) {
                        // A TypecheckException is passed through unchanged; any other
                        // StreamBaseException is wrapped into one below.
                        throw e;
                    } catch (StreamBaseException e) {
                        throw new TypecheckException(e);
                    }
                } else if(!dynVar.isCreatedByOperator()) {
                    app.addWarning(Warning.WarningKind.DYNAMIC_VARIABLE_DUPLICATE,
                            params.sequenceId().getLocation(),
                            "A dynamic variable with name \"" + dynVar.getName() + "\" already exists. " +
                            "This will share the same state as the existing dynamic variable.");
                }
                // Each call makes a new setter stream and adds it to the variable, and getSetter
                // returns the latest one.
                setter = app.createAnonymousStream("seqIdSetter", null);
                dynVar.addSetter(setter);
                return dynVar;
            }
            
            public Stream getSetter() {
                return setter;
            }
        };
        // Uses the inherited ctxt rather than the monitor-only arguments of this overload.
        return doTypecheck((SeqNumParamsIr)ctxt.getParams(), ctxt, createVar);
    }
}
