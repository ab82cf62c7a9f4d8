/*
 * Every helper reads through get, which treats blank text the same as a missing parameter.
 * Problems go into the caller's TypecheckErrors and null is returned instead of an exception, so
 * callers check for null and carry on.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.IntervalExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.ir.parameters.BaseOpParamsIr;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.Optional;

/**
 * Reads the plain (legacy) parameters of the timer operators (metronome, heartbeat, delay):
 * names, flags and interval expressions (known when the application is compiled, or over
 * constants, evaluated when the module starts).
 */
final class IntervalParams {

    private IntervalParams() {
    }

    /** The parameter's text, or null when it is missing or blank. */
    static LocatedString get(TypecheckingContext ctxt, String name) {
        // Operators whose parameters are not BaseOpParamsIr have no legacy parameters, so every
        // name reads as missing.
        if (!(ctxt.getOperatorIr().getOpParams() instanceof BaseOpParamsIr))
            return null;
        LocatedString s = ((BaseOpParamsIr) ctxt.getOperatorIr().getOpParams()).getLegacyParams().get(name);
        // Example: a value of three spaces trims to empty and gives null; a value that is not
        // blank is returned as the untrimmed LocatedString.
        return s == null || Util.isEmpty(s.getString().trim()) ? null : s;
    }

    /** A required parameter: an error (and null) when it is missing. */
    static LocatedString require(TypecheckingContext ctxt, TypecheckErrors errors, LocatedItem where, String name) {
        LocatedString s = get(ctxt, name);
        errors.errorIfTrue(s == null, where, Msg.format("Operator {0}: missing parameter {1}", ctxt.getName(), Util.quote(name)));
        return s;
    }

    static boolean getBoolean(TypecheckingContext ctxt, String name, boolean dflt) {
        LocatedString s = get(ctxt, name);
        // Example: TRUE gives true, yes gives false, and a missing or blank value gives dflt.
        return s == null ? dflt : Boolean.parseBoolean(s.getString().trim());
    }

    /**
     * The interval of the text (a number of seconds or a timestamp interval such as seconds(5));
     * an error (and null) when it does not parse, or evaluates at compile time to a negative
     * value, or zero when zeroAllowed is false.
     */
    static IntervalExpr interval(ExprContext exprCtxt, LocatedString text, boolean zeroAllowed, TypecheckErrors errors) {
        // Lets callers pass require's result straight in: the missing-parameter error is already
        // recorded, so no error is added here.
        if (text == null)
            return null;
        IntervalExpr ret;
        try {
            ret = new IntervalExpr(exprCtxt, text, Optional.empty(), CType.TIMESTAMP);
        } catch (ExprException e) {
            errors.error(e);
            return null;
        } catch (EvalException e) {
            errors.error(text, Msg.format("Cannot evaluate interval {0}: {1}", Util.quote(text), e.getMessage()));
            return null;
        }
        // an interval over constants is evaluated when the module starts, and checked then
        if (ret.getIntervalEvaluatedForTypecheck() == null)
            return ret;
        int sign = ret.getIntervalEvaluatedForTypecheck().compareTo(Interval.zero(CType.TIMESTAMP));
        // Example: -1 fails with "must be at least zero"; 0 passes only when zeroAllowed is true
        // and otherwise fails with "must be greater than zero".
        if (!errors.errorIfTrue(sign < 0 || (sign == 0 && !zeroAllowed), text,
                Msg.format("Interval {0} must be {1} zero", Util.quote(text), zeroAllowed ? "at least" : "greater than")))
            return null;
        return ret;
    }
}
