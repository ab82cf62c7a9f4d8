/*
 * Serves as a function-table entry for an aggregate backed by an AggregateWindow class. score
 * accepts exactly the argument types that the class's methods can be resolved for. instantiate
 * then checks that no argument is itself an aggregate and builds the call.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.op.CallJavaAggregateCallExpr;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

/**
 * The function-table entry of a built-in aggregate implemented by an AggregateWindow class:
 * it accepts the argument types the class's accumulate methods take.
 */
class WindowAggregateOp extends COp {

    private final String name;
    private final Class<?> window;

    WindowAggregateOp(String name, Class<?> window) {
        this.name = name;
        this.window = window;
    }

    @Override
    protected String getFunctionName() {
        return name;
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        try {
            // The score is found by trying the real lookup, so this entry accepts exactly the
            // types that instantiate will later resolve. canCoerceAll is not consulted.
            CallJavaAggregateCallExpr.findForTypes(Location.NOWHERE, window, CUtil.toCTypes(args));
            return 0;
        } catch (ExprException | RuntimeException e) {
            // Both a checked lookup failure and a runtime failure count as "does not match".
            return Long.MAX_VALUE;
        }
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        CExpr[] cargs = new CExpr[args.length];
        for (int i = 0; i < args.length; i++) {
            // Only plain CExpr arguments are accepted, so an argument such as sum(x) inside
            // another aggregate call is rejected with a message naming the function.
            if (!(args[i] instanceof CExpr))
                throw new ExprException(loc, Msg.format("The arguments of {0}() cannot themselves be aggregates", name));
            cargs[i] = (CExpr) args[i];
        }
        // The builder is given the checked plain expressions together with the window class.
        return CallJavaAggregateCallExpr.makeAggregateCallOp(name, loc, window, cargs);
    }
}
