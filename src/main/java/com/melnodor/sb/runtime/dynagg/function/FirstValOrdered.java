/*
 * Defines the ordered form of firstval for dynamic aggregation. FIRSTVAL_ORDERED_OP accepts a
 * value plus a long ordering id and builds a FirstValOrdered. FirstValOrdered passes only its
 * settings to FirstLastValOrderedBase: the bounds 0 to DEFAULT_CACHE_SIZE and the access function
 * name "firstelement". The base class holds the children and computes the result.
 */
package com.melnodor.sb.runtime.dynagg.function;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * firstval() in a dynamic aggregation: the value with the lowest ordering id (the order rows were
 * added in), kept for the few lowest ids so rows can also be removed.
 */
public class FirstValOrdered extends FirstLastValOrderedBase {
    public static final String NAME = "_firstval_ordered";

    /** Takes the value and the ordering id (a long). */
    public static final COp FIRSTVAL_ORDERED_OP = new COp() {
        @Override
        protected String getFunctionName() {
            return NAME;
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            // Only an argument list of exactly two, whose second argument is typed long, scores 0.
            // One argument, or a value with an int id, scores Long.MAX_VALUE instead.
            return args.length == 2 && CType.LONG.equals(args[1].getType()) ? 0 : Long.MAX_VALUE;
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            // Relies on score having accepted the shape: args[0] is the value and args[1] the long
            // id, passed to the constructor in that order.
            return new FirstValOrdered(loc, args[0], args[1]);
        }
    };

    public FirstValOrdered(Location loc, AggregateExpr arg, AggregateExpr id) {
        super(loc, NAME, arg, id);
    }

    @Override
    protected int getStart() {
        // With getEnd this gives the range 0 to DEFAULT_CACHE_SIZE. LastValOrdered shifts both
        // ends up by one and keeps the same width.
        return 0;
    }

    @Override
    protected int getEnd() {
        return DEFAULT_CACHE_SIZE;
    }

    @Override
    protected String getAccessFunction() {
        return "firstelement";
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // the children are (id, value), as the base class keeps them
        return new FirstValOrdered(getLocation(), children.get(1), children.get(0));
    }
}
