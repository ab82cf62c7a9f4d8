/*
 * Defines count_distinct for dynamic aggregation as expression strings over a tuple state: the
 * increment and decrement expressions keep a values list and a parallel counts list, the result is
 * the number of values, and COUNT_DISTINCT_OPS builds the aggregate from one argument. The state
 * starts as a null tuple and is created on the first non-null value.
 */
package com.melnodor.sb.runtime.dynagg.function;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.functions.aggregate.BasicAgg;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.Arrays;
import java.util.List;

/**
 * count_distinct() in a dynamic aggregation: the number of distinct non-null values. The state
 * keeps each distinct value with the number of times it was added, so values can be removed;
 * two states are not merged (the aggregate is recomputed from the rows instead).
 */
public class CountDistinctDynAgg extends BasicAgg {
    public static final String NAME = "_count_distinct";

    /** Takes one value of any type. */
    public static final COp COUNT_DISTINCT_OPS = new COp() {
        @Override
        protected String getFunctionName() {
            return NAME;
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            // Any single argument is accepted whatever its type; other argument counts get the
            // largest possible score.
            return args.length == 1 ? 0 : Long.MAX_VALUE;
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            return new CountDistinctDynAgg(loc, args[0]);
        }
    };

    public CountDistinctDynAgg(Location loc, AggregateExpr arg) {
        super(NAME, loc, new AggregateExpr[] { arg }, CType.INT, true);
    }

    @Override
    protected CValue getInitialStateImpl() {
        // counts[i] is how many times values[i] has been added; both lists keep the same length.
        Schema stateSchema = new Schema("countDistinctState", Arrays.asList(
            new Schema.Field("values", com.melnodor.sb.CompleteDataType.forList(args[0].getType().createCompleteDataType())),
            new Schema.Field("counts", com.melnodor.sb.CompleteDataType.forIntList())));
        return CTupleType.forSchema(stateSchema).createNullValue();
    }

    /**
     * Null when _arg is not in values; the expressions below read that as not yet counted.
     */
    private static final String IDX = "indexof(_state.values, _arg)";

    @Override
    protected String getIncrExprImpl() {
        // Adding 5, 7, 5 gives values [5, 7] and counts [2, 1]; null arguments leave the state as
        // it is.
        return "if isnull(_arg) then _state "
            + "else if isnull(_state) then tuple(list(_arg) AS values, list(1) AS counts) "
            + "else if isnull(" + IDX + ") then tuple(append(_state.values, _arg) AS values, append(_state.counts, 1) AS counts) "
            + "else tuple(_state.values AS values, replaceelement(_state.counts, " + IDX + ", _state.counts[" + IDX + "] + 1) AS counts)";
    }

    @Override
    protected String getDecrExprImpl() {
        // From values [5, 7] and counts [2, 1]: removing 5 gives counts [1, 1]; removing 5 again
        // drops it, leaving [7] and [1]; removing a value never added calls _throwunderflow.
        return "if isnull(_arg) then _state "
            + "else if isnull(_state) || isnull(" + IDX + ") then _throwunderflow(\"value not counted\") "
            + "else if _state.counts[" + IDX + "] <= 1 then tuple(removeelement(_state.values, " + IDX + ") AS values, "
            + "removeelement(_state.counts, " + IDX + ") AS counts) "
            + "else tuple(_state.values AS values, replaceelement(_state.counts, " + IDX + ", _state.counts[" + IDX + "] - 1) AS counts)";
    }

    @Override
    protected String getResultExprImpl() {
        // A state emptied by removals is a tuple with empty lists, so it also yields 0.
        return "if isnull(_state) then 0 else length(_state.values)";
    }

    @Override
    protected String getAggStateExprImpl() {
        // The single-value state is this aggregate applied to the value itself.
        return Msg.format("{0}(_arg)", NAME);
    }

    @Override
    protected String getMergeExprImpl() {
        // Only merges where one side is null succeed.
        return "if isnull(_state1) then _state2 else if isnull(_state2) then _state1 "
            + "else _throwunderflow(\"count_distinct states are not merged\")";
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // Only the first child is used, matching the single argument.
        return new CountDistinctDynAgg(getLocation(), children.get(0));
    }
}
