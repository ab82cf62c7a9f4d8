/*
 * Type-checks a gather operator configuration and collects every problem in the shared error
 * collector instead of stopping at the first one. The checks are: input count, one output,
 * required parameters, an emission strategy, a key field with one type across all inputs, an
 * application timeout paired with order-by expressions, a wall-clock timeout, the last-time output
 * option, and a predicate that may refer to all inputs at once. It then binds the target list
 * against all inputs, builds the output schema, and packages the results into a
 * GatherTypecheckInfo. Values whose validation failed are passed on as null.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.ParseDescriptor;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.ir.parameters.GatherParamsIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.WarningCollector;
import com.melnodor.sb.typecheck.GatherTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Warning;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

@TypeChecker("gather")
public class GatherTypechecker extends OpTypechecker
{    
    /**
     * Runs the checks in a fixed order and records failures rather than throwing, so one pass
     * reports as many problems as possible.
     */
    @Override
    public GatherTypecheckInfo doTypecheck(TypecheckingContext ctxt,
            IProgressMonitor monitor)
    {
        // The input count must lie between 1 and 32. For example, 33 inputs trips the second check
        // and 0 inputs trips this one.
        errorIfTrue(ctxt.getInputCount() < 1, getLocation(),
                com.melnodor.sb.operators.Messages.getString("GatherGenerator.NoInputsException"));
        errorIfTrue(ctxt.getInputCount() > 32, getLocation(),
                com.melnodor.sb.operators.Messages.getString("GatherGenerator.MoreThan32InputsException"));
        
        requireOutputs(1);
        
        GatherParamsIr params = (GatherParamsIr) ctxt.getOperatorIr()
                .getOpParams();
        // Reports absent required parameters before the individual checks read them.
        ValidateRequiredVisitorIr.validate(getErrors(), params);
        
        boolean emitOnCompletion = params.emitOnCompletion().getLocated().getValue();
        // At least one way of emitting a group must be set: emit-on-completion, an application
        // timeout, or a wall-clock timeout. If emit-on-completion is false and neither timeout is
        // given, the error is placed on the span covering all three parameters.
        errorIfTrue(!emitOnCompletion &&
                params.timeout().getLocated() == null &&
                params.wallTimeout().getLocated() == null,
                Location.superSet(params.emitOnCompletion(),
                        params.timeout(),
                        params.wallTimeout()),
                com.melnodor.sb.operators.Messages.getString("GatherGenerator.NeedsAtLeastOneEmissionStrategy"));
        
        GatherParamsIr.ReplacementType replacementPolicy = params.replacementPolicy().getLocated().getValue();

        CType keyType = validateKeyType(params, ctxt);
        // The application timeout is measured in the units of the order-by expression, so the two
        // are validated together and returned as a pair. Either part may be null.
        Pair<Interval, CExpr[]> appTimeoutOrderBy = validateAppTimeout(params);
        Interval timeout = appTimeoutOrderBy.first;
        CExpr[] orderBy = appTimeoutOrderBy.second;
        Interval wallTimeout = validateWallTimeout(params);
        boolean outputLastTimeField = validateOutputLastTimeField(params,
                getErrors());
            
        Schema goalSchema = params.getTargetList().goalSchema().getSchema(
                ctxt.getSchemaProvider());
        TargetList targetList = TargetList.parse(params.getTargetList(),
                goalSchema, getErrors());
        // The handle names a synthetic tuple that holds each input tuple as one field. The
        // predicate is bound against it here, and the same handle is handed to GatherTypecheckInfo
        // so both agree.
        TupleHandle fakeQtHandle = new TupleHandle("gather_fake_predicate_handle");
        CExpr predicate = validatePredicate(params, fakeQtHandle);
        
        // Output expressions may refer to fields of every input, not just one.
        ExprContext exprCtxt = ctxt.newExprContextWithAllInputs(null);
        
        // output stuff
        Schema schema = null;
        List<TargetedExpr> exprs;
        try
        {
            // If binding fails, the outer catch records the error and substitutes an empty list.
            // If only schema validation fails, exprs is kept and schema stays null.
            exprs = targetList.bindExprs(exprCtxt, null);
            if (outputLastTimeField && orderBy != null)
            {
                // The last-time column reuses the first input's order-by expression, renamed to
                // last_time. It is appended only when the option is on and an order-by was parsed.
                exprs.add(orderBy[0].createNamedExpr("last_time"));
            }
            try
            {
                schema = TypecheckInfo.createValidatedSchema(targetList.getLocation(), 
                        exprs,
                        false);
            }
            catch (TypecheckException e)
            {
                getErrors().error(e);
            }
        }
        catch (TypecheckException e)
        {
            getErrors().error(e);
            exprs = Collections.emptyList();
        }
        
        return new GatherTypecheckInfo(schema,
                exprs,
                keyType,
                params.keyField().getLocated(),
                replacementPolicy,
                orderBy,
                timeout,
                emitOnCompletion,
                predicate,
                fakeQtHandle,
                outputLastTimeField,
                wallTimeout,
                getStorageMethod());
    }
    
    /**
     * Looks up the key field in each input schema. The first input that has the field fixes the
     * expected type, and every later match must equal it. Returns null when no input has the
     * field. Input numbers in messages are 1-based, so the third input is reported as 3.
     */
    private CType validateKeyType(GatherParamsIr params, TypecheckingContext ctxt)
    {
        CType keyType = null;
        
        for (int i = 0; i < ctxt.getInputCount(); i++)
        {
            Schema schema = ctxt.getInputSchema(INPUT(i));
            int index = schema.getFieldIndex(params.keyField().getLocated());
            if (errorIfTrue(index < 0,
                    params.keyField(),
                    com.melnodor.sb.operators.Messages.getString("GatherGenerator.MissingKeyFieldException"),
                    params.keyField().get(),
                    i + 1))// 1-based because it's user-visible.
            {
                // The branch is gated by the missing-field check, so the field lookup uses an
                // index that was found in this schema.
                Schema.Field f = schema.getField(index);
                CType type = CUtil.toCType(f);
                
                if (keyType == null)
                {
                    keyType = type;
                }
                else
                {
                    errorIfTrue(!type.equals(keyType),
                            params.keyField(),
                            com.melnodor.sb.operators.Messages.getString("GatherGenerator.FieldMismatchException"),
                            f.getName(),
                            i + 1); //1-based because it's user visible
                }
            }
        }
        return keyType;
    }
    
    /**
     * The flag needs an application timeout. If a wall timeout or emit-on-completion is also set,
     * groups can be emitted by something other than the order-by value, so a not-monotonic warning
     * is added. The flag is returned as read even when the timeout check fails.
     */
    private boolean validateOutputLastTimeField(GatherParamsIr params,
            WarningCollector warningCollector)
    {
        boolean outputLastTimeField = params.shouldOutputLastTimeField()
                .getLocated().getValue();
        // Outputting the last time requires an application timeout.
        if (outputLastTimeField)
        {
            if (errorIfTrue(params.timeout().getLocated() == null,
                    params.shouldOutputLastTimeField(),
                    com.melnodor.sb.operators.Messages.getString("GatherGenerator.OutputLastTimeNotPossible")))
            {
                if (params.wallTimeout().getLocated() != null ||
                        params.emitOnCompletion().getLocated().getValue())
                {
                    warningCollector.addWarning(Warning.WarningKind.NOT_MONOTONIC,
                            params.shouldOutputLastTimeField().getLocated(),
                            com.melnodor.sb.operators.Messages.getString("GatherGenerator.OutputLastTimeNotMonotonic"));
                }
            }
        }
        return outputLastTimeField;
    }

    /**
     * Parses the order-by text separately against each input, through the inherited ctxt field,
     * and requires all results to share input 0's type. Allowed types are int, long, double and
     * timestamp. The timeout is parsed as an interval of that type and must be greater than zero,
     * so a timeout of 0 is rejected. Returns (null, null) when no timeout is given or input 0's
     * order-by did not parse.
     */
    private Pair<Interval, CExpr[]> validateAppTimeout(GatherParamsIr params)
    {
        CType orderByType;
        if (params.timeout().getLocated() != null)
        {
            errorIfTrue(params.orderBy().getLocated() == null,
                    params.orderBy().getLocated(),
                    com.melnodor.sb.operators.Messages.getString("GatherGenerator.TimeoutNeedsOrderByException"));
            
            CExpr[] orderBy = new CExpr[ctxt.getInputCount()];
            for (int i = 0; i < ctxt.getInputCount(); i++) 
            {
                if (!params.orderBy().isEmpty())
                {
                    ExprContext exprCtxt = ctxt.newExprContextForInput(INPUT(i));
                    try
                    {
                        orderBy[i] = exprCtxt.parse(params.orderBy().getLocated());
                        // orderBy[0] is the reference, so on input 0 the expression is compared
                        // with itself and always matches.
                        errorIfTrue(orderBy[0] != null && !orderBy[i].getType().equals(orderBy[0].getType()),
                                        params.orderBy(),
                                        com.melnodor.sb.operators.Messages.getString("GatherGenerator.DifferentOrderByTypesException"));
                    }
                    catch (ExprException e)
                    {
                        // A parse failure leaves the slot null. If that slot is 0, the method
                        // falls through to the (null, null) result.
                        orderBy[i] = null;
                        getErrors().error(e);
                    }
                }
            }
            
            // Cannot use order-by without, or on a timeout without, the
            // other one
            if (orderBy[0] != null)
            {
                orderByType = orderBy[0].getType();
                
                // We can only order-by on a number (int, long, double) or timestamp
                DataType orderByDT = orderByType.getDataType();
                errorIfTrue(!orderByDT.equals(DataType.INT) &&
                            !orderByDT.equals(DataType.LONG) &&
                            !orderByDT.equals(DataType.DOUBLE) &&
                            !orderByDT.equals(DataType.TIMESTAMP),
                        params.orderBy(),
                        com.melnodor.sb.operators.Messages.getString("GatherGenerator.BadOrderByTypeException"));
                
                Interval timeout = null;
                try
                {
                    timeout = Interval.parse(orderByType,
                            params.timeout().getLocated(),
                            new ParseDescriptor("timeout"));
                    errorIfTrue(timeout.compareTo(Interval.zero(orderByType)) <= 0,
                            params.timeout(),
                            com.melnodor.sb.operators.Messages.getString("GatherGenerator.TimeoutNonPositiveException"));
                }
                catch (ExprException e)
                {
                    getErrors().error(params.timeout(), e);
                }
                return new Pair<Interval, CExpr[]>(timeout, orderBy);
            }
        }
        else if (params.orderBy().getLocated() != null)
        {
            // Cannot use order-by without, or on a timeout without, the
            // other one
            getErrors().error(new TypecheckException(params.shouldOutputLastTimeField().getLocated(),
                    com.melnodor.sb.operators.Messages.getString("GatherGenerator.OrderByNeedsTimeoutException")));
        }
        return new Pair<Interval, CExpr[]>(null, null);
    }
    
    /**
     * Builds a schema with one tuple-valued field per input, named by
     * ExprContext.defaultInputName, and exposes it through fakeQtHandle, so the predicate can
     * refer to any input. The predicate must have type bool. Returns null when no predicate is
     * given or parsing fails.
     */
    private CExpr validatePredicate(GatherParamsIr params,
            TupleHandle fakeQtHandle)
    {
        if (params.predicate().getLocated() != null)
        {
            List<Schema.Field> qtfields = new ArrayList<Schema.Field>();
            for(int i = 0; i < ctxt.getInputCount(); i++){
                qtfields.add(new Schema.Field(ExprContext.defaultInputName(i),
                        CompleteDataType.forTuple(ctxt.getInputSchema(i))));
            }
            Schema qtschema = new Schema(null, qtfields);
            
            ExprContext exprCtxt = ctxt.newExprContext();
            exprCtxt.addFieldReferences(fakeQtHandle, qtschema, null);
            
            CExpr predicate;
            try
            {
                predicate = exprCtxt.parse(params.predicate().getLocated());
                errorIfTrue(!CType.BOOL.equals(predicate.getType()),
                        params.orderBy().getLocated(),
                        Msg.format(com.melnodor.sb.operators.Messages.getString("GatherGenerator.PredicateBool")));
                return predicate;
            }
            catch (ExprException ex)
            {
                getErrors().error(ex);
            }
        }
        return null;
    }
    
    /**
     * The wall timeout is always parsed as a timestamp interval, independent of any order-by type.
     * Returns null when the parameter is absent or cannot be parsed.
     */
    private Interval validateWallTimeout(GatherParamsIr params)
    {
        Interval wallTimeout;
        if (params.wallTimeout().getLocated() != null)
        {
            try
            {
                wallTimeout = Interval.parse(CType.TIMESTAMP,
                        params.wallTimeout().getLocated(),
                        new ParseDescriptor("wallTimeout"));
                return wallTimeout;
            }
            catch (TypecheckException ex)
            {
                getErrors().error(ex);
            }
        }
        return null;
    }

    /**
     * Delegates to the context-based overload using the inherited ctxt field, which the private
     * validators also read.
     */
    @Override
    protected GatherTypecheckInfo doTypecheck(App app, IProgressMonitor monitor)
    {
        return doTypecheck(ctxt, monitor);
    }
}
