/*
 * Binds the operator's target list over the input tuple and turns the bound expressions into the
 * output schema and the list of values that compute it. createInfo keeps each field and its value
 * at the same index and skips entries whose name or type is rejected. It falls back to an empty
 * info when the schema cannot be built, and neither path returns null.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.ir.parameters.GenericOpParamsIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.typecheck.MapTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecker for the map operator: one input, one output, whose fields are the operator's
 * target list evaluated over the input tuple (fields of the input are named by themselves or as
 * input.f / input1.f).
 */
@TypeChecker("map")
public class MapTypechecker extends OpTypechecker {

    @Override
    public TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        requireInputs(1);
        requireOutputs(1);
        // With no input, an empty info with no schema is returned rather than null.
        if (ctxt.getInputCount() < 1)
            return new MapTypecheckInfo(null, new CExprList(), StorageMethod.NONE);

        GenericOpParamsIr params = (GenericOpParamsIr) ctxt.getOperatorIr().getOpParams();
        Schema goalSchema = params.getTargetList().goalSchema().getSchema(ctxt.getSchemaProvider());
        TargetList targetList = TargetList.parse(params.getTargetList(), goalSchema, getErrors());
        ExprContext exprCtxt = ctxt.newExprContextForInput(INPUT(0), "input");

        List<TargetedSimpleExpr> exprs = new ArrayList<TargetedSimpleExpr>();
        try {
            // A TypecheckException is recorded and leaves exprs empty, and createInfo still runs
            // on the empty list.
            exprs.addAll(targetList.bindSimpleExprs(exprCtxt, null));
        } catch (TypecheckException e) {
            getErrors().error(e);
        }
        return createInfo(exprs, getErrors(), ctxt.getName());
    }

    /** The map of the bound target list; bad field names and types go into errors. */
    static MapTypecheckInfo createInfo(List<TargetedSimpleExpr> exprs, TypecheckErrors errors, Object opName) {
        List<Schema.Field> fields = new ArrayList<Schema.Field>(exprs.size());
        CExprList values = new CExprList(exprs.size());
        for (TargetedSimpleExpr e : exprs) {
            // An invalid field name skips the entry entirely, so it adds neither a field nor a
            // value.
            if (errors.errorIfTrue(!Util.isValidIdentifier(e.getName()), e.getName(),
                    Msg.format("Invalid field name: {0}", e.getName()))) {
                try {
                    // A type that cannot become a field throws before values.add, so the entry is
                    // skipped in both lists and they stay aligned.
                    fields.add(e.getType().toField(e.getNameString()));
                    values.add((CExpr) e);
                } catch (ApplicationValidationException ex) {
                    errors.error(ex);
                }
            }
        }
        Schema out = null;
        try {
            out = new Schema(null, fields);
        } catch (RuntimeException ex) {
            // A failure to build the schema is reported at a location covering all the
            // expressions, prefixed with the operator's name.
            errors.error(Location.superSet(exprs), Msg.format("Operator {0}: {1}", opName, ex.getMessage()));
        }
        if (out == null)
            return new MapTypecheckInfo(null, new CExprList(), StorageMethod.NONE);
        return new MapTypecheckInfo(out, values, StorageMethod.NONE);
    }

    @Override
    protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        // The context method never returns null, so its result is returned as is.
        return doTypecheck(ctxt, monitor);
    }
}
