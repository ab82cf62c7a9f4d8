/*
 * Collects the single helper that the window-based aggregates use to resolve their Window class's
 * methods for the types of their arguments.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.op.CallJavaAggregateCallExpr;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.Location;

/**
 * Helpers for the built-in aggregates whose state is a Java object (an AggregateWindow
 * subclass: init, accumulate(args), calculate, release), compiled like custom Java aggregates.
 * Arguments that are null are not accumulated.
 */
final class WindowAggregate {

    private WindowAggregate() {
    }

    /** The accumulate/calculate methods of window for these arguments. */
    static CallJavaAggregateCallExpr.Specifier spec(Location loc, Class<?> window, AggregateExpr... args)
            throws ExprException {
        // The arguments are turned into their types, and the method lookup is passed to
        // CallJavaAggregateCallExpr, which throws ExprException for types it cannot match.
        return CallJavaAggregateCallExpr.findForTypes(loc, window, CUtil.toCTypes(args));
    }
}
