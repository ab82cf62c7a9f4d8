/*
 * Checks the timestamp field first and stops at the first failure there. It then reads the
 * interval and slack expressions, and errors in both can be reported before it stops. The output
 * schema comes from HeartbeatTypecheckInfo.createOutputSchema using the field's index, and the
 * info is stored on the heap.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.IntervalExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.typecheck.HeartbeatTypecheckInfo;
import com.melnodor.sb.typecheck.FailedTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecker for the heartbeat: one input, one output with the input's schema (as
 * HeartbeatTypecheckInfo.createOutputSchema makes it). Parameter timestamp-field names the
 * input's timestamp field that drives time; interval (greater than zero) is the period of the
 * generated tuples and slack (default zero) how late input may arrive.
 */
@TypeChecker("heartbeat")
public class HeartbeatTypechecker extends OpTypechecker {

    public static final String FIELD = "timestamp-field";
    public static final String INTERVAL = "interval";
    public static final String SLACK = "slack";

    @Override
    public TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        requireInputs(1);
        requireOutputs(1);
        if (ctxt.getInputCount() < 1)
            return null;
        Schema in = ctxt.getInputSchema(INPUT(0));
        LocatedString field = IntervalParams.require(ctxt, getErrors(), getLocation(), FIELD);
        if (field == null)
            return null;
        // getFieldIndex gives a negative index for an unknown name, and this is reported at the
        // parameter's location.
        int index = in.getFieldIndex(field.getString());
        if (!errorIfTrue(index < 0, field, Msg.format("Field {0} does not appear in the input", Util.quote(field))))
            return null;
        if (!errorIfTrue(in.getField(index).getDataType() != DataType.TIMESTAMP, field,
                Msg.format("Field {0} is not of type timestamp", Util.quote(field))))
            return null;
        // A missing interval is reported by require and then makes interval return null; zero is
        // refused because zeroAllowed is false.
        IntervalExpr period = IntervalParams.interval(ctxt.newExprContextWithNoDynamicVariables(),
                IntervalParams.require(ctxt, getErrors(), getLocation(), INTERVAL), false, getErrors());
        LocatedString slackText = IntervalParams.get(ctxt, SLACK);
        // An absent or blank slack means zero, and unlike interval, a slack given as zero is
        // allowed.
        IntervalExpr slack = slackText == null ? new IntervalExpr(Interval.zero(CType.TIMESTAMP))
                : IntervalParams.interval(ctxt.newExprContextWithNoDynamicVariables(), slackText, true, getErrors());
        // Example: an interval of 0 gives a null period here, so no info is built even when slack
        // is fine.
        if (period == null || slack == null)
            return null;
        Schema out = HeartbeatTypecheckInfo.createOutputSchema(in, index);
        return new HeartbeatTypecheckInfo(out, field, period, slack, StorageMethod.HEAP);
    }

    @Override
    protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        return FailedTypecheckInfo.orFailed(doTypecheck(ctxt, monitor));
    }
}
