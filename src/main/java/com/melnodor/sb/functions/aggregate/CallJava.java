/*
 * Resolves the calljava aggregate while the query is typechecked. score accepts any call whose
 * first argument can be coerced to a string. instantiate evaluates that argument as a constant,
 * loads the named class through the typecheck environment and passes the class, together with the
 * remaining non-aggregate arguments, to CallJavaAggregateCallExpr.makeAggregateCallOp. Each
 * failure along the way becomes an ExprException tied to a source location.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.op.CallJavaAggregateCallExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

/**
 * The aggregate calljava("class", args...): the first argument (a constant string) names a
 * Java class extending AggregateWindow, whose accumulate method takes the other arguments.
 */
public class CallJava extends COp {

    public static final String NAME = "calljava";
    /**
     * A single shared instance; the class has no fields of its own.
     */
    public static final CallJava INSTANCE = new CallJava();

    @Override
    protected String getFunctionName() {
        return NAME;
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // Long.MAX_VALUE rules this operator out. Any other call scores 1, because the remaining
        // arguments are checked only when the class is bound.
        if (args.length < 1 || !Coercer.canCoerce(args[0].getType(), CType.STRING))
            return Long.MAX_VALUE;
        return 1;
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        // The class is chosen once, at typecheck, so a value known only at run time cannot be
        // used.
        if (!args[0].isStaticallyEvaluatable())
            throw new ExprException(args[0].getLocation() == null ? loc : args[0].getLocation(),
                    "The class-name argument of calljava must be known at typecheck time");
        String className;
        try {
            // Evaluated with an environment built for typecheck use, which works because the
            // expression is statically evaluatable.
            className = (String) args[0].getCurrentValue(RuntimeEnv.createForUseDuringTypecheck(ctxt, false));
        } catch (ExprException e) {
            // An ExprException already carries its own location and message, so it is rethrown
            // unchanged; any other StreamBaseException is wrapped with the call's location.
            throw e;
        } catch (StreamBaseException e) {
            throw new ExprException(loc, e);
        }
        // A constant that evaluates to a null string cannot name a class.
        if (className == null)
            throw new ExprException(loc, "The first argument of calljava must be a constant string");
        Class<?> clazz;
        try {
            clazz = ctxt.getTypecheckEnv().loadClass(className);
        } catch (ClassNotFoundException e) {
            throw new ExprException(loc, Msg.format("Unable to find Java class {0}", className));
        }
        // Drops the class-name argument: calljava("C", a, b) produces cargs = [a, b].
        CExpr[] cargs = new CExpr[args.length - 1];
        for (int i = 1; i < args.length; i++) {
            // Rejects nested aggregate calls, since the window's accumulate takes plain per-row
            // values.
            if (!(args[i] instanceof CExpr))
                throw new ExprException(loc, "The arguments of an aggregate calljava cannot themselves be aggregates");
            cargs[i - 1] = (CExpr) args[i];
        }
        return CallJavaAggregateCallExpr.makeAggregateCallOp(NAME, loc, clazz, cargs);
    }
}
