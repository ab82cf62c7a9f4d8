/*
 * Exposes a Java aggregate class as an overload under an alias. The public constructor keeps the
 * declared argument types and optional return type, and checks at once that the class has a
 * matching accumulate and, when given, a matching calculate return type. makeAllMatches instead
 * builds one op per accumulate signature found in the class, with no declared return type.
 * instantiateExact requires that no argument is itself an aggregate and then delegates to
 * CallJavaAggregateCallExpr.makeAggregateCallOp.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * A custom aggregate function: a Java class extending AggregateWindow (init, accumulate(args),
 * calculate, release) registered under an alias. One op per accepted signature: either the
 * declared one, or (with automatic arguments) one per accumulate method.
 */
public class CallJavaAliasedAggregateOp extends CallJavaAliasedOpBase {

    /**
     * Null when no return type was declared, including every op built by makeAllMatches; a null
     * value skips the return-type check.
     */
    private final CompleteDataType declaredReturnType;

    /** The op of the declared signature (and return type, when given). */
    public CallJavaAliasedAggregateOp(String alias, Location loc, Class<?> callee, CompleteDataType[] args,
            CompleteDataType retType, boolean isVararg) throws ExprException {
        super(alias, callee, args, isVararg);
        this.declaredReturnType = retType;
        // Runs after declaredReturnType is assigned, because the check reads it; a mismatch makes
        // construction fail with loc.
        checkMethodResolution(loc, args);
    }

    private CallJavaAliasedAggregateOp(String alias, Class<?> callee, DataType[] args, boolean isVararg) {
        super(alias, callee, args, isVararg);
        // No check is run here, since these signatures come straight from the class's own
        // accumulate methods.
        this.declaredReturnType = null;
    }

    /** One op per signature of the class's accumulate methods. */
    public static List<COp> makeAllMatches(String alias, Location loc, Class<?> callee) throws ExprException {
        List<COp> ret = new ArrayList<COp>();
        for (CallJavaAggregateCallExpr.AccumulateSignature s : CallJavaAggregateCallExpr.findAllAccumulateSignatures(callee))
            ret.add(new CallJavaAliasedAggregateOp(alias, callee, s.argTypes, s.isVararg));
        // A class with no usable accumulate method is an error at registration, not an overload
        // that never matches.
        if (ret.isEmpty())
            throw new ExprException(loc, Msg.format("Could not find any accumulate method with StreamBase types in {0}",
                    callee.getName()));
        return ret;
    }

    @Override
    protected AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        CExpr[] cargs = new CExpr[args.length];
        for (int i = 0; i < args.length; i++) {
            // Only non-aggregate expressions may be arguments; the error points at the argument
            // when it has a location, otherwise at the call.
            if (!(args[i] instanceof CExpr))
                throw new ExprException(args[i].getLocation() == null ? loc : args[i].getLocation(),
                        Msg.format("The arguments of aggregate {0} cannot themselves be aggregates", alias));
            cargs[i] = (CExpr) args[i];
        }
        return CallJavaAggregateCallExpr.makeAggregateCallOp(alias, loc, callee, cargs);
    }

    @Override
    protected void checkMethodResolution(Location loc, CompleteDataType[] argTypes) throws ExprException {
        CType[] types = CUtil.toCTypes(argTypes);
        // findForTypes is expected to throw when no accumulate method takes these types, which is
        // how score learns that a call is rejected.
        CallJavaAggregateCallExpr.Specifier spec = CallJavaAggregateCallExpr.findForTypes(loc, callee, types);
        // The declared and actual return types are compared as CTypes, so both sides go through
        // the same conversion before equals.
        if (declaredReturnType != null && !CUtil.toCType(declaredReturnType).equals(spec.getRetType()))
            throw new ExprException(loc, Msg.format("Aggregate {0}: calculate() of {1} returns {2}, not the declared {3}",
                    alias, callee.getName(), spec.getRetType(), CUtil.toCType(declaredReturnType)));
    }
}
