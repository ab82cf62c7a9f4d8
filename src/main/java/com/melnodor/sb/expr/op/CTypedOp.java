/*
 * Describes an overload with one expected type per argument and supports both steps of choosing
 * and building it. score adds up the coercion cost of each typed argument and returns
 * Long.MAX_VALUE when any argument cannot be coerced or the count differs. instantiate then
 * coerces the arguments to the same types and passes them to instantiateExact, which subclasses
 * implement. The static score and coerce helpers take the types as a parameter, so code holding
 * its own type array can reuse them.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.Arrays;

/**
 * An overload with a fixed signature: one type per argument, null for an argument of any type.
 * Arguments are coerced to the signature before the expression is built.
 */
public abstract class CTypedOp extends COp {

    private final String functionName;
    /**
     * May contain null entries; a null matches an argument of any type and leaves that argument
     * uncoerced.
     */
    private final CType[] types;

    protected CTypedOp(String functionName, CType... types) {
        this.functionName = functionName;
        this.types = types;
    }

    @Override
    protected String getFunctionName() {
        return functionName;
    }

    public CType[] getTypes() {
        return types;
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        return score(args, types, canCoerceAll);
    }

    /** The total coercion cost of args to the signature types (null types take anything). */
    public static long score(TypedExpr[] args, CType[] types, boolean canCoerceAll) {
        // A different argument count rules the overload out entirely; there is no padding or
        // vararg handling here.
        if (args.length != types.length)
            return Long.MAX_VALUE;
        long total = 0;
        for (int i = 0; i < args.length; i++) {
            // A null type adds nothing to the total, so an argument of any type is accepted at no
            // cost in that position.
            if (types[i] == null)
                continue;
            long r = Coercer.rateCoercion(args[i].getType(), types[i]);
            // One impossible coercion makes the whole signature impossible, whatever the other
            // arguments cost.
            if (r == Long.MAX_VALUE)
                return Long.MAX_VALUE;
            // The total is the sum of the per-argument costs, so the overload with the cheapest
            // combined coercions scores best.
            total += r;
        }
        return total;
    }

    /** args coerced to the signature types (null types leave the argument as it is). */
    public static AggregateExpr[] coerce(AggregateExpr[] args, CType[] types) {
        AggregateExpr[] ret = new AggregateExpr[args.length];
        // Assumes types has at least args.length entries, which score's length check ensures for
        // args it has accepted.
        for (int i = 0; i < args.length; i++)
            ret[i] = types[i] == null ? args[i] : Coercer.coerce(args[i], types[i]);
        return ret;
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        // Coercion happens here, so instantiateExact always receives arguments already converted
        // to the signature types.
        return instantiateExact(loc, ctxt, coerce(args, types));
    }

    /** The expression for arguments that already have the signature types. */
    public abstract AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException;

    @Override
    public String toString() {
        // Prints the name followed by the bracketed, comma-separated types, with null entries
        // printed as "null".
        return functionName + Arrays.toString(types);
    }
}
