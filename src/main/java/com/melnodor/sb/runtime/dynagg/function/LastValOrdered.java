/*
 * Defines the ordered form of lastval for dynamic aggregation. LASTVAL_ORDERED_OP accepts a value
 * plus a long ordering id and builds a LastValOrdered. LastValOrdered hands
 * FirstLastValOrderedBase its bounds, 1 to DEFAULT_CACHE_SIZE + 1, and the access function name
 * "lastelement". The base class keeps the children and does the evaluation.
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
 * lastval() in a dynamic aggregation: the value with the highest ordering id (the order rows were
 * added in), kept for the few highest ids so rows can also be removed.
 */
public class LastValOrdered extends FirstLastValOrderedBase {
    public static final String NAME = "_lastval_ordered";

    /** Takes the value and the ordering id (a long). */
    public static final COp LASTVAL_ORDERED_OP = new COp() {
        @Override
        protected String getFunctionName() {
            return NAME;
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            // Scores 0 only for exactly two arguments with a long second one; any other list, such
            // as a lone value, scores Long.MAX_VALUE.
            return args.length == 2 && CType.LONG.equals(args[1].getType()) ? 0 : Long.MAX_VALUE;
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            // The arguments arrive as (value, id), the order score checked, and are passed on in
            // that order.
            return new LastValOrdered(loc, args[0], args[1]);
        }
    };

    public LastValOrdered(Location loc, AggregateExpr arg, AggregateExpr id) {
        super(loc, NAME, arg, id);
    }

    @Override
    protected int getStart() {
        // One above FirstValOrdered's start of 0. With getEnd at DEFAULT_CACHE_SIZE + 1, the range
        // keeps FirstValOrdered's width.
        return 1;
    }

    @Override
    protected int getEnd() {
        return DEFAULT_CACHE_SIZE + 1;
    }

    @Override
    protected String getAccessFunction() {
        return "lastelement";
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // the children are (id, value), as the base class keeps them
        return new LastValOrdered(getLocation(), children.get(1), children.get(0));
    }
}
