/*
 * Checks that the delay parameter is present and parses, over the input tuple, to a number of
 * seconds or a timestamp, then records it with the input schema as the operator's info. Any
 * failure gives null, which the App entry point passes through FailedTypecheckInfo.orFailed.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.typecheck.DelayTypecheckInfo;
import com.melnodor.sb.typecheck.FailedTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecker for the delay operator: one input, one output with the input's schema; parameter
 * delay is a numeric expression over the input (seconds each tuple is held back) or a timestamp
 * interval.
 */
@TypeChecker("delay")
public class DelayTypechecker extends OpTypechecker {

    public static final String DELAY = "delay";

    @Override
    public TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        requireInputs(1);
        requireOutputs(1);
        LocatedString text = IntervalParams.require(ctxt, getErrors(), getLocation(), DELAY);
        // A missing delay has already been reported by IntervalParams.require, and both cases stop
        // here without parsing.
        if (ctxt.getInputCount() < 1 || text == null)
            return null;
        try {
            CExpr delay = ctxt.newExprContextForInput(INPUT(0), "input").parse(text);
            // Any expression that is neither numeric nor timestamp, such as a string expression,
            // is rejected, and the message names its external type.
            if (!errorIfTrue(!CType.isNumericType(delay.getType()) && !CType.TIMESTAMP.equals(delay.getType()), text,
                    Msg.format("The delay must be a number of seconds or a timestamp interval, not {0}",
                            delay.getType().toStringExternal())))
                return null;
            return new DelayTypecheckInfo(ctxt.getInputSchema(INPUT(0)), delay);
        } catch (ExprException e) {
            getErrors().error(e);
            return null;
        }
    }

    @Override
    protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        return FailedTypecheckInfo.orFailed(doTypecheck(ctxt, monitor));
    }
}
