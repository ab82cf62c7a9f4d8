/*
 * Typechecks a merge operator by rejecting it unless it has exactly one output, at least two
 * inputs and a non-empty order-on field. When those hold, it builds a field mapper for the
 * order-on expression against the first input's schema. It then wraps that mapper, all input
 * schemas, the order-on field, the group-by list, the storage method and the shared error
 * collector into a MergeTypecheckInfo. Any failure is recorded in the error collector and yields
 * null, not an exception. The App-based entry point simply runs the context-based check.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil.CoercionOptions;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.mapper.FieldMapBuilder;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.ir.parameters.MergeParamsIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.typecheck.FailedTypecheckInfo;
import com.melnodor.sb.typecheck.MergeTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.EnumSet;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecker for the merge operator: two or more inputs of the same schema, one output that
 * emits them in the order of the merge field (order-on), per group when group-by names fields.
 */
@TypeChecker("merge")
public class MergeTypechecker extends OpTypechecker {

    @Override
    public TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        requireOutputs(1);
        // A false result from errorIfTrue ends the check with null. For example, one input gives
        // "Merge operator m needs at least two inputs, not 1".
        if (!errorIfTrue(ctxt.getInputCount() < 2, getLocation(),
                Msg.format("Merge operator {0} needs at least two inputs, not {1}", ctxt.getName(), ctxt.getInputCount())))
            return null;
        MergeParamsIr params = (MergeParamsIr) ctxt.getOperatorIr().getOpParams();
        // A missing order-on parameter and an order-on whose string is empty are both rejected
        // here. This happens before the mapper is built, so FieldMapBuilder never sees a null
        // field.
        if (!errorIfTrue(params.getOrderOn() == null || Util.isEmpty(params.getOrderOn().getString()), getLocation(),
                Msg.format("Merge operator {0} needs a field to merge on", ctxt.getName())))
            return null;
        Schema[] schemas = getInputSchemas();
        try {
            // The order-on expression is resolved only against the schema of input 0, with no
            // coercion options and a fresh set of captured schemas.
            FieldMapBuilder mapper = new FieldMapBuilder(params.getOrderOn(), schemas[0], "merge",
                    EnumSet.noneOf(CoercionOptions.class), new CapturedSchemas());
            // A null group-by is replaced by an empty list, so MergeTypecheckInfo always receives
            // a list.
            return new MergeTypecheckInfo(mapper, schemas, params.getOrderOn(),
                    params.getGroupBy() == null ? new ArrayList<>() : params.getGroupBy(),
                    getStorageMethod(), getErrors());
        } catch (TypecheckException e) {
            // A TypecheckException thrown while building the mapper or the info is recorded, so
            // the run keeps collecting errors instead of aborting.
            getErrors().error(e);
            return null;
        }
    }

    @Override
    protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        // Runs the context-based check on the typechecker's ctxt and hands its result, null
        // included, to FailedTypecheckInfo.orFailed.
        return FailedTypecheckInfo.orFailed(doTypecheck(ctxt, monitor));
    }
}
