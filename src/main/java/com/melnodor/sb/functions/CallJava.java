package com.melnodor.sb.functions;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.op.CallJavaMethodCallExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.lang.reflect.Modifier;

/**
 * Implements calljava: the first two arguments name a Java class and a method, both resolved at
 * typecheck time, and the remaining arguments become the method call's arguments.
 */
public class CallJava extends COp {
    public static final String NAME = "calljava";
    public static final COp INSTANCE = new CallJava();
    
    @Override
    protected String getFunctionName() {
        return NAME;
    }
    
    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
            throws ExprException {
        String className = null;
        String methodName = null;
        try {
            // Get the Java class to check if it's legitimate
            if (!args[0].isStaticallyEvaluatable() || !args[1].isStaticallyEvaluatable()) {
                throw new ExprException(args[0].getLocation(), "class-name and method-name arguments must be known at typecheck time");
            }
            // Only constant arguments were accepted above, so their values can be computed now,
            // before any runtime exists.
            RuntimeEnv env = RuntimeEnv.createForUseDuringTypecheck(ctxt, false);
            className = (String)args[0].getCurrentValue(env);
            methodName = (String)args[1].getCurrentValue(env);
            // A constant that evaluates to NULL is treated the same as a non-string constant.
            if (className == null || methodName == null) {
                throw new ExprException(loc, Msg.format("First two arguments to calljava functions must be constant strings"));
            }
            // A ClassNotFoundException from here is caught below; className is always set and
            // non-null by then.
            Class<?> clazz = ctxt.getTypecheckEnv().loadClass(className);
            if (!Modifier.isPublic(clazz.getModifiers())) {
                throw new ExprException(loc, Msg.format("Java class {0} is not public", className));
            }
            
            // Remove the class-name and method-name from the argument list
            AggregateExpr[] cargs = new AggregateExpr[args.length - 2];
            // Drops the first two arguments. Example: five arguments give cargs of length 3,
            // holding args[2] through args[4]. Fewer than two arguments would already have failed
            // at args[0]; score rejects that case with Long.MAX_VALUE.
            for (int i=0, j=2; i<cargs.length; ++i, ++j) {
                cargs[i] = args[j];
            }
            return CallJavaMethodCallExpr.makeMethodCallOp(loc, clazz, methodName, cargs);
            
        // EvalExceptions and other StreamBaseExceptions raised while evaluating
        // the arguments or resolving the method are rethrown as ExprExceptions.
        } catch (final EvalException e) {
            throw new ExprException(loc, e);
        } catch (ClassNotFoundException e) {
            throw new ExprException(loc, Msg.format("Unable to find Java class {0}", className));
        } catch (ExprException e) {
            // Rethrown unchanged so it keeps its own location and message instead of being wrapped
            // by the handler below.
            throw e;
        } catch (final StreamBaseException sbEx) {
            throw new ExprException(sbEx.getLocation(), sbEx);
        }
    }

    // Note that although the real type of this function depends on the arguments,
    // if we can find the Java method the types were already good.
    // Also just because we found a Java method that matches the signature, that
    // doesn't mean it could be called at runtime if the parameters have the
    // wrong types, but that causes runtime errors, not typecheck errors, so
    // there's nothing we can do about that.
    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        if (args.length < 2) {
            return Long.MAX_VALUE;
        }
        
        if (!Coercer.canCoerce(args[0].getType(), CType.STRING)) {
            return Long.MAX_VALUE;
        }
        if (!Coercer.canCoerce(args[1].getType(), CType.STRING)) {
            return Long.MAX_VALUE;
        }
        // Only the two name arguments are checked. Any call with string-coercible names gets the
        // same score, whatever the types of the other arguments.
        return 1;
    }
}
