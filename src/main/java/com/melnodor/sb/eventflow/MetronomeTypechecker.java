/*
 * Typechecks a metronome operator, which takes no inputs and has one output. It reads the
 * timestamp-field and interval parameters, parsing the interval in an expression context with no
 * dynamic variables. If either parameter is unavailable it stops with null. Otherwise it builds a
 * one-field output schema from the field name and returns a MetronomeTypecheckInfo. That info
 * combines the schema, the interval, the environment's "now" implementation and the located
 * drop-delayed flag. Schema construction errors are recorded rather than thrown.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.IntervalExpr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.typecheck.MetronomeTypecheckInfo;
import com.melnodor.sb.typecheck.FailedTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecker for the metronome: no input, one output whose single timestamp field
 * (parameter timestamp-field) gets the time of each tick; parameter interval is the period,
 * known at compile time and greater than zero; drop-delayed-events (default false) skips ticks
 * that are late instead of catching up.
 */
@TypeChecker("metronome")
public class MetronomeTypechecker extends OpTypechecker {

    /**
     * Parameter names as they appear in the operator's parameters.
     */
    public static final String FIELD = "timestamp-field";
    public static final String INTERVAL = "interval";
    public static final String DROP_DELAYED = "drop-delayed-events";

    @Override
    public TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        requireInputs(0);
        requireOutputs(1);
        // Both the field and the interval are resolved before either is tested for null, so each
        // lookup runs and can record its own problem in the same pass.
        LocatedString field = IntervalParams.require(ctxt, getErrors(), getLocation(), FIELD);
        IntervalExpr interval = IntervalParams.interval(ctxt.newExprContextWithNoDynamicVariables(),
                IntervalParams.require(ctxt, getErrors(), getLocation(), INTERVAL), false, getErrors());
        if (field == null || interval == null)
            return null;
        try {
            // makeSchema may throw TypecheckException for an unusable field name; the catch below
            // records that.
            Schema schema = MetronomeTypecheckInfo.makeSchema(field);
            // The drop-delayed flag defaults to false when the parameter is absent. It is wrapped
            // with the operator's location, so later messages about it point at the operator.
            return new MetronomeTypecheckInfo(schema, interval, ctxt.getTypecheckEnv().getNowImpl(),
                    Loc.wrap(IntervalParams.getBoolean(ctxt, DROP_DELAYED, false), getLocation()), -1, StorageMethod.HEAP);
        } catch (TypecheckException e) {
            getErrors().error(e);
            return null;
        }
    }

    @Override
    protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        return FailedTypecheckInfo.orFailed(doTypecheck(ctxt, monitor));
    }
}
