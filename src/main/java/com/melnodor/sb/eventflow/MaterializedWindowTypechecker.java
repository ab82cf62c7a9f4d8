/*
 * Typechecks a materialized window operator that has one input and no outputs. It validates the
 * parameters, fetches the "querytable" shared data and checks disk storage against the license. It
 * then parses the window size according to the window type: an integer for TUPLES, a double for
 * TIME and VALUE, and VALUE also needs an interval-typed input field. A non-empty partition-by
 * produces partition expressions over input 0. Errors are recorded rather than thrown, so type may
 * stay null and windowSize -1 when parsing fails. The result carries firstTimeField, which only
 * setFirstTimeField assigns.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.ir.parameters.WindowsParamsIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.MaterializedWindowTypes;
import com.melnodor.sb.typecheck.MaterializedWindowTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.license.LicenseHolder;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

@TypeChecker("materializedwindow:operator")
public class MaterializedWindowTypechecker extends OpTypechecker {
    /**
     * Null unless setFirstTimeField was called before doTypecheck.
     */
    private CFieldDecl firstTimeField;
    
    public MaterializedWindowTypechecker() {
    }

    @Override
    public MaterializedWindowTypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        requireInputs(1);
        requireOutputs(0);
        WindowsParamsIr params = (WindowsParamsIr)ctxt.getOperatorIr().getOpParams();
        ValidateRequiredVisitorIr.validate(getErrors(), params);
        AppQueryTable appQt = null;
        try {
            appQt = (AppQueryTable)ctxt.getRequiredData("querytable");
            // The license is consulted only for disk-backed query tables.
            if (appQt.getStorageMethod() == StorageMethod.DISK) {
                errorIfTrue(!LicenseHolder.allowFeature("disk query tables"), getLocation(),
                    "Can't use Disk Materialized Windows with this license");
            }
        } catch (TypecheckException e) {
            getErrors().error(e);
        }

        MaterializedWindowTypes type = null;
        // This -1 survives when the size fails to parse or the window type matches none of the
        // three branches.
        double windowSize = -1;
        Schema.Field valueField = null;
        if (params.getType().getValue().equals(MaterializedWindowTypes.TUPLES)) {
            try {
                // Integer.valueOf rejects "2.5" with NumberFormatException; a parsed value such as
                // 10 is widened to 10.0.
                windowSize = Integer.valueOf(params.getWindowSize().getString());
                errorIfTrue(windowSize <= 0, params.getWindowSize(),
                Msg.format("tuple window-size must be > 0, not {0}", Double.valueOf(windowSize)));
                type = MaterializedWindowTypes.TUPLES;
            } catch (NumberFormatException e) {
                getErrors().error(params.getWindowSize(),
                        Msg.format("Invalid integer window-size parameter for by-tuple: {0}", params.getWindowSize()));
            }
        } else if (params.getType().getValue().equals(MaterializedWindowTypes.TIME)) {
            try {
                // Double parsing accepts fractional sizes, so "1.5" yields 1.5 here.
                windowSize = Double.valueOf(params.getWindowSize().getString());
                errorIfTrue(windowSize <= 0, params.getWindowSize(),
                    Msg.format("time window-size must be > 0.0, not {0}", Double.valueOf(windowSize)));
                type = MaterializedWindowTypes.TIME;
            } catch (NumberFormatException e) {
                getErrors().error(params.getWindowSize(),
                        Msg.format("Invalid double window-size parameter for by-time: {0}", params.getWindowSize()));
            }
        } else if (params.getType().getValue().equals(MaterializedWindowTypes.VALUE)) {
            Schema inputSchema = ctxt.getInputSchema(0);
            // The value-expression is used directly as a field name in the input schema lookup
            // below, not evaluated as an expression.
            errorIfTrue(params.getValueExpression() == null || params.getValueExpression().getString().trim().equals(""), getLocation(), "Missing value-expression");
            try {
                if (params.getValueExpression() != null) {
                    valueField = inputSchema.getField(params.getValueExpression().getString());
                }
            } catch (TupleException e) {
                getErrors().error(params.getValueExpression(), Msg.format("field {0} referenced in value-expression does not exist in input schema", params.getValueExpression()));
            }
            // a missing field has already been reported above
            if (valueField != null) {
                errorIfTrue(!Interval.isIntervalType(valueField), params.getValueExpression(),
                        Msg.format("field {0} referenced in value-expression is not of a valid interval type", valueField.getName()));
            }
            try {
                windowSize = Double.valueOf(params.getWindowSize().getString());
                errorIfTrue(windowSize <= 0, params.getWindowSize(),
                Msg.format("value window-size must be > 0.0, not {0}", Double.valueOf(windowSize)));
            } catch (NumberFormatException e) {
                getErrors().error(params.getWindowSize(),
                        Msg.format("Invalid double window-size parameter for by-value: {0}", params.getWindowSize()));
            }
            // Unlike TUPLES and TIME, the type is set even when the value field or window size is
            // invalid.
            type = MaterializedWindowTypes.VALUE;
        }

        List<TargetedSimpleExpr> partitionByCExprs = null;
        if (params.primaryKeyPartition()!=null && !params.primaryKeyPartition().isEmpty()){
            // This also fires when a tuple window's size failed to parse, because type is then
            // still null.
            errorIfTrue(type!=MaterializedWindowTypes.TUPLES,
                    params.primaryKeyPartition(),
                    "partition-by not supported for materialized windows that are not of type tuple");
            List<LocatedString> partitionBy = params.primaryKeyPartition().getKey();

            try {
                // Partition expressions are built even after the type error above, so expression
                // errors are reported too.
                partitionByCExprs = MaterializedWindowTypecheckInfo.makePartitionExpressions(partitionBy, ctxt.newExprContextForInput(INPUT(0)));
            }
            catch (ExprException e){
                getErrors().error(e);
            }
        }
        return new MaterializedWindowTypecheckInfo(appQt, type, windowSize, valueField, 
                partitionByCExprs, firstTimeField);
    }

    @Override
    protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        return doTypecheck(this.ctxt, monitor);
    }
    
    /**
     * Must be called before doTypecheck for the field to reach the typecheck info.
     */
    public void setFirstTimeField(CFieldDecl firstTimeField){
        this.firstTimeField = firstTimeField;
    }
}
